/*
 * Runs the steps of interactive geometry editing, chosen by type. Type 1 splits an object into
 * primitives, 2 moves one primitive's coordinates, 3 removes primitives, 4 rebuilds the edited
 * object and 5 ends editing. Primitives are stored under tags "prim1", "prim2" and so on, recorded
 * in the static primTags, which every instance shares; this lets a later type 5 command remove
 * what a type 1 command created. The client half mirrors each server step in the view and drives
 * the editor, and only type 4 takes part in undo and redo.
 */
package com.mivalio.commands;

import com.mivalio.geom.BezierCurve2;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.JPoint;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.view.DrawLayer;
import com.mivalio.view.GeomEditor;

public class GeomEditCmd extends GeomCommand {
    private int type;
    private String tag;
    private String label;
    private String newTag;
    /**
     * Holds the input values or tags for the server step; on the client, types 2 and 4 overwrite
     * it with formatted coordinates or the editor's deletion lines for script output.
     */
    private String extraInfo[];
    private String oldLabel;
    private transient GeomEditor editor;
    private transient String objType;
    /**
     * Static, so it survives between commands; null means no primitives are currently stored.
     */
    private static String primTags[] = null;

    public GeomEditCmd(int i, String s, String s1, GeomEditor geomEditor) {
        this(i, s, s1, geomEditor, null);
    }

    public GeomEditCmd(int i, String s, String s1, GeomEditor geomEditor, String as[]) {
        this(i, s, s1, null, geomEditor, as);
    }

    public GeomEditCmd(int i, String s, String s1, String s2, GeomEditor geomEditor, String as[]) {
        super(isInteractive(i), i == 4, "Edit_Geometry_Object");
        type = i;
        tag = s;
        label = s1;
        oldLabel = s2;
        editor = geomEditor;
        extraInfo = as;
    }

    /**
     * The result becomes the superclass's first flag; only type 4 also sets the second flag, and
     * it is the one type with undo and redo.
     */
    private static boolean isInteractive(int i) {
        switch (i) {
        case 2:
        case 3:
        case 4:
            return true;
        }
        return false;
    }

    public CommandOutput evalOnServer() throws FlException {
        switch (type) {
        case 1:
            return splitObject(tag);

        case 2:
            return editCoords(tag, extraInfo);

        case 3:
            removeGeoms(extraInfo);
            break;

        case 4:
            return reconstructObject(tag, extraInfo);

        case 5:
            removeGeoms(primTags);
            primTags = null;
            break;

        default:
            // Unknown type codes fail on the server, while the client switch simply ignores them.
            throw new RuntimeException("Invalid command type");
        }
        return null;
    }

    public CommandOutput evalOnClient() throws FlException {
        switch (type) {
        case 1:
            // Output 0 holds the primitive tags and output 1 the indices from splitToPrim; each
            // view label is index + 1, so indices {0, 2} become labels "1" and "3".
            String as[] = (String[]) getCommandOutput().get(0);
            int ai[] = (int[]) getCommandOutput().get(1);
            String as1[] = new String[as.length];
            for (int i = 0; i < as.length; i++)
                as1[i] = Integer.toString(ai[i] + 1);

            createObjects(as, as1);
            // The primitives must be in the view before the editor starts.
            editor.startEdit();
            break;

        case 2:
            // The class name and formatted coordinates from editCoords are kept for toMatlab, and
            // the view entry is recreated under the same tag and label so it shows the moved
            // shape.
            objType = (String) getCommandOutput().get(0);
            extraInfo = (String[]) getCommandOutput().get(1);
            deleteObjects(new String[] { tag });
            createObjects(new String[] { tag }, new String[] { label });
            break;

        case 3:
            deleteObjects(extraInfo);
            break;

        case 4:
            newTag = (String) getCommandOutput().get(0);
            redoOnClient();
            // Captured after the redo step so the script gets the edit lines the editor recorded.
            extraInfo = editor.getDeletionLines();
            break;

        case 5:
            editor.endEdit();
            break;
        }
        // The editor is dropped after the first client evaluation; from then on getDrawLayer()
        // falls back to the draw layer.
        editor = null;
        return null;
    }

    public void undoOnClient() throws FlException {
        if (type == 4) {
            createObjects(new String[] { tag }, new String[] { oldLabel });
            deleteObjects(new String[] { newTag });
        }
    }

    public void redoOnClient() throws FlException {
        if (type == 4) {
            createObjects(new String[] { newTag }, new String[] { label });
            deleteObjects(new String[] { tag });
        }
    }

    public String getLogMessage() {
        if (type == 4)
            return (new StringBuffer())
                    .append("Updating_geometry_object_with_label_'X'#").append(
                            label).toString();
        else
            return super.getLogMessage();
    }

    public String toMatlab() {
        StringBuffer stringbuffer = new StringBuffer();
        switch (type) {
        case 2:
            stringbuffer.append(ggElement(tag)).append('=').append(objType)
                    .append('(');
            // Only point2 and beziercurve2 get arguments, matching the two object types that
            // editCoords accepts.
            if (objType.equals("point2"))
                stringbuffer.append(extraInfo[0]).append(',').append(
                        extraInfo[1]);
            else if (objType.equals("beziercurve2")) {
                stringbuffer.append(extraInfo[0]).append(',');
                stringbuffer.append(extraInfo[1]).append(',');
                stringbuffer.append(extraInfo[2]);
            }
            stringbuffer.append(");");
            break;

        case 3:
            // Example: "prim3" becomes "3", so removing prim2 and prim3 writes gg(<array of 2 and
            // 3>)={[]};.
            String as[] = new String[extraInfo.length];
            for (int i = 0; i < extraInfo.length; i++)
                as[i] = stripPrefix(extraInfo[i]);

            stringbuffer.append("gg(").append(CommandUtil.array(as)).append(
                    ")={[]};");
            break;

        case 4:
            stringbuffer.append("gg=geomedit(").append(tag).append(");\n");
            for (int j = 0; j < extraInfo.length; j++)
                stringbuffer.append(extraInfo[j]).append('\n');

            stringbuffer.append(newTag).append("=geomedit(").append(tag)
                    .append(",gg);");
            break;
        }
        return stringbuffer.toString();
    }

    private String ggElement(String s) {
        return (new StringBuffer()).append("gg{").append(stripPrefix(s))
                .append("}").toString();
    }

    /**
     * Assumes s starts with "prim", as every tag made by splitObject does; "prim12" gives "12".
     */
    private String stripPrefix(String s) {
        return s.substring("prim".length());
    }

    protected DrawLayer getDrawLayer() {
        // While editing, type 4 draws on the editor's parent layer, and every other type draws on
        // the editor itself, used as a DrawLayer.
        if (editor != null)
            return type == 4 ? editor.getParentLayer() : ((DrawLayer) (editor));
        else
            return super.getDrawLayer();
    }

    private CommandOutput splitObject(String s) throws FlException {
        // Primitives left from an earlier split are removed first, so the tags prim1 onward can be
        // reused.
        if (primTags != null) {
            removeGeoms(primTags);
            primTags = null;
        }
        // splitToPrim returns geometries in slot 0 and an int array in slot 1; the ints go to the
        // client unchanged.
        Object aobj[] = getGeom(s).splitToPrim();
        JGeom ajgeom[] = (JGeom[]) aobj[0];
        int ai[] = (int[]) aobj[1];
        primTags = new String[ajgeom.length];
        for (int i = 0; i < ajgeom.length; i++)
            primTags[i] = (new StringBuffer()).append("prim")
                    .append(i + 1).toString();

        setGeoms(primTags, ajgeom);
        CommandOutput commandoutput = new CommandOutput(2);
        commandoutput.set(0, primTags);
        commandoutput.set(1, ai);
        return commandoutput;
    }

    private CommandOutput editCoords(String s, String as[]) throws FlException {
        double ad[] = FlParser.parseDouble(as);
        JGeom jgeom = getGeom(s);
        CommandOutput commandoutput = new CommandOutput(2);
        JGeom jgeom1;
        switch (jgeom.getObjectType()) {
        // Object type 0: ad holds x and y, and the point is built as a 2-by-1 coordinate matrix in
        // the source's space dimension.
        case 0:
            jgeom1 = new JPoint(new double[][] { { ad[0] },
                    { ad[1] } }, jgeom.getSDim());
            jgeom1.init(jgeom1);
            commandoutput.set(1, (new String[] { FlStringUtil.valueOf(ad[0]),
                    FlStringUtil.valueOf(ad[1]) }));
            break;

        case 1:
            // Object type 1: values come in triples spread over three arrays, so six values give i
            // = 2, ad1 = {ad[0], ad[3]}, ad2 = {ad[1], ad[4]} and ad3 = {ad[2], ad[5]}; the
            // integer division drops one or two leftover values.
            int i = ad.length / 3;
            double ad1[] = new double[i];
            double ad2[] = new double[i];
            double ad3[] = new double[i];
            for (int j = 0; j < i; j++) {
                ad1[j] = ad[3 * j];
                ad2[j] = ad[3 * j + 1];
                ad3[j] = ad[3 * j + 2];
            }

            BezierCurve2 beziercurve2 = new BezierCurve2(ad1, ad2, ad3, jgeom
                    .getGeom());
            jgeom1 = new JGeom(beziercurve2);
            commandoutput.set(1, (new String[] { CommandUtil.array(ad1),
                    CommandUtil.array(ad2), CommandUtil.array(ad3) }));
            break;

        default:
            throw new RuntimeException("Invalid object type.");
        }
        // The edited geometry replaces the original under the same tag, so the client keeps that
        // tag.
        setGeom(s, jgeom1);
        commandoutput.set(0, jgeom1.getClassName());
        return commandoutput;
    }

    private CommandOutput reconstructObject(String s, String as[])
            throws FlException {
        // Rebuilds from the geometries under the given tags and adds the result as a new object,
        // whose tag the client reads as newTag.
        JGeom jgeom = getGeom(s).reconstruct(getGeoms(as));
        return new CommandOutput(addGeom(jgeom));
    }
}
