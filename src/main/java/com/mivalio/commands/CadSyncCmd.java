/*
 * Synchronizes geometry with an external CAD program through an importer class loaded by
 * reflection, reusing the import command's tag handling. The constructor of a type-6 or type-7
 * command asks a fresh importer for the files to import and copies each to server temporary
 * storage; on the server those steps start a background runner, type 6 against the geometries of
 * the old tags and type 7 from none. A type-3 command collects the runner's geometries and keeps
 * only old objects made by the same program, and the client swaps those old objects for the new
 * ones under the old labels.
 */
package com.mivalio.commands;

import com.mivalio.api.server.Variables;
import com.mivalio.geom.CadSyncImport;
import com.mivalio.geom.CadSyncRunnable;
import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.CadImportParameters;
import com.mivalio.gui.Gui;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.server.ClusterData;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunner;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class CadSyncCmd extends CadImportCmd {

    /**
     * Tags of the objects to be replaced; cut down on the server to those of this program and sent
     * back, so the client and undo see the same set.
     */
    private String[] oldTags;

    private String[] oldLabels;

    private String[] newTags;
    private Class cls;
    private String geomClsName;
    private String prog;

    /**
     * Server temporary paths, indexed first by file and then by cluster node.
     */
    private String[][] filenames;

    /**
     * Absolute client paths of the same files, passed to the runner alongside the server copies.
     */
    private String[] orgFilenames;

    /**
     * Node passed to the file transfer; -1 makes evalOnClient delete every copy rather than one
     * node's.
     */
    private int node;

    public CadSyncCmd(CadImportParameters param_,
                      int type_,
                      String[] oldTags_,
                      String[] oldLabels_,
                      Variables vars,
                      Class cls_,
                      String prog_,
                      int node_) throws FlException {
        // Dimension is fixed at 3 and the file list is a single empty placeholder, since the files
        // come from the importer below.
        super(type_, 3, new String[] { "" }, null,
              "Synchronize_with#" + prog_);
        oldTags = oldTags_;
        oldLabels = oldLabels_;
        param = param_;
        cls = cls_;
        // A class without the expected static field makes construction fail here.
        geomClsName = readGeomClassName();
        prog = prog_;
        node = node_;
        switch (type) {
        case 6:
        case 7: {
            // Each file is copied to server temporary storage for the given node, and its client
            // path is kept at the same index.
            File[] files = newImporter(true).synchronizeCommand(vars);
            filenames = new String[files.length][];
            orgFilenames = new String[files.length];
            for (int i = 0; i < filenames.length; i++) {
                orgFilenames[i] = files[i].getAbsolutePath();
                filenames[i] = FlUtil.transferToServerTmp(files[i], false, node_);
            }
            break;
        }
        }
    }

    /**
     * Needs a public constructor taking one boolean; an exception thrown inside that constructor
     * is unwrapped to its cause before wrapping in FlException.
     */
    private CadSyncImport newImporter(boolean geomsNecessary) throws FlException {
        try {
            return (CadSyncImport) cls.getConstructor(new Class[] { boolean.class }).
                    newInstance(new Object[] { new Boolean(geomsNecessary) });
        } catch (InvocationTargetException exc) {
            throw new FlException(exc.getCause());
        } catch (Exception exc) {
            throw new FlException(exc);
        }
    }

    private String readGeomClassName() throws FlException {
        try {
            // Reads a static field, hence the null receiver; a missing field or a non-string value
            // ends in FlException.
            return (String) cls.getDeclaredField("GEOM_CLASS_NAME").get(null);
        } catch (Exception exc) {
            throw new FlException(exc);
        }
    }

    public CommandOutput evalOnServer() throws FlException {
        CommandOutput out = null;
        // Every type converts the parameters with the import-tolerance list; types 6 and 7 hand
        // the result to the runner.
        Prop prop = param.toProp(IMPORT_TOL_PROPS);
        switch (type) {
        case 1: {
            out = getDefaults();
            break;
        }
        case 6: {
            String[] fNames = serverFileNames();
            // Type 6 feeds the current geometries of the old tags to the importer; type 7 below
            // starts from none.
            Geom[] g = oldGeoms();
            CadSyncImport csi = newImporter(false);
            FL.setRunner(new FlRunner(new CadSyncRunnable(g, prop, fNames, orgFilenames, csi)));
            FL.getRunner().start();
            break;
        }
        case 3: {
            // Assumes a preceding type-6 or type-7 step on this server stored a CadSyncRunnable as
            // the runner.
            Geom[] geoms = ( (CadSyncRunnable) FL.getRunner().getRunnable()).getGeoms();
            FL.setRunner(null);
            out = createOutput(geoms);
            break;
        }
        case 5: {
            prop = param.toProp(IMPORT_TOL_PROPS);
            break;
        }
        case 7: {
            String[] fNames = serverFileNames();
            Geom[] g = noGeoms();
            CadSyncImport csi = newImporter(false);
            FL.setRunner(new FlRunner(new CadSyncRunnable(g, prop, fNames, orgFilenames, csi)));
            FL.getRunner().start();
        }
        }
        return out;
    }

    /**
     * Returns null in every case.
     */
    public CommandOutput evalOnClient() throws FlException {
        CommandOutput out;
        switch (type) {
        case 3: {
            out = getCommandOutput();
            if (out != null) {
                Object ta = out.get(0);
                if (ta != null) {
                    newTags = (String[]) ta;
                    labels = labelsFor( (int[]) out.get(1));

                    oldTags = (String[]) out.get(2);
                    oldLabels = (String[]) out.get(3);
                    // New objects take old labels position by position and generated ones past the
                    // end, e.g. two old labels and three new objects give old, old, generated.
                    String[] newLabels = new String[labels.length];
                    for (int i = 0; i < newLabels.length; i++) {
                        if (i < oldLabels.length)
                            newLabels[i] = oldLabels[i];
                        else
                            newLabels[i] = labels[i];
                    }
                    // The new objects are created before the old ones are deleted.
                    createObjects(newTags, newLabels, true);
                    deleteObjects(oldTags);
                }
            }
            break;
        }
        case 6:
        case 7: {
            // Removes the temporary copies made in the constructor: all of them when node is -1,
            // otherwise only this node's.
            if (node == -1)
                FlUtil.deleteFileOnServer(filenames);
            else
                FlUtil.deleteFileOnServer(serverFileNames(), node);                
            break;
        }
        }
        return null;

    }

    public void undoOnServer() throws FlException {}

    /**
     * Recreates the old objects under their labels, then deletes the new ones, the reverse of
     * evalOnClient.
     */
    public void undoOnClient() throws FlException {
        switch (type) {
        case 3: {
            createObjects(oldTags, oldLabels);
            deleteObjects(newTags);
            break;
        }
        }
    }

    public void redoOnServer() throws FlException {
        switch (type) {
        case 3:
            throw new FlException("Can_not_redo_synchronization#" + prog);
        }
    }

    public String getLogMessage() {
        switch (type) {
        case 2: {
            return "Imported_geometry_from#" + prog;
        }
        default:
            return super.getLogMessage();
        }
    }

    public String toMatlab() throws FlException {
        StringBuffer sb = new StringBuffer();
        switch (type) {
        case 3: {
            // With no tags nothing is written; otherwise each tag is loaded from the binary file
            // as a draw object and the tags are registered with the command manager with type
            // draw.
            int n = newTags == null ? 0 : newTags.length;
            String[] types = new String[n];
            for (int i = 0; i < n; i++) {
                sb.append(newTags[i]).append("=flbinary('").append(newTags[i]).
                        append("','").
                        append("draw").append("',").append("flbinaryfile").append(");\n");

                types[i] = "draw";
            }
            Gui.getCommandManager().addBinaryTags(new String[][] { newTags, types });
            return sb.toString();
        }
        default:
            return super.toMatlab();
        }
    }

    /**
     * Looks up the stored geometry behind each old tag, in tag order.
     */
    private Geom[] oldGeoms() {
        Geom[] g = new Geom[oldTags.length];
        for (int i = 0; i < g.length; i++) {
            g[i] = getGeom(oldTags[i]).
                    getGeom();
        }
        return g;
    }

    /**
     * Also empties the old tags and labels, so nothing is filtered or replaced afterwards.
     */
    private Geom[] noGeoms() {
        Geom[] g = new Geom[0];
        oldTags = new String[0];
        oldLabels = new String[0];
        return g;
    }

    /**
     * Unlike the parent method it does not embed 2D geometries, and it returns four slots: new
     * tags, type codes, filtered old tags and their labels.
     */
    protected CommandOutput createOutput(Geom[] geoms) {
        // keep only the old objects that belong to this CAD program
        String[] newOldTags = new String[oldTags.length];
        String[] newOldLabels = new String[oldTags.length];
        // k counts kept entries and the arrays are then trimmed to k, e.g. three old tags with one
        // match leave arrays of length 1.
        int k = 0;
        for (int i = 0; i < newOldTags.length; i++) {
            if (getGeom(oldTags[i]).
                    getGeom().
                    getClassName().
                    equals(geomClsName)) {
                newOldTags[k] = oldTags[i];
                newOldLabels[k++] = oldLabels[i];
            }
        }
        oldTags = new String[k];
        oldLabels = new String[k];
        System.arraycopy(newOldTags, 0, oldTags, 0, k);
        System.arraycopy(newOldLabels, 0, oldLabels, 0, k);

        CommandOutput out = null;
        if (geoms == null) {
            tags = null;
        } else {
            JGeom[] jgeoms = new JGeom[geoms.length];
            int[] types = new int[geoms.length];
            for (int i = 0; i < geoms.length; i++) {
                jgeoms[i] = new JGeom(geoms[i]);
                types[i] = geoms[i].getType();
            }
            if (tags != null)
                setGeoms(tags, jgeoms);
            else
                tags = addGeoms(jgeoms);
            out = new CommandOutput(4);
            out.set(0, tags);
            out.set(1, types);
            out.set(2, oldTags);
            out.set(3, oldLabels);
        }
        return out;
    }

    protected String[] serverFileNames() {
        // Picks this node's copy of every file, or copy 0 when not on a cluster or when each file
        // has one copy.
        int nodeNr = FlNativeUtil.isCluster() && filenames[0].length > 1 ? 
                ClusterData.getNodeNr() : 0;
        String[] names = new String[filenames.length];
        for (int i = 0; i < filenames.length; i++) {
            names[i] = filenames[i][nodeNr];
        }
        return names;
    }

}
