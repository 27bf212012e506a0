/*
 * Extends a 2D mesh, together with its geometry, into a 3D model. Type 3 extrudes, type 4
 * revolves, and types 1 and 2 are queries that return default layer counts. The constructor
 * resolves the fem and mesh tags through the GUI model manager, creating a new fem tag when the
 * target model does not exist. evalOnServer runs the Geom2DExtendCmd extension, evaluates the
 * layer expressions, extrudes or revolves the mesh, stores the new geometry and mesh in the
 * workspace, and returns a four-slot output. evalOnClient reads that output, sets geomkeep and
 * lastFemIdx, records history and switches the GUI to mesh mode; toMatlab relies on both values,
 * so it must run after the client step.
 */
package com.mivalio.commands;

import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom2;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.WorkPlane;
import com.mivalio.gui.Mivalio;
import com.mivalio.gui.ModeManager;
import com.mivalio.gui.GeomMode;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MeshMode;
import com.mivalio.gui.MeshUtil;
import com.mivalio.gui.bp;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;
import com.mivalio.util.Vector2DblExch;

public class Extend2DMeshCmd extends FlCommand
{

    private int cmdType;
    private String femTag2D;
    private String femTag3D;
    private String meshTag2D;
    private String meshTag3D;
    private String elemLayerExpr[];
    /**
     * Mesh case number, written to the script only when nonzero.
     */
    private int mcase;
    /**
     * Mesh case index of the target. In toMatlab, 0 writes .default, a positive n writes .case{n},
     * and a negative value adds no suffix.
     */
    private int mind;
    private Geom2DExtendCmd geomExtendCmd;
    private transient String modelTag2D;
    private transient String modelTag3D;
    /**
     * True when the 3D target model did not exist at construction; the script then assigns the
     * whole fem instead of its mesh.
     */
    private boolean newgeom;
    private transient int lastFemIdx;
    /**
     * True when the server found the new geometry equal to the existing one, so the script outputs
     * only the mesh.
     */
    private boolean geomkeep;

    public Extend2DMeshCmd(int i, Geom2DExtendCmd geom2dextendcmd, String s, String s1, String as[], int j)
        throws FlException
    {
        // The first flag is false only for the query types 1 and 2.
        super(!isQueryType(i), false, null);
        cmdType = i;
        geomExtendCmd = geom2dextendcmd;
        modelTag2D = s;
        modelTag3D = s1;
        elemLayerExpr = as;
        mcase = j;
        femTag2D = Gui.getModelManager().b(s).getFemTag();
        if(!isQueryType(i))
        {
            bp bp1 = Gui.getModelManager().b(s1);
            if(bp1 == null)
            {
                // A new target gets the next fem tag, and its mesh tag is that tag plus ".0", e.g.
                // fem3 gives fem3.0.
                femTag3D = CoreUtil.getXFem().getNextFemTag();
                meshTag3D = femTag3D + ".0";
                mind = -1;
                MeshMeshCase meshmeshcase = CoreUtil.getXFem().getFem(femTag2D).getMeshMeshCase();
                // mind stays -1 unless the 2D mesh case has no index for case 0, in which case it
                // becomes 1.
                if(meshmeshcase.getIndFor(0) < 0)
                    mind = 1;
                newgeom = true;
            } else
            {
                femTag3D = bp1.getFemTag();
                MeshMeshCase meshmeshcase1 = CoreUtil.getXFem().getFem(femTag3D).getMeshMeshCase();
                // An existing target reuses the mesh case that is current in the GUI.
                mind = meshmeshcase1.getMFileCaseInd(Gui.getCurrMeshCase());
                meshTag3D = meshmeshcase1.getMeshTag(meshmeshcase1.getIndFor(Gui.getCurrMeshCase()));
                newgeom = false;
            }
        }
        // The source mesh is whichever mesh is current when the command is built, not when it is
        // evaluated.
        meshTag2D = CoreUtil.getCurrMeshTag();
    }

    public CommandOutput evalOnServer()
        throws FlException
    {
        Geom2 geom2 = (Geom2)FL.getWorkSpace().getJGeom(femTag2D).getGeom();
        Mesh mesh = FL.getWorkSpace().getMesh(meshTag2D);
        // Queries return before any geometry or mesh is changed in the workspace.
        if(isQueryType(cmdType))
            return getDefaults(mesh);
        // The extension output carries the direction data in slots 1 to 7, which extrudeProp and
        // revolveProp read later.
        CommandOutput commandoutput = geomExtendCmd.evalExtension(null, false);
        double adouble[][] = null;
        if(elemLayerExpr != null)
        {
            adouble = new double[elemLayerExpr.length][];
            for(int i = 0; i < adouble.length; i++)
                adouble[i] = FlParser.evalVector(elemLayerExpr[i], "element layers");

        }
        Object aobj[] = null;
        switch(cmdType)
        {
        case 3: // '\003'
            Prop prop = extrudeProp(commandoutput, geomExtendCmd.workPlane);
            if(adouble != null)
            {
                // The vectors may differ in length, so their lengths are recorded first, e.g.
                // vectors of 3 and 5 values give {3, 5}, and the exchange is stored under
                // "elextlayers".
                int j = adouble.length;
                int ai[] = new int[j];
                for(int l = 0; l < j; l++)
                    ai[l] = adouble[l].length;

                Vector2DblExch vector2dblexch = new Vector2DblExch(ai);
                for(int i1 = 0; i1 < j; i1++)
                    vector2dblexch.setArr(i1, adouble[i1]);

                vector2dblexch.toProp(prop, "elextlayers", false);
            }
            aobj = mesh.extrude(geom2, prop);
            break;

        case 4: // '\004'
            Prop prop1 = revolveProp(commandoutput, geomExtendCmd.workPlane);
            // Revolving takes a single layer vector, so only the first expression is used.
            if(adouble != null)
                prop1.initVectorDouble("elrevlayers", adouble[0]);
            aobj = mesh.revolve(geom2, prop1);
            break;
        }
        // Any previous 3D geometry is kept inside the new JGeom, and flag is true only when it
        // equals the new geometry.
        JGeom jgeom = FL.getWorkSpace().getJGeom(femTag3D);
        Geom geom = jgeom != null ? jgeom.getGeom() : null;
        // The extrude and revolve calls return the geometry in slot 0 and the mesh in slot 1.
        Geom geom1 = (Geom)aobj[0];
        boolean flag = jgeom != null ? jgeom.getGeom().equals(geom1) : false;
        Mesh mesh1 = (Mesh)aobj[1];
        FL.getWorkSpace().setJGeom(femTag3D, new JGeom(geom1, geom, true));
        FL.getWorkSpace().setMesh(meshTag3D, mesh1);
        FL.getWorkSpace().clearMeshVisXmesh(meshTag3D);
        CommandOutput commandoutput1 = MeshCommand.getMeshInfo(false, meshTag3D);
        // Slots 0 and 1 carry the mesh info, slot 2 the extension output, and slot 3 the
        // geometry-unchanged flag; evalOnClient reads them in that layout.
        CommandOutput commandoutput2 = new CommandOutput(4);
        commandoutput2.set(0, commandoutput1.get(0));
        commandoutput2.set(1, commandoutput1.get(1));
        commandoutput2.set(2, commandoutput);
        commandoutput2.set(3, flag);
        return commandoutput2;
    }

    public CommandOutput evalOnClient()
        throws FlException
    {
        if(isQueryType(cmdType))
        {
            return null;
        } else
        {
            CommandOutput commandoutput = getCommandOutput();
            CommandOutput commandoutput1 = (CommandOutput)commandoutput.get(2);
            geomExtendCmd.setCommandOutput(commandoutput1);
            geomExtendCmd.loadParameters();
            // flag is true when the geometry changed, which triggers re-analysis of the drawing;
            // geomkeep stores the opposite for toMatlab.
            boolean flag = !commandoutput.getBoolean(3);
            geomkeep = !flag;
            bp bp1 = Gui.getModelManager().b(modelTag3D);
            if(bp1 == null)
            {
                // A target model that is still missing on the client is created here before its
                // index is read.
                Mivalio.initFem(modelTag3D, 2, true);
                bp1 = Gui.getModelManager().b(modelTag3D);
            }
            lastFemIdx = bp1.getIndex();
            // This history entry acts at fem level. For a new geometry it drops any getter history
            // containing flclear, and it writes its setter history against lastFemIdx.
            FlCommand flcommand = new FlCommand(true, false, null) {

                public boolean isFemFemLevel()
                {
                    return true;
                }

                public String addGetFemFemHist()
                {
                    String s = super.addGetFemFemHist();
                    if(Extend2DMeshCmd.this.newgeom && s.indexOf("flclear") >= 0)
                        return "";
                    else
                        return s;
                }

                public String addSetFemFemHist()
                {
                    gidx = Extend2DMeshCmd.this.lastFemIdx;
                    return super.addSetFemFemHist();
                }

            }
;
            Gui.getCommandManager().addToHistory(flcommand);
            ModeManager au1 = bp1.a();
            MeshUtil.preMeshUpdate(au1, femTag3D, meshTag3D, false);
            if(flag)
                au1.analyzeDrawing();
            // If subdomain mode cannot be entered, the command stops here without switching to
            // mesh mode.
            if(!au1.canEnter("subdomain", false, true, false))
                return null;
            GeomMode geommode = (GeomMode)(Object)au1.getMode("subdomain");
            MeshMode meshmode = MeshUtil.preMeshUpdate(au1, femTag3D, meshTag3D, true);
            final String femTag = bp1.getFemTag();
            if(geommode.validate(false))
            {
                MeshUtil.postMeshUpdate(meshmode, (int[][])null);
                // Blocks until the Runnable has made the 3D model current, selected mesh mode,
                // marked the drawing invalid and refreshed the mode list.
                FlUtil.invokeAndWait(new Runnable() {

                    public void run()
                    {
                        Gui.getModelManager().setCurrentModel(modelTag3D);
                        Gui.getModeManager().setCurrentMode("mesh");
                        CoreUtil.getFem(femTag).setDrawValid(false);
                        Gui.getMainGui().getModeSelector().refreshModes();
                    }

                }
);
            }
            return null;
        }
    }

    /**
     * The arguments are the fem reference, optional layer options, the extension's own arguments
     * and mcase. For a new geometry the result is assigned to the fem name. Otherwise it goes to
     * the mesh field, or, when the geometry changed, e.g. with mind 2, to [extgeom, extmesh],
     * followed by name.geom=extgeom and name.mesh.case{2}=extmesh.
     */
    public String toMatlab()
    {
        String s = null;
        String s1 = "";
        FlStringList flstringlist = new FlStringList();
        flstringlist.add(getXFemName(true) + ".fem{" + (getFemIdx() + 1) + "}");
        switch(cmdType)
        {
        case 3: // '\003'
            s = "meshextrude";
            s1 = "% Extrude mesh";
            if(elemLayerExpr != null)
            {
                flstringlist.add("'elextlayers'");
                String as[] = new String[elemLayerExpr.length];
                for(int i = 0; i < as.length; i++)
                    as[i] = FlStringUtil.convertExprToMatlab(elemLayerExpr[i]);

                // Each expression becomes one vector of a cell array, in the same order as
                // evaluated on the server.
                flstringlist.add(CommandUtil.cellArrayOfVectors(as));
            }
            break;

        case 4: // '\004'
            s = "meshrevolve";
            s1 = "% Revolve mesh";
            if(elemLayerExpr != null)
            {
                flstringlist.add("'elrevlayers'");
                flstringlist.add("[" + FlStringUtil.convertExprToMatlab(elemLayerExpr[0]) + "]");
            }
            break;
        }
        flstringlist.addAll(geomExtendCmd.getMatlabArgs());
        if(mcase != 0)
        {
            flstringlist.add("'mcase'");
            flstringlist.add(Integer.toString(mcase));
        }
        if(isMultiGeom())
            s1 = s1 + " for geometry " + (getFemIdx() + 1);
        String s2 = getFemName();
        String s3 = "";
        String s4;
        if(newgeom)
        {
            s4 = s2;
        } else
        {
            String s5 = s2 + ".mesh";
            if(mind == 0)
                s5 = s5 + ".default";
            else
            if(mind > 0)
                s5 = s5 + ".case{" + mind + "}";
            flstringlist.add("'out'");
            if(geomkeep)
            {
                s4 = s5;
                flstringlist.add("{'mesh'}");
            } else
            {
                s3 = "\n" + s2 + ".geom=extgeom;\n" + s5 + "=extmesh;";
                s4 = "[extgeom, extmesh]";
                flstringlist.add("{'geom','mesh'}");
            }
        }
        String s6 = CommandUtil.wrapCmdPerProp(s4 + "=" + s, flstringlist.toArray(), 1);
        // Hands on the fem index recorded by evalOnClient.
        setLastFemIdx(lastFemIdx);
        return "\n" + s1 + "\n" + s6 + s3;
    }

    private static boolean isQueryType(int i)
    {
        return i == 1 || i == 2;
    }

    /**
     * Runs the same extension as the real command. An extrude query returns the default layer
     * counts in slot 0 and extension slot 1 in slot 1; a revolve query returns one count.
     */
    private CommandOutput getDefaults(Mesh mesh)
        throws FlException
    {
        CommandOutput commandoutput = null;
        CommandOutput commandoutput1 = geomExtendCmd.evalExtension(null, false);
        FL.getWorkSpace().getJGeom(femTag2D).getGeom();
        switch(cmdType)
        {
        case 1: // '\001'
            double ad[] = (double[])commandoutput1.get(1);
            int ai[] = mesh.getExtrudeDefaults(extrudeProp(commandoutput1, geomExtendCmd.workPlane));
            commandoutput = new CommandOutput(2);
            commandoutput.set(0, ai);
            commandoutput.set(1, ad);
            break;

        case 2: // '\002'
            int i = mesh.getRevolveDefaults(revolveProp(commandoutput1, geomExtendCmd.workPlane));
            commandoutput = new CommandOutput(1);
            commandoutput.set(0, i);
            break;
        }
        return commandoutput;
    }

    private Prop extrudeProp(CommandOutput commandoutput, WorkPlane workplane)
        throws FlException
    {
        // Reads six double arrays from slots 1 to 6 and a boolean from slot 7; slot 0 is not used
        // here.
        return JGeom.extrudeProp((double[])commandoutput.get(1), (double[])commandoutput.get(2), (double[])commandoutput.get(3), (double[])commandoutput.get(4), (double[])commandoutput.get(5), (double[])commandoutput.get(6), commandoutput.getBoolean(7), workplane);
    }

    private Prop revolveProp(CommandOutput commandoutput, WorkPlane workplane)
        throws FlException
    {
        return JGeom.revolveProp((double[])commandoutput.get(1), (double[][])commandoutput.get(2), workplane);
    }

    public String getLogMessage()
    {
        switch(cmdType)
        {
        case 3: // '\003'
            // The target model tag follows the # separator.
            return "Extruding_mesh_to_X#" + modelTag3D;

        case 4: // '\004'
            return "Revolving_mesh_to_X#" + modelTag3D;

        default:
            return super.getLogMessage();
        }
    }

}
