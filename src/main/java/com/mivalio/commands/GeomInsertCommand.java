/*
 * Merges drawing objects and an optional general geometry from loaded model data into the current
 * model, then updates the client view and the domain associations. The server step reads the
 * geometry and the draw objects named by dataTags, registers each draw object under a new tag, and
 * merges them with the parts of the model's existing geometry. It returns a six-slot reply: new
 * tags, old and new index maps, two presence flags and draw types. evalOnClient then reads those
 * slots by the same indices, so the slot layout must match on both sides.
 */
package com.mivalio.commands;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFem;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.GeomMode;
import com.mivalio.gui.Gui;
import com.mivalio.gui.bp;
import com.mivalio.server.BinaryModelData;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.DrawLayer;
import com.mivalio.view.aa;
import com.mivalio.view.u;

import java.io.File;

/**
 * Insert a Geom object into the Data model
 */

public class GeomInsertCommand extends GeomCommand {

    private String[] dataTags;
    private String dataGeomTag;

    private String[] tags;
    private String[] oldTags;
    private transient XFem xfem;
    private int femNum;
    private transient File file;
    private String femTag;
    private boolean isOldGeom, isNewGeom;

    private int[] drawTypes;

    /**
     * The draw tags come from the femNum-th entry of xfem, the old part tags from the given fem,
     * and the target geometry tag from the GUI model manager, all fixed when the command is built.
     */
    public GeomInsertCommand(XFem xfem, String dataGeomTag, Fem fem,
                             int femNum, File file) {
        super(true, false, null);
        
        dataTags = xfem.getFem()[femNum].getDrawInfo().getTags();

        this.dataGeomTag = dataGeomTag;
        this.xfem = xfem;
        this.oldTags = fem.getDrawInfo().getTags();
        this.femNum = femNum;
        this.file = file;
        this.femTag = Gui.getModelManager().b().getFemTag();
    }

    public CommandOutput evalOnServer() throws FlException {
        // General geom
        Geom g = (Geom)BinaryModelData.mphGet(dataGeomTag, "geom");

        // Get all draw objects
        Geom[] draw = new Geom[dataTags.length];
        for (int i = 0; i < dataTags.length; i++)
            draw[i] = (Geom)BinaryModelData.get(dataTags[i], "draw");
        // This clear runs only after the general geometry and every draw object have been read
        // from BinaryModelData, so the rest of the method uses only the local draw array.
        BinaryModelData.clear();
        this.tags = new String[draw.length];
        drawTypes = new int[draw.length];
        for (int i = 0; i < draw.length; i++) {
            this.tags[i] = addGeom(new JGeom(draw[i]));
            drawTypes[i] = draw[i].getType();
        }

        // GeomGroup
        JGeom newGeom = null;
        Geom g0 = null;
        JGeom jg = getGeom(femTag);
        if (jg != null)
            g0 = jg.getGeom();

        // Get the oldGeom parts
        Geom[] pOldGeom = new Geom[this.oldTags.length];
        for (int i = 0; i < this.oldTags.length; i++) {
            pOldGeom[i] = getGeom(this.oldTags[i]).getGeom();
        }
        // Create a general geom whith all parts
        if (g0 != null || g != null) {
            // Both base geometries go in even if one is null, paired with their part lists: the
            // old parts listed by oldTags and the newly added draw objects.
            newGeom = JGeom.merge(new Geom[]{g0, g},
                                  new Geom[][]{pOldGeom, draw});
            setGeom(femTag, newGeom);
        }

        // XLATE
        CommandOutput rep = new CommandOutput(6);
        rep.set(0, tags);
        JGeom newJ = null;
        if (g != null)
            newJ = new JGeom(g);

        // Without an earlier geometry, each entry is -1, with one row per dimension sized from the
        // merged geometry's domain counts; for example, domain counts {4,4,1} give rows of 4, 4
        // and 1 entries.
        int[][] oldS2N = null; // Old specific to new general
        if (jg != null)
            oldS2N = jg.getAssocInvertInd(newGeom.getGeom());
        else if (newGeom != null) {
            int[] ndom = newGeom.getNDom();
            oldS2N = new int[ndom.length][];
            for (int i = 0; i < ndom.length; i++) {
                oldS2N[i] = new int[ndom[i]];
                for (int j = 0; j < ndom[i]; j++)
                    oldS2N[i][j] = -1;
            }
        }


        int[][] newS2N = null; // (new- specific to general)
        if (newJ != null)
            newS2N = newJ.getAssocInvertInd(newGeom.getGeom());
        else if (newGeom != null) {
            int[] ndom = newGeom.getNDom();
            newS2N = new int[ndom.length][];
            for (int i = 0; i < ndom.length; i++) {
                newS2N[i] = new int[ndom[i]];
                for (int j = 0; j < ndom[i]; j++)
                    newS2N[i][j] = -1;
            }
        }

        // Slots 3 and 4 tell the client whether an existing geometry was found and whether a
        // general geometry was loaded; the client builds GeomInfo only when one of them is true.
        rep.set(1, oldS2N);
        rep.set(2, newS2N);
        rep.set(3, Boolean.valueOf(jg != null));
        rep.set(4, Boolean.valueOf(newJ != null));
        rep.set(5, drawTypes);
        return rep;
    }

    public CommandOutput evalOnClient() throws FlException {
        CommandOutput rep = getCommandOutput();
        Fem fem = xfem.getFem()[femNum];

        // INSERT

        this.tags = (String[])rep.get(0);
        isOldGeom = rep.getBoolean(3);
        isNewGeom = rep.getBoolean(4);
        drawTypes = (int[])rep.get(5);

        // Labels and tags
        aa dm = getViewSet();
        DrawLayer hv = getDrawLayer();

        int sdim = fem.getNSDims();
        u[] objs = new u[this.tags.length];
        // Each label comes from typeCode of the space dimension and the object's draw type, so
        // labels follow the kind of object; a second loop then selects all of the new objects.
        for (int i = 0; i < this.tags.length; i++) {
            String label = dm.getUniqueLabel(typeCode(sdim, drawTypes[i]));
            objs[i] = new u(dm, hv, this.tags[i], label);
            dm.add(objs[i]);
        }
        for (int i = 0; i < objs.length; i++)
            objs[i].setSelected(true);

        // ASSOC
        bp mod = Gui.getModelManager().b();      
        // This is the indirection for the updated newGeom, 
        // after geom: feature and insert
        
        int[][] oldG2S = (int[][])rep.get(1);
        
        // GEOM INFO
        GeomInfo geomInfo = null;
        if (isOldGeom || isNewGeom) {
            geomInfo = GeomMode.makeGeomInfo(mod, true, oldG2S);
            GeomMode.assocUpdate(geomInfo, mod);
        }
        int[][] newG2S = (int[][])rep.get(2);
        if (geomInfo != null) {
            // Rows 0 through sdim of the new index map are set one per dimension, so the server
            // map must have at least sdim + 1 rows.
            for (int i = 0; i < sdim + 1; i++)
                geomInfo.setAssocInd(newG2S[i], i);
            fem.setGeomInfo(geomInfo);
        }

        // EQUATIONS AND MATLAB
        fem.updateEqu(false);
        Fem f = fem.multiphysics(true);
        this.xfem.setFem(f);
        // The draw.assembly flag is set only when at least one draw object was inserted or a
        // general geometry was loaded.
        if (this.tags.length > 0 || isNewGeom)
            mod.i().putBoolean("draw.assembly", true);

        xfem = null;
        return rep;
    }

    public String toMatlab() {
        String fem = getFemName();
        String str = "";
        if (tags.length > 0 || isNewGeom) {
            str += "\n% Geometry\n";
            // Single quotes in the path are doubled so that it stays a valid MATLAB string;
            // geomnum is femNum + 1 because MATLAB counts from one, so femNum 0 gives geomnum 1.
            str += "[garr geom]=loadgeom('" + file.getPath().replace("'", "''") + "','geomnum'," +
                (femNum + 1) + ");\n";
        }

        if (tags.length > 0)
            str += CommandUtil.array(tags) + "=deal(garr{:});\n";

        // If both geometries exist, their parts are grouped with imprint off; if only the loaded
        // one exists, it replaces the model geometry.
        if (isOldGeom && isNewGeom) {
            str += "parts=getparts(" + fem + ".geom);\n";
            str += "pload=getparts(geom);\n";
            str += fem + ".geom=geomgroup({parts{:},pload{:}},'imprint','off','paircand','none');";
        } else if (isNewGeom) {
            str += fem + ".geom=geom;";
        }

        return str;
    }

    public boolean isFemFemLevel() {
        return true;
    }
}
