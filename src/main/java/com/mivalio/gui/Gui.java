package com.mivalio.gui;

import com.mivalio.api.server.XFem;
import com.mivalio.util.CoreUtil;
import com.mivalio.view.DrawLayer;
import com.mivalio.view.PlotContext;

/**
 * Static access to the desktop program: its managers, its main window, the current model and
 * the settings. Mivalio sets it up at start.
 */
public class Gui {
    private static CommandManager commandManager;
    private static ModelManager modelManager;
    private static MainWindow mainGui;
    private static final FlPreferences preferences = new FlPreferences(new String[][] {
        {"model.incldefaults", "false"}, {"post.fullprecision", "false"}});
    private static final FlPreferences globalRegistry = new FlPreferences(new String[][] {
        {"spice.netlist", ""}, {"spice.forceac", "false"}});

    private Gui() {
    }

    static void init(CommandManager cm, ModelManager mm, MainWindow w) {
        commandManager = cm;
        modelManager = mm;
        mainGui = w;
    }

    public static CommandManager getCommandManager() {
        return commandManager;
    }

    public static ModelManager getModelManager() {
        return modelManager;
    }

    public static MainWindow getMainGui() {
        return mainGui;
    }

    /** The mode manager of the current model, or null before there is a model. */
    public static ModeManager getModeManager() {
        bp m = currentModel();
        return m == null ? null : m.a();
    }

    /** The draw layer of the current model, or null before there is a model. */
    public static DrawLayer getDrawLayer() {
        bp m = currentModel();
        return m == null ? null : m.H().getDrawLayer();
    }

    /** The geometry mode of the current model's domains of full dimension. */
    public static GeomMode getGeomLayer() {
        return (GeomMode) getModeManager().getMode("subdomain");
    }

    /** The plot holder of the current model's mesh plots. */
    public static PlotContext getMeshLayer() {
        return currentModel().getMeshLayer();
    }

    /** The fem tag of the current model. */
    public static String getCurrFem() {
        return currentModel().getFemTag();
    }

    public static int getCurrMeshCase() {
        return currentModel().getMeshCase();
    }

    public static XFem getXFem() {
        return CoreUtil.getXFem();
    }

    /** The solver settings of the current model. */
    public static SolveModel getSolveModel() {
        return currentModel().getSolver();
    }

    /** The user preferences. */
    public static FlPreferences getPreferences() {
        return preferences;
    }

    /** The settings saved with the current model. */
    public static FlPreferences getRegistry() {
        return currentModel().i();
    }

    /** The program-wide settings. */
    public static FlPreferences getGlobalRegistry() {
        return globalRegistry;
    }

    /** Shows all of the current model's geometry. */
    public static void zoomExtents() {
        if (mainGui != null)
            mainGui.getViewPanel().refresh();
    }

    private static bp currentModel() {
        return modelManager == null ? null : modelManager.b();
    }
}
