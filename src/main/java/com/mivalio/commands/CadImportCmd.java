/*
 * Drives a CAD file import as a command whose step is chosen by the integer type given at
 * construction. A type-2 command picks a tolerance property list, starts the import on a
 * background runner and reports which list it used; a type-3 command then collects the runner's
 * geometries, registers them under tags and returns tags and type codes, which the client turns
 * into labelled objects. Type 1 returns the importer's default settings as display strings, and
 * toMatlab writes script text for types 2 and 3. Undo removes the tagged geometries on both sides,
 * and redo of the collecting step is refused.
 */
package com.mivalio.commands;

import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomImportRunnable;
import com.mivalio.geom.GeomImporter;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.WorkPlane;
import com.mivalio.gui.CadImportParameters;
import com.mivalio.gui.Gui;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.server.ClusterData;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunner;
import com.mivalio.server.ServerProxy;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

import java.io.File;
import java.util.HashMap;

public class CadImportCmd extends GeomCommand {

    /**
     * Property names passed to the importer when it reports that it uses an import tolerance; the
     * list matches REPAIR_TOL_PROPS except that it carries importtol where the other carries
     * repairtol.
     */
    public static final String[] IMPORT_TOL_PROPS = { "keepsolid",
            "keepbnd",
            "coercion",
            "keepfree",
            "repair",
            "check",
            "importtol",
            "faceangle",
            "neighangle",
            "minareaplane",
            "planarangle",
            "minareaextr",
            "minareacurv",
            "facecurv",
            "facecleanup",
            "extrangle",
            "edge",
            "layers",
            "cell",
            "importtype",
            "grouping",
            "bondtype",
            "importdielectrics",
            "leftmargin",
            "rightmargin",
            "topmargin",
            "bottommargin",
            "abovemargin",
            "belowmargin",
            "sdim",
            "findarcs",
            "arcradiustol",
            "arcdistancetol",
            "arcminangle",
            "arcmaxangle",
            "findlines",
            "ignoretext" };

    /**
     * Used instead of IMPORT_TOL_PROPS when the importer reports no import tolerance.
     */
    public static final String[] REPAIR_TOL_PROPS = { "keepsolid",
            "keepbnd",
            "coercion",
            "keepfree",
            "repair",
            "check",
            "repairtol",
            "faceangle",
            "neighangle",
            "minareaplane",
            "planarangle",
            "minareaextr",
            "minareacurv",
            "facecurv",
            "facecleanup",
            "extrangle",
            "edge",
            "layers",
            "cell",
            "importtype",
            "grouping",
            "bondtype",
            "importdielectrics",
            "leftmargin",
            "rightmargin",
            "topmargin",
            "bottommargin",
            "abovemargin",
            "belowmargin",
            "sdim",
            "findarcs",
            "arcradiustol",
            "arcdistancetol",
            "arcminangle",
            "arcmaxangle",
            "findlines",
            "ignoretext" };

    /**
     * Selects which step evalOnServer, evalOnClient, toMatlab, the undo and redo methods and
     * getLogMessage perform.
     */
    protected int type;

    protected int dim;

    /**
     * Tags of the imported geometries, set by createOutput on the server and from the server
     * output on the client, and read by undo and toMatlab.
     */
    protected String[] tags;

    /**
     * Transient, so it is not serialized with the command; evalOnClient rebuilds it from the type
     * codes.
     */
    transient protected String[] labels;

    /**
     * One path per cluster node, or a single path; getFileName picks the entry for the running
     * node.
     */
    protected String[] file;

    /**
     * Bare file name shown in the type-2 log message.
     */
    protected String msgFile;

    protected String mFileFile; // for matlab export only

    protected CadImportParameters param;

    protected int sdim;

    /**
     * Filled on the client from the type-2 server output and read by toMatlab to choose the
     * property list written to the script.
     */
    protected boolean usesImportTol;

    public CadImportCmd() {
    }

    /**
     * Takes the space dimension from the main GUI at construction, so the GUI must already exist.
     */
    public CadImportCmd(int type_) throws FlException {
        super(null, false, false, null);
        type = type_;
        sdim = Gui.getMainGui().n();
    }

    /**
     * Clones the parameters so later edits to the caller's object do not change this command.
     */
    public CadImportCmd(CadImportParameters param_, int type_, int dim_, String[] file_,
                        File mFile_,
                        String log_Msg) {
        this(type_, dim_, file_, mFile_, log_Msg);
        param = (CadImportParameters) param_.clone();
    }

    public CadImportCmd(int type_, int dim_, String[] file_, File mFile_, String log_Msg) {
        // The first base-class flag is true for types 2, 3, 6 and 7, the second only for type 3
        // when the server is local.
        super(type_ == 2 ||
              type_ == 7 || 
              type_ == 6 ||
              type_ == 3,
              type_ == 3 && ServerProxy.isLocalServer(), log_Msg);
        type = type_;
        dim = dim_;
        file = file_;

        // Without a file both names become empty strings, which then appear empty in the log
        // message and the script.
        msgFile = mFile_ != null ? mFile_.getName() : "";
        mFileFile = mFile_ != null ? mFile_.getAbsolutePath() : "";
        sdim = Gui.getMainGui().n();
    }

    /**
     * A type-5 command holds only cloned parameters; no files or dimension are set.
     */
    public CadImportCmd(CadImportParameters param_) throws FlException {
        super(false, false, null);
        type = 5;
        param = (CadImportParameters) param_.clone();
    }

    /**
     * Type 2 must run before type 3 on the same server, because type 3 reads the geometries from
     * the runner that type 2 stored in FL; type 5 and unknown types return null.
     */
    public CommandOutput evalOnServer() throws FlException {
        CommandOutput out = null;
        Prop prop;
        switch (type) {
        case 1: {
            out = getDefaults();
            break;
        }
        case 2: {
            out = new CommandOutput(1);
            // This first runnable with empty properties is made only to ask whether the file uses
            // an import tolerance; the answer picks the property list and goes back to the client
            // in slot 0.
            GeomImportRunnable runnable = new GeomImportRunnable(getFileName(),
                                                                 new Prop());
            boolean usesImportTol = runnable.usesImportTol();
            out.set(0, usesImportTol);
            prop = param.toProp(dim, usesImportTol ? IMPORT_TOL_PROPS
                                              : REPAIR_TOL_PROPS);
            runnable = new GeomImportRunnable(getFileName(), prop);
            // The import runs on a background runner; the type-3 step later picks up its result
            // and clears the runner.
            FL.setRunner(new FlRunner(runnable));
            FL.getRunner().start();
            break;
        }
        case 3: {
            // The cast assumes the stored runner holds a GeomImportRunnable, which a preceding
            // type-2 step puts there.
            Geom[] geoms = ( (GeomImportRunnable) FL.getRunner().getRunnable()).getGeoms();
            // The runner is cleared before the empty check, so a file with no geometry still
            // leaves no runner behind.
            FL.setRunner(null);
            if (geoms.length == 0)
                throw new FlException("The_imported_file_contains_no_geometry_objects.");
            out = createOutput(geoms);
            break;
        }
        case 5: {
            prop = param.toProp(IMPORT_TOL_PROPS);
            break;
        }
        }
        return out;
    }

    public String toMatlab() throws FlException {
        StringBuffer sb = new StringBuffer();
        switch (type) {
        case 2: {
            if (isMultiGeom())
                sb.append("% Import CAD data into geometry " + (getFemIdx() + 1) + "\n");
            else
                sb.append("% Import CAD data\n");
            // The file path is written as a quoted script string with each single quote doubled,
            // e.g. a'b.step becomes 'a''b.step', followed by the chosen property-value pairs.
            sb.append(CommandUtil.wrapCmdPerProp("garr = geomimport",
                                                 FlStringUtil.merge(new String[] {
                                                         "'" + mFileFile.replace("'", "''") +
                                                         "'" },
                                                                  param.toPropertyValues(usesImportTol ? IMPORT_TOL_PROPS
                                                         : REPAIR_TOL_PROPS)),
                                                 1));
            return sb.toString();
        }
        // Script text for type 3 spreads the cell array garr, assigned by the type-2 script, over
        // one variable per tag.
        case 3: {
            // match geom objects to tags
            sb.append(CommandUtil.array(tags) + "=deal(garr{:});");
            return sb.toString();
        }
        default:
            return super.toMatlab();
        }
    }

    public String getLogMessage() {
        switch (type) {
        case 2: {
            return "Read_geometry_data_from_CAD_file_X#" + msgFile;
        }
        default:
            return super.getLogMessage();
        }
    }

    /**
     * Wraps each geometry in a JGeom and registers it: existing tags are overwritten in place
     * through setGeoms, otherwise addGeoms assigns new ones. Slot 0 of the two-slot output holds
     * the tags and slot 1 the type codes in the same order; null geometries clear the tags and
     * return null.
     */
    protected CommandOutput createOutput(Geom[] geoms) throws FlException {
        CommandOutput out = null;
        if (geoms == null) {
            tags = null;
        } else {
            JGeom[] jgeoms = new JGeom[geoms.length];
            int[] types = new int[geoms.length];
            for (int i = 0; i < geoms.length; i++) {
                jgeoms[i] = new JGeom(geoms[i]);
                // In a 3D model a 2D geometry is embedded through a default work plane before
                // registration.
                if (sdim == 3 && geoms[i].getSDim() == 2)
                    jgeoms[i] = jgeoms[i].embed(new WorkPlane());
                types[i] = geoms[i].getType();
            }
            if (tags != null)
                setGeoms(tags, jgeoms);
            else
                tags = addGeoms(jgeoms);
            out = new CommandOutput(2);
            out.set(0, tags);
            out.set(1, types);
        }
        return out;
    }

    /**
     * Always returns null; its work is the effect on fields and GUI objects.
     */
    public CommandOutput evalOnClient() throws FlException {
        CommandOutput out;
        switch (type) {
        case 2:
            usesImportTol = getCommandOutput().getBoolean(0);
            break;
        case 3: {
            out = getCommandOutput();
            if (out != null) {
                Object ta = out.get(0);
                if (ta != null) {
                    tags = (String[]) ta;
                    // Labels are made from the type codes in slot 1 of the server output.
                    labels = labelsFor( (int[]) getCommandOutput().get(1));
                    final FlException[] err = new FlException[1];
                    // Objects are created on the GUI event thread and this call waits for it; run
                    // cannot throw the checked FlException, so the one-element array carries it
                    // out and it is rethrown on this thread.
                    FlUtil.invokeAndWait(new Runnable() {
                        public void run() {
                            try {
                            createObjects(tags, labels, true);
                                Gui.getMainGui().getModeSelector().refreshModes();
                            } catch (FlException exc) {
                                err[0] = exc;
                            }
                        }
                    });
                    if (err[0] != null)
                        throw err[0];
                }
            }
            break;
        }
        }
        return null;
    }

    /**
     * Undo of the collecting step removes the geometries by tag; other steps leave nothing to undo
     * on the server.
     */
    public void undoOnServer() throws FlException {
        switch (type) {
        case 3: {
            if (tags != null)
                removeGeoms(tags);
            break;
        }
        }

    }

    /**
     * Mirrors undoOnServer by deleting the client objects for the same tags.
     */
    public void undoOnClient() throws FlException {
        switch (type) {
        case 3: {
            if (tags != null)
                deleteObjects(tags);
            break;
        }
        }
    }

    /**
     * Only the collecting step refuses redo; for other types redo does nothing here.
     */
    public void redoOnServer() throws FlException {
        switch (type) {
        case 3:
                throw new FlException("Can_not_redo_file_import");
        }
    }

    /**
     * Reads the importer's defaults into a Prop and converts each to display text in a map
     * returned in slot 0; angles are stored in radians and shown in degrees, e.g. 0.5236 becomes
     * about 30.
     */
    protected CommandOutput getDefaults() throws FlException {
        Prop prop = new Prop();
        GeomImporter.getDefaults(prop);
        // Flags stored as 0 or 1 index this array, so 0 gives off and 1 gives on; any other stored
        // value would fall outside it.
        String[] booSet = new String[] { "off", "on" };
        HashMap map = new HashMap();
        map.put("keepsolid", booSet[prop.getInt("keepsolid")]);
        map.put("keepbnd", booSet[prop.getInt("keepbnd")]);
        map.put("keepfree", booSet[prop.getInt("keepfree")]);
        map.put("repair", booSet[prop.getInt("repair")]);
        map.put("check", booSet[prop.getInt("check")]);
        // importtol
        map.put("importtol", FlStringUtil.valueOf(prop.getDouble("importtol")));
        // neighangle
        map.put("neighangle", FlStringUtil.valueOf(FlUtil.rad2deg(prop.getDouble(
                "neighangle"))));
        // minareaplane
        map.put("minareaplane", FlStringUtil.valueOf(prop.getDouble("minareaplane")));
        // planarangle
        map.put("planarangle", FlStringUtil.valueOf(FlUtil.rad2deg(prop.getDouble(
                "planarangle"))));
        // minareaextr
        map.put("minareaextr", FlStringUtil.valueOf(prop.getDouble("minareaextr")));
        // minareacurv
        map.put("minareacurv", FlStringUtil.valueOf(prop.getDouble("minareacurv")));
        // facecurv
        map.put("facecurv", FlStringUtil.valueOf(prop.getDouble("facecurv")));
        // facecleanup
        map.put("facecleanup", FlStringUtil.valueOf(prop.getDouble("facecleanup")));
        // extrangle
        map.put("extrangle", FlStringUtil.valueOf(FlUtil.rad2deg(prop.getDouble(
                "extrangle"))));
        // faceangle
        map.put("faceangle", FlStringUtil.valueOf(FlUtil.rad2deg(prop.getDouble(
                "faceangle"))));
        map.put("cell", prop.getString("cell"));
        map.put("importtype", prop.getString("importtype"));
        map.put("bondtype", prop.getString("bondtype"));
        map.put("grouping", prop.getString("grouping"));
        map.put("importdielectrics",
                booSet[prop.getInt("importdielectrics")]);
        map.put("leftmargin", FlStringUtil.valueOf(prop.getDouble("leftmargin")));
        map.put("rightmargin", FlStringUtil.valueOf(prop.getDouble("rightmargin")));
        map.put("topmargin", FlStringUtil.valueOf(prop.getDouble("topmargin")));
        map.put("bottommargin", FlStringUtil.valueOf(prop.getDouble("bottommargin")));
        map.put("abovemargin", FlStringUtil.valueOf(prop.getDouble("abovemargin")));
        map.put("belowmargin", FlStringUtil.valueOf(prop.getDouble("belowmargin")));
        map.put("edge", prop.getString("edge"));
        map.put("sdim", FlStringUtil.valueOf(prop.getInt("sdim")));
        map.put("findarcs", booSet[prop.getInt("findarcs")]);
        // arcminangle
        map.put("arcminangle",
                FlStringUtil.valueOf(FlUtil.rad2deg(prop.getDouble("arcminangle"))));
        // arcmaxangle
        map.put("arcmaxangle",
                FlStringUtil.valueOf(FlUtil.rad2deg(prop.getDouble("arcmaxangle"))));
        // arcradiustol
        map.put("arcradiustol", FlStringUtil.valueOf(prop.getDouble("arcradiustol")));
        // arcdistancetol
        map.put("arcdistancetol", FlStringUtil.valueOf(prop.getDouble("arcdistancetol")));
        map.put("findlines", booSet[prop.getInt("findlines")]);
        map.put("ignoretext",  booSet[prop.getInt("ignoretext")]);
        CommandOutput out = new CommandOutput(1);
        out.set(0, map);
        return out;
    }

    /**
     * Turns each type code into a label for the current space dimension, then has the view set
     * make the list unique.
     */
    protected String[] labelsFor(int[] types) {
        String[] labels = new String[types.length];
        int dim = Gui.getMainGui().n();
        for (int i = 0; i < types.length; ++i)
            labels[i] = typeCode(dim, types[i]);
        return getViewSet().getUniqueLabels(labels);

    }

    protected String getFileName() {
        // On a cluster with several files each node reads its own copy, e.g. node 2 of three files
        // gets file[2]; otherwise the first entry is used.
        int nodeNr = FlNativeUtil.isCluster() && file.length > 1 ?
                     ClusterData.getNodeNr() : 0;
        return file[nodeNr];
    }

}
