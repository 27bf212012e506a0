/*
 * Imports geometry objects from named MATLAB variables. The server evaluates each variable through
 * the geometry server and stores the results under new tags. The client then creates objects
 * labelled after the variables, and the export writes binary reload lines for those tags.
 */
package com.mivalio.commands;

import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.Gui;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

import java.util.StringTokenizer;

public class GeomImportCmd extends GeomCommand {

    private String[] matlabVariables;
    private String[] tags;
    private int sdim;

    public GeomImportCmd(String vars) {
        super(true, true, "Import_Geometry_Objects");
        // Spaces, commas, parentheses and tabs all separate names, so "a, b(c)" yields a, b and c.
        StringTokenizer st = new StringTokenizer(vars, " ,()\t");
        FlStringList s = new FlStringList();
        while (st.hasMoreTokens())
            s.add(st.nextToken());
        matlabVariables = s.toArray();
        sdim = Gui.getMainGui().n();
    }


    // Server
    public CommandOutput evalOnServer()
    throws FlException {
        // Only slot 1 changes in the loop; the dimension taken at construction is sent with every
        // variable.
        Object[] args = new Object[] {"geomimport", null, new double[] {sdim}};
        JGeom[] newGeoms = new JGeom[matlabVariables.length];
        for (int i = 0; i < newGeoms.length; i++) {
            args[1] = matlabVariables[i];
            newGeoms[i] = new JGeom(((Geom)MatlabEvaluator.eval("geomserver", args, 1)));
        }
        return new CommandOutput(addGeoms(newGeoms));
    }

    /**
     * On redo the tags are already set, so the same tags are reused.
     */
    public CommandOutput evalOnClient()
    throws FlException {
        // Take the tags from the server output if not yet set.
        if (tags == null)
            tags = (String[])getCommandOutput().get(0);
        String[] labels = new String[tags.length];
        for (int i = 0; i < tags.length; i++)
            labels[i] = FlStringUtil.stringPrefix(matlabVariables[i]);
        // Labels start from each variable's prefix and are then made unique against those already
        // present in the draw layer.
        labels = Gui.getDrawLayer().x().getUniqueLabels(labels);
        createObjects(tags, labels, true);
        setSendToServer(false);
        return null;
    }

    public String toMatlab() {
        StringBuffer sbuf = new StringBuffer();
        String group = "draw";
        String[] groups = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            sbuf.append(tags[i])
                .append("=").append("flbinary(")
                .append("'").append(tags[i]).append("',")
                .append("'").append(group).append("',")
                .append("flbinaryfile")
                .append(");\n");
            groups[i] = group;
        }
        // Each tag is registered under the "draw" group that is also written into its reload line.
        Gui.getCommandManager().addBinaryTags(new String[][] {tags, groups});
        return sbuf.toString();
    }


    public void undoOnClient()
    throws FlException {
        deleteObjects(tags);
    }

    public void redoOnClient()
    throws FlException {
        // Rebuilds the client objects from the stored tags and variable names.
        this.evalOnClient();
    }


}
