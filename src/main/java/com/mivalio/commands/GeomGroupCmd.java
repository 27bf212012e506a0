package com.mivalio.commands;

import com.mivalio.api.server.Fem;
import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.GeomMode;
import com.mivalio.gui.Gui;
import com.mivalio.gui.bp;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;
import com.mivalio.util.ScriptColumn;
import com.mivalio.util.SparseExch;
import com.mivalio.view.DrawLayer;
import com.mivalio.view.aa;
import com.mivalio.view.u;

import java.util.HashSet;

public class GeomGroupCmd extends GeomCsgCmd {

    // type: 1 = analyze/group, 2 = assembly with imprints, 3 = assembly
    private int type;
    private HashSet mateTags;
    private String[] mateLabels;
    private String pairType;

    private transient JGeom group;
    private String[] newTags;

    /**
     * transient, so the pairs are left out when the command is serialized.
     */
    private transient int[][][][] pairs;
    private int[][] gt;
    private boolean[] modified;
    private String[] modifiedTags;
    private String[] modifiedLabels;
    private String[] unModifiedTags;


    public GeomGroupCmd(aa fm, String name, int sdim, String repairTol, int type) throws FlException {
        super(fm, name, sdim, repairTol);
        this.type = type;
    }

    public GeomGroupCmd(aa fm, String name, int sdim, String[] geomBTags,
            String repairTol, int type, String pairType, String undoLabelKey) throws FlException {

        super(fm, name, sdim, repairTol, type == 2, undoLabelKey);
        this.type = type;
        this.mateTags = new HashSet();
        for (int i=0; i<geomBTags.length; i++)
            this.mateTags.add(geomBTags[i]);
        this.mateLabels = fm.getLabels(geomBTags);
        this.pairType = pairType;
    }

    public CommandOutput evalOnClient() throws FlException {
        CommandOutput out = getCommandOutput();
        if (out != null) {
            pairs = (int[][][][])out.get(0);
            // Only the type 2 output has more than one slot. Type 3 delivers just the pairs.
            if (out.nArgOut() > 1) {
                newTags = (String[])out.get(1);
                gt = (int[][])out.get(2);
                modified = (boolean[])out.get(3);

                // Go through the list of modified objects and find out which
                // objects were modified and which corresponding tags should
                // be removed from the model.
                String[] origTags =  FlStringUtil.merge(tags);
                String[] origLabels =  FlStringUtil.merge(labels);
                FlStringList allTags = new FlStringList();
                FlStringList allLabels = new FlStringList();
                FlStringList unModifiedTagList = new FlStringList();
                for (int i = 0; i < modified.length; i++) {
                    if (modified[i]) {
                        // Row 1 of gt indexes the merged original tags and labels, while row 0
                        // holds the part index used by createParts.
                        allTags.add(origTags[gt[1][i]]);   // Tag of the removed object
                        allLabels.add(origLabels[gt[1][i]]);   // Label of the removed object
                    } else {
                        // Unmodified objects are tracked only when they were named as mate
                        // objects.
                        if (mateTags.contains(origTags[gt[1][i]])) {
                            // One of the specified mate objects not modified. Make
                            // sure this one is included in the model.
                            unModifiedTagList.add(origTags[gt[1][i]]);
                        }
                    }
                }
                modifiedTags = allTags.toArray();
                modifiedLabels = allLabels.toArray();
                unModifiedTags = unModifiedTagList.toArray();
                if (type == 2 && modifiedTags.length == 0) {
                    reversible = false; // Failed.
                }
            }
            updateModel();
        }

        return null;
    }

    /**
     * Form the group on the server and return the pairs and, for assemblies with
     * imprints, the tags of the new parts.
     */
    public CommandOutput evalOnServer() throws FlException {
        // For type 1 no output is built, so null is returned.
        CommandOutput out = null;
        createParts(false);
        if (type == 2) {
            out = new CommandOutput(4);
        } else if  (type == 3) {
            out = new CommandOutput(1);
        }
        if (type == 2 || type == 3) {
            out.set(0, pairs);
            if (type == 2) {
                out.set(1, newTags);
                out.set(2, gt);
                out.set(3, modified);
            }
        }
        return out;
    }

    /**
     * Form the group and, for assemblies with imprints, store the modified parts
     * as new geometry objects. When reusing the existing tags, the parts are
     * stored under the tags from the first evaluation.
     */
    private void createParts(boolean reuseTags) throws FlException {
        analyze();
        if (type == 2) {
            FlIntList groupParts = new FlIntList();
            // Parts are collected in the order of the modified entries. newTags[i] therefore
            // always belongs to the i-th modified part.
            for (int i=0; i<modified.length; i++) {
                if (modified[i])
                    groupParts.add(gt[0][i]);
            }

            // Get the parts after imprint.
            JGeom[] impParts = group.getParts(groupParts.toArray());
            if (!reuseTags) {
                newTags = new String[impParts.length];
            }
            for(int i = 0; i < impParts.length; i++) {
                // Redo relies on getParts returning the same order as the first evaluation, so
                // each part lands under its earlier tag.
                if (reuseTags) {
                    setGeom(newTags[i], impParts[i]);
                } else {
                    newTags[i] = addGeom(impParts[i]);
                }
            }
        }
    }

    /**
     * If form assembly with imprints, delete original objects and replace with
     * objects created from duplicates and imprints. Add the objects and the pairs to
     * the model.
     */
    private void updateModel() throws FlException {
        if (type == 2) {
            // New objects are registered before the modified originals are deleted at the end.
            aa model = getViewSet();
            DrawLayer drwRef = getDrawLayer();
            String typeKey = typeCode(sDim, -1);
            u[] newObjs = new u[newTags.length];
            for (int i=0; i < newTags.length; i++) {
                String label = model.getUniqueLabel(typeKey);
                newObjs[i] = new u(model, drwRef, newTags[i], label);
                model.add(newObjs[i]);
            }

            // Delete and add objects. Make sure the ones which were not modified
            // are included in the model after adding the new objects.
            for (int i=0; i < newObjs.length; i++) {
                newObjs[i].setSelected(true);
            }
            u[] unModified = model.a(unModifiedTags);
            for (int i=0; i < unModified.length; i++) {
                unModified[i].setSelected(true);
            }
            model.remove(modifiedTags);
        }

        // Add the pairs.
        bp guiRef = Gui.getModelManager().b();
        if (GeomMode.assocUpdate(GeomMode.makeGeomInfo(guiRef), guiRef)) {
            Fem currFem = CoreUtil.getCurrFem();
            HashSet opNames = CoreUtil.getXFem().getAllOperatorNames();
            // A pair conflict does not stop the update. The remaining pairs are still applied and
            // the user is only informed.
            if (!currFem.addNewPairs(pairs, pairType, opNames)) {
                MessageDlg.show("Some_pairs_discarded_due_to_conflicts_with_existing_pairs._Some_objects_may_not_be_connected.");
            }

            // Update model.
            CoreUtil.setFem(currFem.multiphysics());
        }
    }

    /**
     * Remove the newly created objects with parts tags from the server side.
     * @throws FlException
     */
    public void undoOnServer() throws FlException {
        removeGeoms(newTags);
    }

    /**
     * Delete newly created objects and add back the original objects.
     * @throws FlException
     */
    public void undoOnClient() throws FlException {
        // Add previous tags.
        createObjects(modifiedTags, modifiedLabels);
        // Delete the objects created from the parts.
        deleteObjects(newTags);
    }

    /**
     * Recreate the geom list with new tags on the server side.
     * @throws FlException
     */
    public void redoOnServer() throws FlException {
        createParts(true);
    }

    /**
     * Delete original objects which were modified by the group operator and add new
     * objects from the parts after imprint. Add pairs to the model.
     * @throws FlException
     */
    public void redoOnClient() throws FlException {
        updateModel();
    }

    protected JGeom buildCsg(JGeom[] geoms, String opName,
            JGeom extra) throws FlException {
        Prop groupBuilder = new Prop();
        Prop out = new Prop();

        // General properties
        switch (type) {
        case 1:
            groupBuilder.init("imprint", "off");
            groupBuilder.init("paircand", "none");
            groupBuilder.initVectorString("out", new String[0]);
            break;
        case 2:
        case 3:
            String[] orig =  FlStringUtil.merge(labels);
            groupBuilder.initVectorString("paircand", mateLabels);
            groupBuilder.initVectorString("ns", orig);
            groupBuilder.init("imprint", FlStringUtil.onOff(type == 2));
            groupBuilder.initVectorString("out", type == 2 ?
                                 new String[] {"pairs", "gt"} : new String[] {"pairs"});
            // A missing tolerance becomes -1. Zero or negative values are never passed to the
            // group builder.
            double tol = repairTol == null ? -1 : FlParser.parseDouble(repairTol);
            if (tol > 0)
                groupBuilder.init("repairtol", tol);
            break;
        }

        group = JGeom.group(geoms, opName, extra, groupBuilder, out);
        if (type == 2 || type == 3) {
            pairs = Geom.getPairs(out);
            if (type == 2) {
              SparseExch trans = out.getSparse("gt");
              gt = trans.getIdx();
              double[] real = trans.getReal();
              modified = new boolean[real.length];
              // Only entries whose value is exactly 2 count as modified. Any other value leaves
              // the object as it was.
              for (int i=0; i<real.length; i++)
                  modified[i] = real[i] == 2;
            }
        }

        return group;
    }

    @Override
    public String toMatlab() {

        //Commented matlab lines.
        String out = "\n";
        switch (type) {
        case 1:
            out += "% Analyzed geometry\n";
            break;
        case 2:
            out += "% Create assembly and imprints\n";
            break;
        case 3:
            out += "% Create assembly\n";
            break;
        default:
            break;
        }

        //Make copy of geom objects.
        out += matlabCode(false);

        //Command lines.
        String fmName = getFemName();
        switch (type) {
        case 1:
            out += fmName + ".geom=geomgroup(" + fmName +
                ",'imprint','off','paircand','none');\n";
            break;
        case 2:
        case 3:
            out += fmName + ".geom=geomgroup(" + fmName +
                ",'imprint','" + FlStringUtil.onOff(type == 2) + "',...\n" +
                "  'paircand'," + CommandUtil.cellArrayOfStrings(mateLabels, true, new ScriptColumn(10));
            if (repairTol != null)
                out += ",...\n  'repairtol'," + repairTol;
            out += ");\n";
            if (type == 2) {
                FlIntList list = new FlIntList();
                for (int i = 0; i < modified.length; i++)
                    if (modified[i])
                        list.add(gt[0][i] + 1); //One-based.
                // getparts is written only when at least one part was modified. Otherwise newTags
                // would have nothing to receive.
                if (list.size() > 0) {
                    out += "garr=getparts(" + fmName + ".geom,'part',"
                        + CommandUtil.array(list.toArray(), true, new ScriptColumn(10)) + ");\n";
                    out += CommandUtil.array(newTags) + "=deal(garr{:});\n";
                }
            }
            break;
        }

        return out;
    }
}
