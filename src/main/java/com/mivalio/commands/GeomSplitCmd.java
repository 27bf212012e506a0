/*
 * Splits each input geometry into parts, adding the parts as new geometries on the server and
 * replacing the input object with its parts in the client view. outTags[i] holds the tags of the
 * parts of inTags[i]. The server keeps the inputs, so redoOnServer can split them again into the
 * same tags. On the client, the inputs' labels are recorded during the first evaluation so undo
 * can recreate them.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.view.u;

public class GeomSplitCmd extends GeomCommand {

    private String[] inTags;
    /**
     * Jagged: row i has one entry per part of inTags[i], so row lengths differ by input.
     */
    private String[][] outTags;

    private transient String[] clientTags;


    public GeomSplitCmd(String[] inTags)
    {
        super(true, true, "Split_Object");
        this.inTags = inTags;
    }


    public CommandOutput evalOnServer() throws FlException {
        this.outTags = new String[this.inTags.length][];
        for (int i = 0; i < this.outTags.length; i++) {
            // addGeoms returns the tags in the order in which split returned the parts.
            this.outTags[i] = addGeoms(splitTag(this.inTags[i]));
        }
        return new CommandOutput(this.outTags);
    }

    public CommandOutput evalOnClient() throws FlException {
        this.outTags = (String[][]) getCommandOutput().get(0);
        // Labels are taken before redoOnClient deletes the inputs, because undoOnClient needs
        // them.
        this.clientTags = getViewSet().getLabels(this.inTags);
        redoOnClient();
        return null;
    }

    public void undoOnServer() throws FlException {
        for (int i = 0; i < this.outTags.length; i++) {
            removeGeoms(this.outTags[i]);
        }
    }

    public void undoOnClient() throws FlException {
        // The inputs come back first, then all parts are removed.
        createObjects(this.inTags, this.clientTags);
        for (int i = 0; i < this.outTags.length; i++) {
            deleteObjects(this.outTags[i]);
        }
    }

    public void redoOnServer() throws FlException {
        for (int i = 0; i < this.outTags.length; i++) {
            setGeoms(this.outTags[i], splitTag(this.inTags[i]));
        }
    }

    public void redoOnClient() throws FlException {
        // The objects are looked up before deleteObjects(inTags) below because namesFor needs
        // them. objs[i] must align with inTags[i].
        u[] objs = getViewSet().a(this.inTags);
        FlStringList outList = new FlStringList();
        FlStringList nameList = new FlStringList();
        for (int i = 0; i < this.outTags.length; i++) {
            outList.addAll(this.outTags[i]);
            // Each input contributes as many labels as it has parts, which keeps the names aligned
            // with outList.
            nameList.addAll(namesFor(objs[i], this.outTags[i].length));
        }
        // Repeated base labels from namesFor are made distinct here.
        String[] names = getViewSet().getUniqueLabels(nameList.toArray());
        createObjects(outList.toArray(), names);
        deleteObjects(this.inTags);
    }

    public String toMatlab() {
        StringBuffer command = new StringBuffer();
        for (int i = 0; i < this.inTags.length; i++) {
            if (i > 0)
                command.append('\n');
            // Writes two lines per input: split into garr, then deal the parts to the array of
            // tags in outTags[i].
            command.append("garr=split(").append(this.inTags[i]).append(");")
                .append('\n').append(CommandUtil.array(this.outTags[i]))
                .append("=deal(garr{:});");
        }
        return command.toString();
    }

    private JGeom[] splitTag(String tag) throws FlException {
        JGeom par = getGeom(tag);
        return par.split();
    }

    /**
     * Returns one base label repeated n times, e.g. three parts give three copies of it.
     */
    private String[] namesFor(u obj, int n) {
        String[] names = new String[n];
        String base = typeCode(obj.g().getSDim(), obj.h());

        for (int i = 0; i < names.length; i++) {
            names[i] = base;
        }
        return names;
    }

}
