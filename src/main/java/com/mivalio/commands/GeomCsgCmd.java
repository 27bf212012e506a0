/*
 * Gathers every view object of each dimension up to sDim, combines them on the server into one
 * analysed geometry stored under geomName, and writes the matching script. The constructor takes a
 * snapshot of tags and labels from the view. analyze then fetches all those geometries as one
 * merged list and builds the combined geometry together with the existing geometry under geomName.
 * It stores the result back under that same name. The script writer reuses the same per-dimension
 * snapshot, so its groups mirror exactly what was analysed.
 */
package com.mivalio.commands;

import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;
import com.mivalio.util.ScriptColumn;
import com.mivalio.view.aa;

public class GeomCsgCmd extends GeomCommand {
    /**
     * Indexed by dimension 0..sDim; each row holds the view tags of that dimension and may be
     * empty, and labels runs parallel to it row by row.
     */
    protected String[][] tags;
    protected String[][] labels;
    protected String geomName;
    protected int sDim;
    protected String repairTol;

    public GeomCsgCmd(aa v, String s, int i, String s1) throws FlException {
        this(v, s, i, s1, false, "");
    }

    public GeomCsgCmd(aa v, String s, int i, String s1, boolean flag, String s2)
            throws FlException {
        super(true, flag, s2);
        // The rows are sized i + 1 so that dimension i itself is included.
        tags = new String[i + 1][];
        labels = new String[i + 1][];
        boolean flag1 = true;
        for (int j = 0; j <= i; j++) {
            tags[j] = v.getTagsOfType(j);
            labels[j] = v.getLabelsOfType(j);
            if (tags[j].length > 0)
                flag1 = false;
        }

        // Thrown only when every dimension from 0 to i has no tags; for example, i = 2 with only
        // curves present still passes.
        if (flag1) {
            throw new FlException("No_geometry_defined.");
        } else {
            geomName = s;
            sDim = i;
            repairTol = s1;
            return;
        }
    }

    public CommandOutput evalOnServer() throws FlException {
        analyze();
        return null;
    }

    protected void analyze() throws FlException {
        // merge flattens the per-dimension rows into one tag list, so all objects go to csg
        // together.
        JGeom ajgeom[] = getGeoms(FlStringUtil.merge(tags));
        JGeom jgeom = getGeom(geomName);
        JGeom jgeom1 = buildCsg(ajgeom, geomName, jgeom);
        setGeom(geomName, jgeom1);
    }

    protected JGeom buildCsg(JGeom ajgeom[], String s, JGeom jgeom)
            throws FlException {
        Prop prop = Geom.getEmptyInProp();
        // The repair tolerance is parsed here on the server and is added only when one was given;
        // otherwise prop stays as getEmptyInProp returned it.
        if (repairTol != null)
            prop.init("repairtol", FlParser.parseDouble(repairTol));
        return JGeom.csg(ajgeom, s, jgeom, prop);
    }

    public String toMatlab() {
        return (new StringBuffer()).append("\n% Analyzed geometry\n").append(
                matlabCode(true)).toString();
    }

    protected String matlabCode(boolean flag) {
        String as[] = null;
        // Group names per dimension: sDim 2 gives p, c and s for rows 0, 1 and 2.
        switch (sDim) {
        case 1:
            as = (new String[] { "p", "s" });
            break;

        case 2:
            as = (new String[] { "p", "c", "s" });
            break;

        case 3:
            as = (new String[] { "p", "c", "f", "s" });
            break;
        }
        // Example with sDim 2 where only rows 0 and 2 are non-empty: this line becomes "clear p
        // s".
        String s = "clear";
        for (int i = 0; i < as.length; i++)
            if (tags[i].length > 0)
                s = (new StringBuffer()).append(s).append(" ").append(as[i])
                        .toString();

        s = (new StringBuffer()).append(s).append("\n").toString();
        String s1 = "";
        // Each non-empty group gets objs, name and tags lines followed by a blank line, and adds
        // 'x',x to the comma-separated struct argument list; rows 0 and 2 give "'p',p,'s',s".
        for (int j = 0; j < as.length; j++) {
            if (tags[j].length <= 0)
                continue;
            String s3 = CommandUtil.cellArray(tags[j], true, new ScriptColumn(10));
            String s5 = CommandUtil.cellArrayOfStrings(tags[j], true, new ScriptColumn(10));
            String s7 = CommandUtil.cellArrayOfStrings(labels[j], true,
                    new ScriptColumn(10));
            String s2 = (new StringBuffer()).append(s).append(as[j]).append(
                    ".objs=").append(s3).append(";\n").toString();
            s2 = (new StringBuffer()).append(s2).append(as[j]).append(".name=")
                    .append(s7).append(";\n").toString();
            s2 = (new StringBuffer()).append(s2).append(as[j]).append(".tags=")
                    .append(s5).append(";\n").toString();
            s = (new StringBuffer()).append(s2).append("\n").toString();
            if (s1.length() > 0)
                s1 = (new StringBuffer()).append(s1).append(",").toString();
            s1 = (new StringBuffer()).append(s1).append("'").append(as[j])
                    .append("',").append(as[j]).toString();
        }

        s1 = (new StringBuffer()).append("struct(").append(s1).append(");")
                .toString();
        String s4 = getFemName();
        s = (new StringBuffer()).append(s).append(s4).append(".draw=").append(
                s1).append("\n").toString();
        // flag appends a geomcsg call on the fem name, adding ,'repairtol',<value> only when a
        // tolerance was given; toMatlab always passes true.
        if (flag) {
            String s6 = (new StringBuffer()).append(s).append(s4).append(
                    ".geom=geomcsg(").append(s4).toString();
            if (repairTol != null)
                s6 = (new StringBuffer()).append(s6).append(",'repairtol',")
                        .append(repairTol).toString();
            s6 = (new StringBuffer()).append(s6).append(");\n").toString();
            s = s6;
        }
        return s;
    }

    public boolean isFemFemLevel() {
        return true;
    }
}
