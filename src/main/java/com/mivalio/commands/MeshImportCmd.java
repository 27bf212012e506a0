package com.mivalio.commands;

import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.GeomMode;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MeshImportParameters;
import com.mivalio.gui.MeshUtil;
import com.mivalio.gui.ModeManager;
import com.mivalio.gui.bp;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.mesh.Mesh;
import com.mivalio.mesh.MeshImportRunnable;
import com.mivalio.mesh.NastranReader;
import com.mivalio.server.ClusterData;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunner;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

import java.io.File;
import java.util.HashMap;

/**
 * Command for the steps of importing a mesh.
 * Types: 1 = get Nastran defaults, 2 = read mesh from file, 3 = store mesh,
 * 4 = check imported meshes, 5 = remove the runner, 6 = import parameters.
 */
public class MeshImportCmd extends FlCommand {

    /**
     * Names of the import options. The same list builds the server property set and the MATLAB
     * call, and it matches the keys filled in by getNastranDefaults.
     */
    public static final String[] PROP_NAMES =
        {"materialsplit", "elemsplit", "linearelem",
        "faceangle", "neighangle", "minareaplane",
        "planarangle", "minareaextr", "minareacurv",
        "facecurv", "facecleanup", "extrangle"};

    protected int type;
    protected int dim;   // space dimension
    protected String[] tags;
    protected String[] file;
    protected String femTag;

    /**
     * Tag of current mesh
     */
    protected String meshTag;
    protected MeshImportParameters param;
    protected int mind;
    // Used when checking imported meshes (type 4).
    protected String[] meshCases = null;
    protected boolean multiple; // Multiple meshes in file
    protected transient String fileName;
    protected transient String filePath;

    /**
     * If this mesh update describes a new geometry.
     */
    private boolean newGeom;

    // If set, old geometry has been removed
    private boolean incompatibleGeom;

    /**
     * Constructor for a command of the given type.
     * @param type mesh command type
     * @throws com.mivalio.util.FlException
     */
    public MeshImportCmd(int type) throws FlException {
        super(null, false, false, null);
        this.type = type;
    }


     /**
      * Constructor for storing (type 3) or checking (type 4) imported meshes.
      * @param type int
      * @param dim int
      * @throws FlException
      */
     public MeshImportCmd(int type, int dim) throws FlException {
         super(type == 3, false, null);
         this.type = type;
         this.dim = dim;
         this.femTag = Gui.getCurrFem();
         MeshMeshCase mmc = CoreUtil.getCurrFem().getMeshMeshCase();

         // Get model and meshcase
         mind = mmc.getIndFor(Gui.getCurrMeshCase());

         this.meshTag = mmc.getMeshTag(mind);
         if (type == 4) {
             // Every other mesh case gets its tag here. The current case stays null so
             // checkImportedMeshes skips it, since its mesh is the one being replaced.
             meshCases = new String[mmc.getNCases()];
             for (int i = 0; i < mmc.getNCases(); i++) {
                 if (i == mind) meshCases[i] = null;
                 else meshCases[i] = (String) mmc.getCase(i);
             }
         }
         // The reset to -1 comes after meshTag and meshCases have used the real index. It only
         // changes the MATLAB target in toMatlab, where -1 writes to the mesh field itself.
         if (mmc.getNCases() == 1) { // meshcase is 'Default'
             mind = -1;
         }
     }

    /**
      * Constructor to read a list of mesh files (type 2)
      * @param parameters MeshImportParameters
      * @param file String[]
      * @param importFile File
      * @throws FlException
      */
     public MeshImportCmd(MeshImportParameters parameters, String[] file, File importFile) throws FlException {
         super(true, false, null);
         this.type = 2;
         this.param = (MeshImportParameters) parameters.clone();
         this.file = file;
         this.fileName = importFile.getName();
         this.filePath = importFile.getAbsolutePath();
     }

     /**
      * Constructor for import parameters (type 6)
      * @param parameters MeshImportParameters
      * @throws FlException
      */
     public MeshImportCmd(MeshImportParameters parameters) throws FlException {
         super(false, false, null);
         this.type = 6;
         this.param = (MeshImportParameters) parameters.clone();
     }

    public CommandOutput evalOnServer() throws FlException {
        CommandOutput ret = null;
        Prop p;
        switch (type) {
            case 6:
                p = param.toProp(PROP_NAMES);
                break;
            // Reading starts in the background and this returns at once. Types 4 and 3 later cast
            // this runner's runnable, so this step has to run before them.
            case 2:
                p = param.toProp(PROP_NAMES);
                MeshImportRunnable mir = new MeshImportRunnable(getImportFile(), p);
                FL.setRunner(new FlRunner(mir));
                FL.getRunner().start();   // async
                break;
            case 4:
                ret = checkImportedMeshes();
                break;
            case 1:
                ret = getNastranDefaults();
                break;
            // Drops the runner without storing a mesh. storeMesh also clears the runner itself.
            case 5:
                FL.setRunner(null);
                break;
            case 3:
                ret = storeMesh();
                break;
            default:
        }
        return ret;
    }

    public CommandOutput evalOnClient() throws FlException {
        switch (type) {
            case 3:
                return updateMeshOnClient();
        }
        return null;
    }

    public String toMatlab() throws FlException {
        String matlab = "";
        switch (type) {
            case 2:
                String cmd = "marr = meshimport";
                String comment = "% Import mesh";
                if (isMultiGeom()) { // append (idx)
                    // The geometry number in the comment is 1-based, so index 0 prints as geometry
                    // 1.
                    comment += " for geometry " + (getFemIdx() + 1);
                }
                String[] args = new String[] {"'" + filePath.replace("'", "''") + "'"};
                // Produces the cell array marr, which a later type 3 command indexes.
                matlab = CommandUtil.wrapCmdPerProp(cmd, FlStringUtil.merge(args, param.toPropertyValues(PROP_NAMES)), 1);
                matlab = "\n" + comment + "\n" + matlab;
                break;
            case 3:
                String fem = getFemName();
                String meshStr = fem + ".mesh";
                // mind 0 targets the default case, a positive mind targets case{mind}, and -1 (a
                // single case) targets the mesh field itself. For example, mind 2 gives
                // fem.mesh.case{2}.
                if (mind == 0) meshStr += ".default";
                else if(mind > 0) meshStr += ".case{" + mind + "}";
                // MATLAB cells are 1-based, so dim 0 here matches meshes[0] in storeMesh.
                matlab = meshStr + " = marr{" + (dim + 1) + "};";

                // This mirrors the server side, where the old geometry was discarded for being
                // incompatible with the imported mesh.
                if (incompatibleGeom) {
                    matlab +=
                            "\n" + fem + "  = rmfield(" + fem + ",'geom');";
                }
                break;
            default:
                return super.toMatlab();
        }
        return matlab;
    }

    /**
     * Returns a more specific message when importing to generate
     * more readable log.
     * @return String
     */
    public String getLogMessage() {
        switch (type) {
            case 2:
                return "Read_mesh_from_file_X" + "#" + fileName;
            case 4:
                // multiple is set by checkImportedMeshes, so this message only appears after a
                // type 4 run on a file holding more than one mesh.
                if (multiple) return "Imported_more_than_one_mesh";
        }
        return super.getLogMessage();
    }

    private double radToDeg(double rad) {
        // Infinite values are returned unchanged. Finite ones are scaled, so PI/2 gives 90.
        if (Double.isInfinite(rad))
            return rad;
        return rad * 180 / Math.PI;
    }

    /**
     * Creates a map from the Nastran defaults. All keys and values are {@link String}s.
     * @return CommandOutput the resulting commandOutput
     * @throws FlException
     */
    protected CommandOutput getNastranDefaults() throws FlException {
        Prop p = new Prop();
        NastranReader.getDefaults(p);
        HashMap map = new HashMap();
        // Only 1 maps to "on", and any other flag value becomes "off". Angles are converted to
        // degrees, while areas and the remaining values pass through as they are.
        map.put("materialsplit", p.getInt("materialsplit") == 1 ? "on" : "off");
        map.put("elemsplit", p.getInt("elemsplit") == 1 ? "on" : "off");
        map.put("linearelem", p.getInt("linearelem") == 1 ? "on" : "off");
        map.put("faceangle", FlStringUtil.valueOf(radToDeg(p.getDouble("faceangle"))));
        map.put("neighangle", FlStringUtil.valueOf(radToDeg(p.getDouble("neighangle"))));
        map.put("minareaplane", FlStringUtil.valueOf(p.getDouble("minareaplane")));
        map.put("planarangle", FlStringUtil.valueOf(radToDeg(p.getDouble("planarangle"))));
        map.put("minareaextr", FlStringUtil.valueOf(p.getDouble("minareaextr")));
        map.put("minareacurv", FlStringUtil.valueOf(p.getDouble("minareacurv")));
        map.put("facecurv", FlStringUtil.valueOf(p.getDouble("facecurv")));
        map.put("facecleanup", FlStringUtil.valueOf(p.getDouble("facecleanup")));
        map.put("extrangle", FlStringUtil.valueOf(FlUtil.rad2deg(p.getDouble("extrangle"))));
        CommandOutput out = new CommandOutput(1);
        out.set(0, map);
        return out;
    }

    protected CommandOutput storeMesh() throws FlException {
        // This needs the runner left by a type 2 read; the cast fails if any other runnable is
        // installed.
        MeshImportRunnable mir =
                (MeshImportRunnable) FL.getRunner().getRunnable();
        Mesh[] meshes = mir.getMeshes();

        JGeom geom = FL.getWorkSpace().getJGeom(femTag);
        // Here dim is used as an index into the imported array, not compared with a space
        // dimension.
        JGeom meshGeoJGeom = new JGeom(null, meshes[dim]);
        // Check if mesh is compatible with geometry.
        // If not, the old geometry must be discarded.
        newGeom = (geom == null ||
                !geom.isCompatible(new JGeom(null, meshes[dim])));

        // Remove runner.
        FL.setRunner(null);

        // The visualization xmesh is cleared before the new mesh is set, so MeshPlotCommand
        // rebuilds it on the next plot instead of drawing the old mesh.
        FL.getWorkSpace().clearMeshVisXmesh(meshTag);

        // Without a compatible geometry, the mesh itself becomes the geometry of this fem.
        if (newGeom) {
            FL.getWorkSpace().setJGeom(femTag, meshGeoJGeom);
        }
        FL.getWorkSpace().setMesh(meshTag, meshes[dim]);
        tags = new String[] {meshTag};

        // Index 1 carries newGeom to the client side, where updateMeshOnClient reads it back.
        CommandOutput out = new CommandOutput(2);
        out.set(0, meshTag);
        out.set(1, newGeom);
        return out;
    }

    /**
     * Checks if one of the imported meshes is compatible with the geometry
     * already present in the current workspace.
     * @return CommandOutput with parameters
     * <ol>
     * <li>Boolean true if an existing geometry is incompatible and should be removed</li>
     * <li>Integer number of domains of the chosen mesh</li>
     * <li>Integer index of the compatible mesh, or of the first mesh with
     *     the right space dimension if none fits</li>
     * </ol>
     * @throws FlException if the file contains no mesh of the right space dimension
     */
    protected CommandOutput checkImportedMeshes() throws FlException {
        MeshImportRunnable mir =
                (MeshImportRunnable) FL.getRunner().getRunnable();
        Mesh[] meshes = mir.getMeshes();

        // A file without meshes fails here, before any index into meshes is used.
        if (meshes.length == 0) {
            throw new FlException("Imported_file_contained_no_mesh");
        }
        // Find first mesh with this space dimension
        Integer def = -1;
        // multiple counts every mesh in the file, whatever its space dimension.
        multiple = (meshes.length > 1);
        // def starts as the first mesh with the wanted dimension. It is kept only if no compatible
        // mesh is found below.
        for (int i = 0; i < meshes.length; i++) {
            if (meshes[i].getSDim() == dim) {
                def = i;
                break;
            }
        }
        if (def == -1) {
            throw new FlException("Imported_mesh_has_different_space_dimension");
        }
        JGeom geom = FL.getWorkSpace().getJGeom(femTag);
        boolean found = false;
        if (geom != null) {
            // Check all alternatives and see if geometry is compatible
            if (geom.isGeom()) {
               // The first mesh that passes the geometry check wins. Meshes that fail are skipped
               // silently.
               for (int i = 0; i < meshes.length; i++) {
                   try {
                       meshes[i].checkAgainstGeom(geom.getGeom());
                       found = true;
                       def = i;
                       break;
                   }
                   catch (FlException ex){}
               }
            }
            else {
                // Here the geometry is itself a mesh. A candidate must match it and also every
                // existing mesh case, so that all cases stay consistent.
                for (int i = 0; i < meshes.length; i++) {
                    try {
                        meshes[i].checkAgainstMesh((Mesh)geom.getGeomData());
                    }
                    catch (FlException ex){
                        continue;
                    }
                    found = true;
                    // check that all meshcases also are compatible
                    for (int j = 0; j < meshCases.length; j++){
                       // no mesh if deleted, in which case it is not checkable
                       if (meshCases[j] != null) {
                            Mesh mesh = FL.getWorkSpace().getMesh(meshCases[j]);
                            if (mesh != null) {
                                try {
                                    mesh.checkAgainstMesh(meshes[i]);
                                } catch (FlException e) {
                                    // A single incompatible case rejects this candidate, and the
                                    // search moves on to the next mesh.
                                    found = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (found) {
                        def = i;
                        break;
                    }
                }
            }

        }
        // Slot 0 is true only when a geometry exists and no mesh fits it. With no geometry,
        // nothing needs removing.
        CommandOutput out = new CommandOutput(3);
        // Inform if not compatible existing geometry should be removed.
        out.set(0, geom != null && !found);
        out.set(1, meshes[def].getNDom());
        out.set(2, def);
        return out;
    }

    /**
     * Updates mesh on client.
     * @return null
     * @throws FlException
     */
    protected CommandOutput updateMeshOnClient() throws FlException{
        newGeom = getCommandOutput().getBoolean(1);
        final bp mmui = Gui.getModelManager().b();
        final ModeManager meshui = mmui.a();
        MeshUtil.preMeshUpdate(meshui, femTag, meshTag, false);
        if (newGeom) {
            CoreUtil.getFem(mmui.getFemTag()).setDrawValid(false);
            meshui.analyzeDrawing();
        }

        boolean selected = meshui.canEnter("subdomain", false, true, false);
        if (!selected) return null;

        if (newGeom) {
            GeomMode gui = (GeomMode) (Object) meshui.getMode("subdomain");
            if (!gui.validate(false)) return null;
        } else {
            // Run later on the event thread.
            FlUtil.invokeLater(new Runnable() {
                public void run() {
                    try {
                        // Exceptions from this deferred refresh are ignored.
                        Gui.getGeomLayer().getModeManager().geometryChanged();
                    } catch (FlException e) {}
                }
            });
        }

        // The mesh now contains the geometry information
        if (newGeom) {
            // This is only reached when the steps above did not return early, so an aborted update
            // leaves the geometry data as it was.
            CoreUtil.getFem(femTag).setGeomData("mesh");
        }
        MeshUtil.postMeshUpdate(MeshUtil.preMeshUpdate(meshui, femTag, meshTag, true), (int[][]) null);

        // Update menus later on the event thread.
        FlUtil.invokeLater(new Runnable() {
            public void run() {
                meshui.setCurrentMode("mesh");
                Gui.getMainGui().getModeSelector().refreshModes();
            }
        });
        return null;
    }

    public boolean isFemFemLevel() {
        return true;
    }

    /**
     * Only a command that replaced the geometry is kept on reset.
     */
    public boolean keepWhenReset() {
        return newGeom;
    }

    /**
     * Sets if this object describes an import of a new geometry and the
     * existing geometry needs to be removed.
     * @param newGeom boolean true if importing a new geometry
     */
    public void setNewGeom(boolean newGeom) {
        this.newGeom = newGeom;
    }


    public void setIncompatibleGeom(boolean b) {
        incompatibleGeom = b;
    }

    /**
     * Returns file to import data from. In a cluster it differs between
     * nodes.
     * @return String filename for this node
     */
    protected String getImportFile() {
        // Outside a cluster, or with a single file, every node reads file[0]. Otherwise each node
        // reads the entry at its own node number, so file needs one entry per node.
        int nr = 0;
        if (FlNativeUtil.isCluster() && file.length > 1)
            nr = ClusterData.getNodeNr();
        return file[nr];
    }
}
