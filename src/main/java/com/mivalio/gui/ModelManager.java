package com.mivalio.gui;

import com.mivalio.api.server.ApplMode;
import com.mivalio.gui.event.ApplEvent;
import com.mivalio.gui.event.ApplEventAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The model manager: the models of the program, one per geometry, in the order of the
 * geometries, and which of them is current.
 */
public class ModelManager {
    private final List<bp> models = new ArrayList<bp>();
    private bp current;
    private final ModelNavigator navigator = new ModelNavigator();
    private final List<ApplEventAdapter> applListeners = new ArrayList<ApplEventAdapter>();

    /** The current model. */
    public bp b() {
        return current;
    }

    /** The model called name, or null. */
    public bp b(String name) {
        for (bp m : models)
            if (m.c().equals(name))
                return m;
        return null;
    }

    /** The names of the models. */
    public String[] c() {
        String[] names = new String[models.size()];
        for (int k = 0; k < names.length; k++)
            names[k] = models.get(k).c();
        return names;
    }

    /** The model with fem tag femTag, or null. */
    public bp getModelByFemTag(String femTag) {
        for (bp m : models)
            if (m.getFemTag().equals(femTag))
                return m;
        return null;
    }

    /** Sets the mesh case of the current model. */
    public void setMeshCase(int mcase) {
        current.setMeshCase(mcase);
        fireModelChanged();
    }

    /** Makes the model called name current. */
    public void setCurrentModel(String name) {
        bp m = b(name);
        if (m == null || m == current)
            return;
        current.a().c().leave();
        current = m;
        current.a().c().enter();
        fireModelChanged();
    }

    public bp getCurrentModel() {
        return current;
    }

    public PostModel getPostModel() {
        return current.getPostModel();
    }

    public ModelNavigator getModelNavigator() {
        return navigator;
    }

    /** The builder of the model called name, or null when there is no such model. */
    public ModelBuilder getModelBuilder(String name) {
        bp m = b(name);
        return m == null ? null : m.getModelBuilder();
    }

    public void fireModelChanged() {
        MainWindow w = Gui.getMainGui();
        if (w != null)
            w.getModeSelector().refreshModel();
    }

    public void fireEquationsChanged() {
        navigator.refresh(false);
        fireModelChanged();
    }

    /** Registers a listener to changes of the application modes. */
    public void addApplListener(ApplEventAdapter l) {
        applListeners.add(l);
    }

    /** Tells the listeners that the equation of entity dimension edim of am was changed. */
    public void fireApplEquChanged(ApplEvent ev, ApplMode am, int edim) {
        for (ApplEventAdapter l : applListeners)
            l.applEquChanged(ev, am, edim);
    }

    public void fireSolutionChanged() {
        current.a().getMode("post").invalidate(4);
        fireModelChanged();
    }

    int indexOf(bp m) {
        return models.indexOf(m);
    }

    /** Adds a model; the first model becomes current. */
    void add(bp m) {
        models.add(m);
        if (current == null)
            current = m;
    }

    /** Removes every model, with the plots it shows. */
    void clear() {
        for (bp m : models)
            m.getMeshLayer().getScene().clear();
        models.clear();
        current = null;
    }
}
