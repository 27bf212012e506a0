/*
 * Turns a mesh, a deformed mesh or the existing analyzed geometry into geometry objects for a
 * destination model, and writes the matching mesh2geom script call. On the server, evalMeshToGeom
 * builds the mesh and geometry and stores them under the destination fem and mesh tags. It adds
 * one draw object per geometry part and returns a rebuild flag, the new draw tags and their object
 * types. On the client, evalGeomOnClient reads that output, creates the destination model if
 * needed, and labels, updates and switches modes on the UI thread. toMatlab reads destDrawTag,
 * which evalGeomOnClient fills, and types 6 and 7 only run server checks that return one boolean.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.Mivalio;
import com.mivalio.gui.ModeManager;
import com.mivalio.gui.ModelManager;
import com.mivalio.gui.GeomMode;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MeshUtil;
import com.mivalio.gui.bp;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;
import com.mivalio.util.ScriptColumn;
import com.mivalio.view.DrawLayer;
import com.mivalio.view.aa;
import com.mivalio.view.u;

public class GenerateGeomCmd extends GeomCommand {

    /**
     * Zero-based index of the source model; scripts and the deformed-mesh lookup use it plus one.
     */
    private int srcFem;
    /**
     * Zero-based destination index, reassigned in evalGeomOnClient from the destination model
     * before toMatlab, getGeomNumber and the history helper read it.
     */
    private transient int destFem;
    /**
     * Mesh case current at construction; zero leaves the 'mcase' argument out of the script.
     */
    private transient int meshCase;
    /**
     * Operation code: 1 from mesh, 2 from plot, 3 deformed geometry, 4 original Draw mode, 5
     * analyzed geometry into Draw mode, 6 parametrization check, 7 draw compatibility check.
     */
    private int type;
    // Destination bit flags: 1 = draw, 2 = geom, 4 = mesh
    private int dest;
    /**
     * Frame name and zero-based solution number, used only by type 3; the script writes solnum
     * plus one.
     */
    private String frameName;
    private int solnum;
    private String destFemTag;
    private String destModel;
    private String srcMeshTag;
    private String destMeshTag;
    /**
     * Draw object tags that type 7 tests against the destination geometry.
     */
    private String[] drawTags;
    private FlProperties param;
    /**
     * Tags of the draw objects the server added, copied from command output slot 1 on the client.
     */
    private String[] destDrawTag;
    private int sDimType;
    /**
     * True when the destination fem is the current fem; it affects the rebuild decision, mode
     * updates, frame source and draw validity.
     */
    private boolean toSame;
    /**
     * Set when this command created the second model, so addSetFemFemHist writes nothing and the
     * helper command in history handles it.
     */
    private boolean addingSecondGeom;

    /**
     * Property names selected from param when enriching a mesh and when adding script arguments.
     */
    public static final String[] ENRICH_PROPS = { "faceangle" };

    /**
     * Type 5 setup (the first superclass argument is true only then): destination is draw only,
     * source and destination indices start equal.
     */
    public GenerateGeomCmd(int type, String destModel) {
        super(type == 5, false, null);
        this.type = type;
        this.srcFem = Gui.getModelManager().b().getIndex();
        this.destFem = this.srcFem;
        this.destModel = destModel;
        this.destFemTag = Gui.getModelManager().b(destModel).getFemTag();
        this.dest = 1;
        this.sDimType = CoreUtil.getCurrFem().getSDim().getSDimTypeNum();
    }

    /**
     * Type 7 setup: only the destination fem tag and the draw tags to test are stored.
     */
    public GenerateGeomCmd(int type, String destFemTag, String[] drawTags) {
        super(null, false, false, null);
        this.type = type;
        this.destFemTag = destFemTag;
        this.drawTags = drawTags;
    }

    /**
     * Type 6 setup: maps meshCase to the fem's own case index and stores that case's value as the
     * source mesh tag.
     */
    public GenerateGeomCmd(int type, String femTag, int meshCase) {
        super(false, false, null);
        this.type = type;
        Fem fem = CoreUtil.getFem(femTag);
        this.srcMeshTag = (String)fem.getMeshMeshCase().getCase(fem.getMeshMeshCase().getIndFor(meshCase));
    }

    /**
     * Type 3 variant that also records which frame and solution to deform.
     */
    public GenerateGeomCmd(int type, String destModel, FlProperties param, int dest, String frameName,
            int solnum) throws FlException {
       this(type, destModel, param, dest);
       this.frameName = frameName;
       this.solnum = solnum;
    }

    /**
     * Main generating constructor. The mesh bit is always forced on, so dest 1 becomes 5 (draw and
     * mesh) and dest 2 becomes 6.
     */
    public GenerateGeomCmd(int type, String destModel, FlProperties param, int dest)
            throws FlException {
        super(true, false, null);
        this.type = type;
        this.destModel = destModel;
        this.param = (FlProperties)param.clone();
        this.dest = dest | 4;
        this.srcMeshTag = CoreUtil.getCurrMeshTag();
        this.sDimType = CoreUtil.getCurrFem().getSDim().getSDimTypeNum();
        this.srcFem = Gui.getModelManager().b().getIndex();
        this.meshCase = Gui.getCurrMeshCase();
       
        bp mvb = Gui.getModelManager().b(destModel);
        // No model under destModel yet: a new fem tag is reserved and its mesh tag is that tag
        // plus ".0"; toSame stays false.
        if (mvb == null) {
            this.destFemTag = CoreUtil.getXFem().getNextFemTag();
            this.destMeshTag = new StringBuffer().append(this.destFemTag).append(".0").toString();
            this.toSame = false;
        } else {
           
            this.destFemTag = mvb.getFemTag();
            MeshMeshCase mmc = CoreUtil.getFem(this.destFemTag).getMeshMeshCase();
            // The destination's index for the current mesh case picks which of its meshes is
            // overwritten.
            int meshCaseNum = mmc.getIndFor(Gui.getCurrMeshCase());
            if ((this.dest & 0x4) != 0) {
                this.destMeshTag = mmc.getMeshTag(meshCaseNum);
            }
            this.toSame = this.destFemTag.equals(CoreUtil.getCurrFem().getTag());
        }
    }

    /**
     * Types 6 and 7 have no message here and fall back to the superclass text.
     */
    public String getLogMessage() {
        switch (this.type) {
        case 1:
            return "Created_geometry_object_from_mesh";

        case 2:
            return "Created_geometry_object_from_plot";

        case 3:
            return "Retrieved_deformed_geometry";

        case 4:
            return "Using_original_Draw_mode";

        case 5:
            return "Using_analyzed_geometry_in_Draw_mode";
        }

        return super.getLogMessage();
    }

    /**
     * Types 1, 2, 3 and 5 produce a mesh2geom call, type 4 produces nothing. Example: type 1 with
     * dest 5 and one draw tag T gives "[xfem,T] = mesh2geom" with 'srcdata' 'mesh' and 'destfield'
     * {'draw','mesh'}.
     */
    public String toMatlab() throws FlException {
        StringBuffer sb = new StringBuffer();
        switch (this.type) {
        case 1:
        case 2:
        case 3:
        case 5:
            
            String xfem = getXFemName(isMultiGeom());

            FlStringList args = new FlStringList();
            FlStringList destArg = new FlStringList();
            if ((this.dest & 0x1) != 0) {
                destArg.add("'draw'");
            }
            if ((this.dest & 0x2) != 0) {
                destArg.add("'geom'");
            }
            if ((this.dest & 0x4) != 0) {
                destArg.add("'mesh'");
            }
            // Joins the chosen destinations in bit order; dest 7 gives {'draw','geom','mesh'}.
            String destArgStr = new StringBuffer().append("{").append(CommandUtil.delimitedString(destArg.toArray(), ",")).append("}").toString();

            
            String srcArgStr = "";
            switch (this.type) {
            case 1:
                srcArgStr = "'mesh'";
                break;
            case 2:
                srcArgStr = "'post'";
                break;
            case 3:
                srcArgStr = "'deformed'";
                break;
            case 5:
                srcArgStr = "'geom'";
            }

            if (this.type == 5) {
                sb.append("% Use analyzed geometry in draw mode\n");
            } else {
                sb.append("% Generate geom from mesh\n");
            }

            args.add(xfem);
            if (this.type == 3) {
                args.add("'frame'");
                args.add(new StringBuffer().append("'").append(this.frameName).append("'").toString());
                args.add("'solnum'");
                // Scripts count from one, so solnum 0 is written as 1.
                args.add(String.valueOf(this.solnum + 1));
            }
            args.add("'srcdata'");
            args.add(srcArgStr);

            args.add("'destfield'");
            args.add(destArgStr);

            args.add("'srcfem'");
            args.add(String.valueOf(this.srcFem + 1));

            args.add("'destfem'");
            args.add(String.valueOf(this.destFem + 1));

            if (this.meshCase != 0) {
                args.add("'mcase'");
                args.add(String.valueOf(this.meshCase));
            }

            if ((this.dest & 0x1) != 0) {
                args.add("'drawtag'");
                // One tag is written as a quoted string, several as a cell array of strings.
                if (this.destDrawTag.length == 1) {
                    args.add(new StringBuffer().append("'").append(this.destDrawTag[0]).append("'").toString());
                } else {
                    args.add(CommandUtil.cellArrayOfStrings(this.destDrawTag, true, new ScriptColumn(10)));
                }

            }

            String[] arguments;
            // Appends the param values selected by ENRICH_PROPS after the fixed arguments; without
            // param only the fixed ones are used.
            if (this.param != null)
                arguments = FlStringUtil.merge(args.toArray(), this.param.toPropertyValues(ENRICH_PROPS));
            else {
                arguments = args.toArray();
            }

            String str1 = null;
            // Without a draw destination only the fem variable is assigned; otherwise each new
            // draw tag becomes an output too, so tags A and B give "[xfem,A,B] = mesh2geom".
            if ((this.dest & 0x1) == 0) {
                str1 = new StringBuffer().append(xfem).append(" = mesh2geom").toString();
            } else {
                str1 = new StringBuffer().append("[").append(xfem).append(",").toString();
                for (int i = 0; i < this.destDrawTag.length; i++) {
                    if (i > 0) {
                        str1 = new StringBuffer().append(str1).append(",").toString();
                    }
                    str1 = new StringBuffer().append(str1).append(this.destDrawTag[i]).toString();
                }
                str1 = new StringBuffer().append(str1).append("] = mesh2geom").toString();
            }

            String cmd = CommandUtil.wrapCmdPerProp(str1, arguments, 1);
            sb.append(cmd);

            setLastFemIdx(-1);
            break;
        case 4:
            return "";
        default:
            return super.toMatlab();
        }

        return sb.toString();
    }

    /**
     * One-based number of the destination model, as scripts count models.
     */
    protected int getGeomNumber() {
        return this.destFem + 1;
    }

    /**
     * When the helper command added in evalGeomOnClient already switches to destFem, this command
     * writes no fem switch of its own.
     */
    public String addSetFemFemHist() {
        if (addingSecondGeom) {
            return "";
        }
        return super.addSetFemFemHist();
    }

    /**
     * Marks the destination fem as defined before the superclass builds its history text.
     */
    public String addGetFemFemHist() {
        setFemDefined(this.destFem, true);
        
        return super.addGetFemFemHist();
    }

    /**
     * Type 4 and unknown types do no server work and return null.
     */
    public CommandOutput evalOnServer() throws FlException {
        switch (this.type) {
        case 1:
        case 2:
        case 3:
        case 5:
            return evalMeshToGeom();
        case 6:
            return checkMeshParametrization();
        case 7:
            return checkDrawCompatible();
        case 4:
        }
        return null;
    }

    /**
     * Server half of generation. It builds the mesh and geometry, writes the geometry, mesh and
     * draw objects the dest bits ask for, then decides whether the destination must be rebuilt.
     * Its three output slots are consumed by evalGeomOnClient.
     */
    private CommandOutput evalMeshToGeom() throws FlException {
        boolean incDraw = (this.dest & 0x1) != 0;
        boolean incGeom = (this.dest & 0x2) != 0;
        boolean incMesh = (this.dest & 0x4) != 0;
        boolean modified = false;
        Mesh mesh = null;
        // Only types 1 and 3 load a mesh here; type 5 reuses the destination's existing geometry
        // instead.
        switch (this.type) {
        case 1:
            mesh = FL.getWorkSpace().getMesh(this.srcMeshTag);
            break;
        case 3:
            Prop prop = new Prop();
            prop.set("frame", new String[] { this.frameName });
            // A deformed mesh needs a stored solution; frame, zero-based solution number and the
            // one-based source geometry number select what is deformed.
            if (FL.getWorkSpace().getSolution() == null) {
                throw new FlException("No_solution_exists");
            }
            prop.initSolution("u", FL.getWorkSpace().getSolution());
            prop.initVectorInt("solnum", new int[] { this.solnum });
            prop.init("geomnum", this.srcFem + 1);

            mesh = FL.getWorkSpace().getXmesh().getDeformedMesh(prop);
            break;
        }

        if (this.type != 5) {
            if ((mesh == null) || (mesh.isEmpty())) {
                throw new FlException("No_mesh_exists.");
            }

            // Enriching a mesh without parametrization, or dropping unused domains from a partial
            // mesh, marks the result modified, which forces a rebuild even when writing to the
            // same fem.
            if (!mesh.hasParametrization()) {
                mesh = mesh.enrich(this.param.toProp(ENRICH_PROPS));
                modified = true;
            }
            if (mesh.isPartialMesh()) {
                mesh = mesh.removeUnusedDom();
                modified = true;
            }
        }
        // The destination's current geometry, if any, is passed into the new JGeom, drawn for type
        // 5 and used for the compatibility test.
        JGeom oldGeom = FL.getWorkSpace().getJGeom(this.destFemTag);
        Geom geom = oldGeom == null ? null : oldGeom.getGeom();

        Geom jGeom = null;
        String[] newTags = null;
        int[] objType = null;
        if (incGeom) {
            // A geometry destination turns the whole mesh into one object; its single type is
            // returned unless a draw destination replaces objType below.
            jGeom = mesh.toGeom(-1);
            objType = new int[] { jGeom.getObjectType() };
        }
        JGeom jgeom = null;
        // With a geometry destination the old geometry is passed along; mesh-only wraps the mesh
        // alone.
        if (incGeom)
            jgeom = new JGeom(jGeom, geom, true);
        else if (incMesh) {
            jgeom = new JGeom(null, mesh);
        }
        if ((incGeom) || (incMesh)) {
            FL.getWorkSpace().setJGeom(this.destFemTag, jgeom);
        }

        if (incMesh) {
            FL.getWorkSpace().setMesh(this.destMeshTag, mesh);
            FL.getWorkSpace().clearMeshVisXmesh(this.destMeshTag);
        }

        // The new object, or for type 5 the existing one, is split into parts and each part is
        // added as its own draw object, so tags and object types line up by index.
        if (incDraw) {
            JGeom drawJOb = jgeom;
            if (this.type == 5) {
                if (oldGeom == null)
                    throw new RuntimeException("Empty_geometry_object");
                if (!oldGeom.isGeom()) {
                    throw new RuntimeException("Geometry_object_does_not_exist");
                }
                drawJOb = oldGeom;
            }
            JGeom[] jObjs = drawJOb.getParts();
            objType = new int[jObjs.length];
            Geom[] geoms = new Geom[jObjs.length];
            for (int i = 0; i < jObjs.length; i++) {
                geoms[i] = jObjs[i].getGeom();
                objType[i] = geoms[i].getObjectType();
            }
            newTags = new String[geoms.length];
            for (int i = 0; i < geoms.length; i++) {
                newTags[i] = addGeom(new JGeom(geoms[i]));
            }
        }

        // Type 5 never rebuilds; the same fem with an unmodified mesh doesn't either; a new
        // destination always does; a mesh-only update rebuilds only if the old geometry isn't
        // compatible with the new one; every other case rebuilds.
        boolean rebuild = true;
        if (this.type == 5) {
            rebuild = false;
        } else if ((this.toSame) && (!modified)) {
            rebuild = false;
        } else if (oldGeom == null) {
            rebuild = true;
        } else if ((incMesh) && (!incGeom) && (!incDraw))
            rebuild = !oldGeom.isCompatible(jgeom);
        else {
            rebuild = true;
        }

        // Slots read by evalGeomOnClient: 0 rebuild flag, 1 new draw tags (null without draw), 2
        // object types.
        CommandOutput out = new CommandOutput(5);
        out.set(0, rebuild);
        out.set(1, newTags);
        out.set(2, objType);


        return out;
    }

    /**
     * Type 6: reports whether the source mesh already has a parametrization; a missing mesh
     * throws.
     */
    private CommandOutput checkMeshParametrization()
            throws FlException {
        Mesh mesh = FL.getWorkSpace().getMesh(this.srcMeshTag);
        if (mesh == null) {
            throw new FlException("No_mesh_exists");
        }
        CommandOutput ph = new CommandOutput(1);
        ph.set(0, mesh.hasParametrization());
        return ph;
    }

    /**
     * Type 7: true only if the destination has a geometry and every listed draw object has a
     * geometry compatible with it; an empty list or any missing object gives false.
     */
    private CommandOutput checkDrawCompatible()
            throws FlException {
        CommandOutput output = new CommandOutput(1);
        output.set(0, false);

        if (this.drawTags.length == 0) {
            return output;
        }
        JGeom destGeom = FL.getWorkSpace().getJGeom(this.destFemTag);
        if (destGeom == null) {
            return output;
        }
        
        Geom dg = destGeom.getGeom();
        if (dg == null) {
            return output;
        }
        for (int i = 0; i < this.drawTags.length; i++) {
            JGeom srcGeom = getGeom(this.drawTags[i]);
            if (srcGeom == null) {
                return output;
            }

            Geom geom = srcGeom.getGeom();
            if ((geom == null) || (!geom.checkAssocCompat(dg))) {
                return output;
            }

        }

        output.set(0, true);

        return output;
    }

    /**
     * Type 4 calls analyzeDrawing for the destination model, marks its fem's draw data valid and
     * sets up the main GUI for its dimension count; types 6 and 7 do nothing here.
     */
    public CommandOutput evalOnClient() throws FlException {
        switch (this.type) {
        case 1:
        case 2:
        case 3:
        case 5:
            return evalGeomOnClient();
        case 4:
            bp mvb = Gui.getModelManager().b(this.destModel);
            ModeManager app = mvb.a();
            app.analyzeDrawing();
            CoreUtil.getFem(this.destFemTag).setDrawValid(true);
            Gui.getMainGui().setUpForModel(mvb.getSDim().getNSDims(), true);
        }

        return null;
    }

    /**
     * Runs on the UI thread from evalGeomOnClient. preMeshUpdate is called before the geometry
     * work and again after, with its second result passed to postMeshUpdate. With regeneration the
     * drawing is analyzed and the subdomain mode validated, or, for type 3 onto the same fem,
     * geometryLoaded is called; without it geometryChanged runs and the subdomain mode is
     * refreshed.
     */
    private void updateGeom(boolean doRegeneration) throws FlException {
        bp mvb = Gui.getModelManager().b(this.destModel);
        ModeManager app = mvb.a();
        boolean incGeom = (this.dest & 0x2) != 0;
        boolean incMesh = (this.dest & 0x4) != 0;
        if (incMesh) {
            MeshUtil.preMeshUpdate(app, this.destFemTag, this.destMeshTag, false);
        }

        if (doRegeneration) {
            app.analyzeDrawing();
        } else {
            app.geometryChanged();
        }
        // If subdomain mode can't be entered, the update stops with a runtime error before any
        // validation.
        if (!app.canEnter("subdomain", false, true, false)) {
            throw new RuntimeException("Unable_to_create_new_geometry");
        }
        if (!doRegeneration) {
            ((GeomMode)(Object)app.getMode("subdomain")).refresh(false, true);
        } else if ((this.type == 3) && (this.toSame)) {
            app.geometryLoaded();
        } else if (!((GeomMode)(Object)app.getMode("subdomain")).validate(false)) {
            throw new RuntimeException("Could_not_validate_geom");
        }

        if (incMesh) {
            MeshUtil.postMeshUpdate(MeshUtil.preMeshUpdate(app, this.destFemTag, this.destMeshTag, true),
                    (int[][])null);
        }
    
        // Mesh alone records "mesh" as the geometry data, any geometry destination records "geom",
        // and draw-only leaves it unchanged.
        if ((incMesh) && (!incGeom))
            CoreUtil.getFem(this.destFemTag).setGeomData("mesh");
        else if (incGeom) {
            CoreUtil.getFem(this.destFemTag).setGeomData("geom");
        }
        
        // Only a deformed geometry written to the same fem keeps its frame as the frame source;
        // all other cases clear it.
        if ((this.type == 3) && (this.toSame))
            CoreUtil.getFem(this.destFemTag).setFrameSrc(this.frameName);
        else
            CoreUtil.getFem(this.destFemTag).setFrameSrc(null);
    }

    /**
     * Creates the fem on the UI thread and rethrows any FlException from there on the calling
     * thread. It then records in history a mesh case change from the fem's cases to a new list
     * holding only case 0.
     */
    private static bp initFemAndMeshCase(final String femTag, final int sdimType) throws FlException {
        // One-slot array lets the Runnable pass out its checked exception, which run() can't
        // throw.
        final FlException[] errp = new FlException[1];
        FlUtil.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Mivalio.initFem(femTag, sdimType, true);
                } catch (FlException fe) {
                    errp[0] = fe;
                }
            }
        });
        if (errp[0] != null) {
            throw errp[0];
        }
        bp mvb = Gui.getModelManager().b(femTag);
        MeshMeshCase mmc = CoreUtil.getXFem().getFem(mvb.getFemTag()).getMeshMeshCase();
        MeshMeshCase mmc2 = new MeshMeshCase(null);
        mmc2.add(0, 0);
        MeshCaseChgCmd cmd = new MeshCaseChgCmd(mmc, mmc2, mvb.getIndex());
        Gui.getCommandManager().addToHistory(cmd);
        return mvb;
    }

    /**
     * Client half of generation, run after evalMeshToGeom. It makes sure the destination model
     * exists, sets destFem from it and reads the server output. The UI work then runs on the UI
     * thread: labels, geometry update, mode switch, current model and draw validity. Draw validity
     * is set true first and replaced with the final value at the end.
     */
    private CommandOutput evalGeomOnClient() throws FlException {
        final ModelManager mm = Gui.getModelManager();
        final bp mvb2 = mm.b(this.destModel);
        final boolean isNewModel = mvb2 == null;
        bp lmvb;
        if (isNewModel) {
            lmvb = initFemAndMeshCase(this.destModel, this.sDimType);
        } else
            lmvb = mvb2;
        final bp otherb = lmvb;
        // destFem must be set here, before the history helper and later script output read it.
        this.destFem = otherb.getIndex();

        // Helper history command for the second model: its fem index is destFem, and fem history
        // text containing flclear is dropped.
        FlCommand ltmp = new FlCommand(true, false, null) {
            public boolean isFemFemLevel() {
                return true;
            }

            public String addSetFemFemHist() {
                this.gidx = GenerateGeomCmd.this.destFem;
                return super.addSetFemFemHist();
            }

            public String addGetFemFemHist() {
                String mh = super.addGetFemFemHist();

                if (mh.indexOf("flclear") >= 0) {
                    return "";
                }
                return mh;
            }
        };
        if ((isNewModel) && (Gui.getModelManager().c().length == 2)) {
            this.addingSecondGeom = true;
            Gui.getCommandManager().addToHistory(ltmp);
        }

        final boolean validDraw = (this.dest & 0x1) != 0;
        final boolean validGeom = (this.dest & 0x2) != 0 ;
        final boolean validMesh = (this.dest & 0x4) != 0 ;
        final boolean doRegeneration = getCommandOutput().getBoolean(0);
        this.destDrawTag = (String[])getCommandOutput().get(1);
        final int[] drawTypes = (int[])getCommandOutput().get(2);
        final boolean oldDrawValid = CoreUtil.getFem(this.destFemTag).isDrawValid();
        CoreUtil.getFem(this.destFemTag).setDrawValid(true);
        // True when mm.b() differs from mm.b(destModel); then the current mode is left and
        // destModel becomes the current model.
        final boolean otherVb = mm.b() != mm.b(this.destModel);

        final FlException[] errp = new FlException[1];
        FlUtil.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    if (validDraw) {
                        GenerateGeomCmd.this.applyLabels(GenerateGeomCmd.this.destDrawTag, drawTypes);
                    }
                    if ((validGeom) || (validMesh))
                        GenerateGeomCmd.this.updateGeom(doRegeneration);
                    else if (doRegeneration) {
                        otherb.a().analyzeDrawing();
                    }
                    GenerateGeomCmd.this.setMultiGeom(Gui.getModelManager().c().length > 1);

                    if (otherVb) {
                        mm.b().a().c().leave();
                    }
                    // Mode follows the richest destination: mesh, else subdomain, else draw.
                    if (validMesh)
                        otherb.a().setCurrentMode("mesh", otherVb);
                    else if (validGeom) {
                        otherb.a().setCurrentMode("subdomain", otherVb);
                    }
                    else {
                        otherb.a().setCurrentMode("draw", otherVb);
                    }

                    if (otherVb) {
                        mm.setCurrentModel(GenerateGeomCmd.this.destModel);
                    }
                    Gui.getMainGui().getModeSelector().refreshModes();
                    // For another fem, validity equals having a draw destination. For the same fem
                    // a draw destination makes it true, a rebuild or type 3 makes it false, and
                    // otherwise the earlier value is kept. Example: type 3 onto the same fem with
                    // dest 4 ends false.
                    boolean validFlag = oldDrawValid;
                    if (!GenerateGeomCmd.this.toSame) {
                        validFlag = validDraw;
                    } else if (validDraw) {
                        validFlag = true;
                    } else if ((doRegeneration) || (GenerateGeomCmd.this.type == 3))
                        validFlag = false;
                    CoreUtil.getFem(GenerateGeomCmd.this.destFemTag).setDrawValid(validFlag);
                    Gui.getMainGui().setUpForModel(otherb.getSDim().getNSDims(), validFlag);
                    Gui.getMainGui().getModeSelector().refreshModel();
                } catch (FlException fe) {
                    errp[0] = fe;
                }
            }
        });
        if (errp[0] != null)
            throw errp[0];
        return null;
    }

    /**
     * Clears the selection, then adds one draw object per tag with a unique label; tags and sdims
     * must have the same length and matching order.
     */
    private void applyLabels(String[] tags, int[] sdims) throws FlException {
        bp mvb = Gui.getModelManager().b(this.destModel);
        aa lvv = mvb.H();
        DrawLayer dvs = lvv.getDrawLayer();
        boolean noPrev = mvb.getModelBuilder().getWorkPlane() == null;
        int nsDims = mvb.getSDim().getNSDims();
        lvv.selectAll(false);
        for (int i = 0; i < tags.length; i++) {
            // Names come from codeForDim3 for 3D models and from codeForDim2 otherwise, indexed by
            // each object's type.
            String name = nsDims == 3 ? codeForDim3(sdims[i]) : codeForDim2(sdims[i]);

            u subObj = new u(lvv, dvs, tags[i], lvv.getUniqueLabel(name), false);

            lvv.add(new u[] { subObj }, null, noPrev, true, false);
        }
    }

    public boolean isFemLevel() {
        return true;
    }

    public boolean makeBinaryReset() {
        return true;
    }
}
