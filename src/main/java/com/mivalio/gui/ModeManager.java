package com.mivalio.gui;

import com.mivalio.api.server.Fem;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.FlCommand;
import com.mivalio.commands.GeomCsgCmd;
import com.mivalio.commands.GeomGroupCmd;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.DrawObject;
import com.mivalio.view.GeomMesh;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mode manager of a model: its draw mode, its geometry modes (one per entity dimension:
 * point, edge in 3D, boundary, subdomain), its mesh mode and its post mode, and which of them is
 * current.
 */
public class ModeManager {
    private static final String[][] GEOM_MODES = {
        {"point", "subdomain"}, {"point", "boundary", "subdomain"},
        {"point", "edge", "boundary", "subdomain"}};

    private final bp model;
    private final Map<String, Mode> modes = new LinkedHashMap<String, Mode>();
    private Mode current;
    /** The drawing as it was last analyzed (see drawing()), null before. */
    private String analyzed;

    ModeManager(bp model) {
        this.model = model;
        modes.put("draw", new Mode(this, "draw"));
        String[] geom = GEOM_MODES[model.getSDim().getNSDims() - 1];
        for (int d = 0; d < geom.length; d++)
            modes.put(geom[d], new GeomMode(this, geom[d], d));
        modes.put("mesh", new MeshMode(this));
        modes.put("post", new Mode(this, "post"));
        current = modes.get("draw");
        current.enter();
    }

    /** The mode called name, or null when the model has none. */
    public Mode getMode(String name) {
        return modes.get(name);
    }

    /** The names of the model's modes, in order. */
    public String[] getModeNames() {
        return modes.keySet().toArray(new String[modes.size()]);
    }

    /**
     * Whether the mode called name can be entered. With check, the geometry and mesh modes need
     * the model's geometry on the server (with ask, its lack is reported); with show, the mode is
     * entered.
     */
    public boolean canEnter(String name, boolean show, boolean check, boolean ask) throws FlException {
        Mode m = getMode(name);
        if (m == null)
            return false;
        if (check && (m instanceof GeomMode || m instanceof MeshMode)) {
            if (!hasGeom(model.getFemTag())) {
                if (ask)
                    MessageDlg.show("No_geometry_defined.");
                return false;
            }
        }
        if (show)
            setCurrentMode(name);
        return true;
    }

    /**
     * Whether the server holds a geometry for the fem tag: analyzed objects, or a mesh that is
     * the geometry (an imported mesh, a geometry made of a mesh only).
     */
    private static boolean hasGeom(final String femTag) throws FlException {
        return Gui.getCommandManager().execute(new FlCommand() {
            public CommandOutput evalOnServer() {
                CommandOutput out = new CommandOutput(1);
                out.set(0, FL.getWorkSpace().getJGeom(femTag) != null);
                return out;
            }
        }).getBoolean(0);
    }

    /** Makes the mode called name current; unless quiet, the main window shows it. */
    public void setCurrentMode(String name, boolean quiet) {
        Mode m = getMode(name);
        if (m == null)
            return;
        if (current != m) {
            current.leave();
            current = m;
        }
        m.enter();
        if (!quiet)
            update();
    }

    /**
     * Enters the mode called name as the user asks for it: leaving Draw for a geometry or mesh
     * mode, or entering one after the drawing changed, analyzes the drawing into the geometry; a
     * geometry or mesh mode loads the geometry (the mesh and the equations are of it). False when
     * the mode can't be entered (there is no geometry).
     */
    public boolean enter(String name) throws FlException {
        Mode m = getMode(name);
        if ((m instanceof GeomMode || m instanceof MeshMode) && drawn()
            && (m != current && current.getName().equals("draw") || !drawing().equals(analyzed)))
            analyzeDrawing();
        if (!canEnter(name, true, true, true))
            return false;
        Mode g = m instanceof MeshMode ? getMode("subdomain") : m;
        if (g instanceof GeomMode && !g.isValid())
            ((GeomMode) g).refresh(false, true);
        return true;
    }

    /** Makes the mode called name current and shows it. */
    public void setCurrentMode(String name) {
        setCurrentMode(name, false);
    }

    /** The model of this mode manager. */
    public bp getModel() {
        return model;
    }

    /** The current mode. */
    public Mode c() {
        return current;
    }

    public Mode getCurrentMode() {
        return current;
    }

    /**
     * The geometry on the server changed: the geometry modes become invalid, and a current
     * geometry mode loads it at once.
     */
    public void geometryChanged() throws FlException {
        for (Mode m : modes.values())
            if (m instanceof GeomMode)
                m.invalidate(1);
        if (current instanceof GeomMode)
            ((GeomMode) current).refresh(false, true);
        update();
    }

    /**
     * Analyzes the drawing anew into the model's geometry (an assembly of its objects, with
     * identity pairs where they touch, when the model's setting draw.assembly is on; a model
     * without draw objects, or whose drawing does not describe its geometry (Draw mode off after
     * a mesh import), keeps the geometry it was given, e.g. from a mesh), then as e(). A changed
     * drawing leaves the model without a mesh.
     */
    public void analyzeDrawing() throws FlException {
        if (!drawn()) {
            if (model.H().getNChildren() > 0) // the geometry is not the drawing's: analyzed anew once Draw mode is on again
                analyzed = "";
        } else {
            String drawn = drawing();
            int nsd = model.getSDim().getNSDims();
            Gui.getCommandManager().execute(model.i().getBoolean("draw.assembly")
                                      ? new GeomGroupCmd(model.H(), model.getFemTag(), nsd, model.H().getChildTags(), null, 3, "identity", "Create_Assembly")
                                      : new GeomCsgCmd(model.H(), model.getFemTag(), nsd, null));
            Fem fem = CoreUtil.getFem(model.getFemTag());
            if (fem != null && !model.i().getBoolean("draw.assembly")) // no parts: an earlier assembly's pairs go
                fem.addNewPairs(new int[0][][][], "identity", null);
            if (analyzed != null && !drawn.equals(analyzed)) // the mesh is of the geometry before: a solve meshes anew
                ((MeshMode) getMode("mesh")).setMesh(null);
            analyzed = drawn;
        }
        geometryChanged();
    }

    /** Whether the model has draw objects that describe its geometry (its Draw mode is valid). */
    private boolean drawn() {
        Fem fem = CoreUtil.getFem(model.getFemTag());
        return model.H().getNChildren() > 0 && (fem == null || fem.isDrawValid());
    }

    /**
     * The drawing's objects as they are: each one's tag, display data and its extent (moving
     * changes the extent, other changes fetch new display data), and whether they form an
     * assembly; not their labels or selection.
     */
    private String drawing() {
        StringBuilder sb = new StringBuilder(model.i().getString("draw.assembly")).append('\n');
        for (DrawObject o : model.H().getChildren()) {
            GeomMesh m = o.getGeomInfo().getMesh();
            sb.append(o.getGeomInfo().getTag()).append(' ').append(System.identityHashCode(m))
              .append(m == null ? "" : Arrays.deepToString(m.getBounds())).append('\n');
        }
        return sb.toString();
    }

    /** The geometry modes are valid as they are. */
    public void geometryLoaded() {
        for (Mode m : modes.values())
            if (m instanceof GeomMode)
                m.setValid(true);
    }

    /** The main window shows this model's modes anew when the model is current. */
    void update() {
        MainWindow w = Gui.getMainGui();
        if (w != null && Gui.getModelManager().b() == model)
            w.getModeSelector().refreshModel();
    }
}
