/*
 * Imports ECAD data in steps chosen by the integer `type`, sharing one background runner stored
 * globally in FL. Type 2 turns the parameters into properties and starts an ECADImportRunnable on
 * a new runner. Types 3 and 100 later read that same runner, so type 2 must run first: type 3
 * takes the imported geometries and clears the runner, and type 100 takes the physics equations.
 * Type 101 returns association indices between two stored geometries. toMatlab renders the type 2
 * step as a geomimport call. The static helpers register ECAD option properties and log elapsed
 * times.
 */
package com.mivalio.commands;

import com.mivalio.api.server.Equ;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomImportRunnable;
import com.mivalio.geom.ecad.ECADImportRunnable;
import com.mivalio.geom.ecad.ECADTable;
import com.mivalio.gui.CadImportParameters;
import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunner;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlNumberUtil;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;

import java.io.File;
import java.util.HashMap;

public class ECADImportCmd extends CadImportCmd
{

    /**
     * Geometry tags; only the first entry is read, as the reference geometry in step 101.
     */
    protected String[] geomTags;
    protected String femTag;
    /**
     * Table handed unchanged to the import runnable; it may be null.
     */
    ECADTable eCadTable;
    /**
     * MATLAB text of the table, built once in the constructor; when null, toMatlab appends no
     * table arguments.
     */
    private String tableCmd;

    public ECADImportCmd()
    {
    }

    public ECADImportCmd(int i)
        throws FlException
    {
        super(i);
    }

    public ECADImportCmd(int i, int j, String as[], String s)
        throws FlException
    {
        super(i);
        geomTags = as;
        femTag = s;
        sdim = j;
    }

    public ECADImportCmd(CadImportParameters cadimportparameters, int i, int j, String as[], File file, ECADTable ecadtable, 
            String s)
    {
        super(cadimportparameters, i, j, as, file, s);
        eCadTable = ecadtable;
        tableCmd = ecadtable == null ? null : ecadtable.toMatlab(); // null: the file's own table
    }

    public ECADImportCmd(int i, int j, String as[], File file, String s)
    {
        super(i, j, as, file, s);
    }

    public CommandOutput evalOnServer()
        throws FlException
    {
        CommandOutput commandoutput = null;
        // A type not listed here, such as 4, falls through and returns null.
        switch(type)
        {
        case 1: // '\001'
            return getDefaults();

        case 2: // '\002'
            commandoutput = new CommandOutput(1);
            // The import runs in the background, so this step only reports false in slot 0; the
            // geometries are collected by a later type 3 call.
            commandoutput.set(0, false);
            Prop prop = param.toProp(dim, REPAIR_TOL_PROPS);
            ECADImportRunnable ecadimportrunnable = new ECADImportRunnable(getFileName(), eCadTable, prop);
            FL.setRunner(new FlRunner(ecadimportrunnable));
            FL.getRunner().start();
            break;

        case 3: // '\003'
            // Reads the runner started by type 2 and clears it before checking the result, so the
            // runner is released even when the empty-geometry exception is thrown.
            GeomImportRunnable geomimportrunnable = (GeomImportRunnable)FL.getRunner().getRunnable();
            Geom aogeom[] = geomimportrunnable.getGeoms();
            FL.setRunner(null);
            if(aogeom.length == 0)
                throw new FlException("The_imported_file_contains_no_geometry_objects.");
            commandoutput = createOutput(aogeom);
            break;

        case 5: // '\005'
            param.toProp(IMPORT_TOL_PROPS);
            break;

        case 100: 
            ECADImportRunnable ecadimportrunnable1 = (ECADImportRunnable)FL.getRunner().getRunnable();
            Equ aequ[] = ecadimportrunnable1.getEqu();
            // A null equation array is how the runnable signals that the physics part failed; an
            // empty array still succeeds.
            if(aequ == null)
            {
                throw new FlException("The_physics_import_failed.");
            } else
            {
                commandoutput = new CommandOutput(1);
                commandoutput.set(0, aequ);
                break;
            }

        case 101: 
            Geom geom = getGeom(femTag).getGeom();
            // Indices relate the geometry under femTag to the first geometry tag.
            int ai[][] = getGeom(geomTags[0]).getAssocInvertInd(geom);
            commandoutput = new CommandOutput(1);
            commandoutput.set(0, ai);
            break;
        }
        return commandoutput;
    }

    /**
     * Each option's value is read from the map under its own key. The last argument is 6 for
     * switches and choices and 3 for margins and tolerances. The "all" grouping choice is offered
     * only when i is 3, so i = 2 yields just layer and none.
     */
    public static void addProps(CadImportParameters cadimportparameters, HashMap hashmap, int i)
    {
        cadimportparameters.addProp("importtype", (String)hashmap.get("importtype"), new String[] {
            "Full_3D", "Metal_shells"
        }, new String[] {
            "full3d", "shell"
        }, 6);
        cadimportparameters.addProp("bondtype", (String)hashmap.get("bondtype"), new String[] {
            "Wire", "Path_of_blocks", "Path_of_cylinders", "Skip"
        }, new String[] {
            "edge", "block", "cylinder", "skip"
        }, 6);
        cadimportparameters.addProp("cell", (String)hashmap.get("cell"), 6);
        cadimportparameters.addProp("edge", (String)hashmap.get("edge"), 6);
        cadimportparameters.addProp("grouping", (String)hashmap.get("grouping"), i != 3 ? new String[] {
            "By_layer", "No_grouping"
        } : new String[] {
            "All", "By_layer", "No_grouping"
        }, i != 3 ? new String[] {
            "layer", "none"
        } : new String[] {
            "all", "layer", "none"
        }, 6);
        cadimportparameters.addProp("importdielectrics", (String)hashmap.get("importdielectrics"), 6);
        cadimportparameters.addProp("leftmargin", (String)hashmap.get("leftmargin"), 3);
        cadimportparameters.addProp("rightmargin", (String)hashmap.get("rightmargin"), 3);
        cadimportparameters.addProp("topmargin", (String)hashmap.get("topmargin"), 3);
        cadimportparameters.addProp("bottommargin", (String)hashmap.get("bottommargin"), 3);
        cadimportparameters.addProp("abovemargin", (String)hashmap.get("abovemargin"), 3);
        cadimportparameters.addProp("belowmargin", (String)hashmap.get("belowmargin"), 3);
        cadimportparameters.addProp("sdim", (String)hashmap.get("sdim"), 6);
        cadimportparameters.addProp("edge", (String)hashmap.get("edge"), 6);
        cadimportparameters.addProp("findarcs", (String)hashmap.get("findarcs"), 6);
        cadimportparameters.addProp("arcminangle", (String)hashmap.get("arcminangle"), 3);
        cadimportparameters.addProp("arcmaxangle", (String)hashmap.get("arcmaxangle"), 3);
        cadimportparameters.addProp("arcradiustol", (String)hashmap.get("arcradiustol"), 3);
        cadimportparameters.addProp("arcdistancetol", (String)hashmap.get("arcdistancetol"), 3);
        cadimportparameters.addProp("findlines", (String)hashmap.get("findlines"), 6);
        cadimportparameters.addProp("ignoretext", (String)hashmap.get("ignoretext"), 6);
    }

    /**
     * Returns the current time so callers can pass it back as the next start value. The log prints
     * fractional seconds, while the GUI message uses integer division, e.g. 2500 ms shows as "2
     * s".
     */
    public static long benchmarkLog(BasicRunLog basicrunlog, long l, String s)
    {
        long l1 = System.currentTimeMillis();
        FlLogger.println(s + FlNumberUtil.manualString((l1 - l) / 1000.0) + " s");
        if(basicrunlog != null)
            try
            {
                // A failure to post the GUI message is ignored, so the timing is still logged and
                // returned.
                basicrunlog.addGUIMessage("#" + s + " " + (int)(l1 - l) / 1000 + " s");
            }
            catch(FlException flexception) { }
        return l1;
    }

    public String toMatlab()
        throws FlException
    {
        StringBuffer stringbuffer = new StringBuffer();
        switch(type)
        {
        // Only the import step has a script form of its own; every other type uses the superclass
        // output.
        case 2: // '\002'
            if(isMultiGeom())
                stringbuffer.append("% Import ECAD data into geometry " + (getFemIdx() + 1) + "\n");
            else
                stringbuffer.append("% Import ECAD data\n");
            // Single quotes in the file name are doubled for MATLAB, e.g. a'b becomes 'a''b'. The
            // tolerance set follows usesImportTol, and the table text is split into balanced
            // arguments appended after the properties.
            stringbuffer.append(CommandUtil.wrapCmdPerProp("garr = geomimport", FlStringUtil.merge(FlStringUtil.merge(new String[] {
                "'" + mFileFile.replace("'", "''") + "'"
            }, param.toPropertyValues(usesImportTol ? IMPORT_TOL_PROPS : REPAIR_TOL_PROPS)), tableCmd == null ? new String[0] : FlStringUtil.strSplitBalanced(tableCmd)), 1));
            return stringbuffer.toString();
        }
        return super.toMatlab();
    }
}
