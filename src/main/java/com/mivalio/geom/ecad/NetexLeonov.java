/*
 * Reads a LEONOV block of a net and merges its shapes into one geometry. readObject pulls records
 * through readStream until code 68 marks the end, adding a NetexBoundary child for each code 8
 * record and skipping other records. getGeoms then takes the children's geometries for a layer and
 * combines them into one CSG geometry whose formula joins the names g1, g2, … with '-'.
 */
package com.mivalio.geom.ecad;

import com.mivalio.geom.Geom;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.util.ArrayList;

public class NetexLeonov extends ECADObject implements GDSObject, NetexFormat {
    public NetexLeonov(ECADObject parent) {
        super(parent);
        setName("LEONOV");
    }

    public GDSRecord readStream() throws FlException {
        GDSRecord gdsrecord = ((GDSFile) getFile()).readRecord();
        String[] as = gdsrecord.toArray();
        switch (gdsrecord.getType()) {
            case 8:
                addChild(new NetexBoundary(as, this));
                break;

            // 68 is ENDLEONOV; flagging the record as end stops the readObject loop.
            case 68:
                gdsrecord.setEnd(true);
                break;
        }
        return gdsrecord;
    }

    public EquGeom[] getGeoms(int layer) throws FlException {
        ArrayList commonTags = new ArrayList();
        EquGeom[] parentGeoms = super.getGeoms(layer);
        if (parentGeoms.length > 0) {
            Prop prop = getFile().getProp();
            Prop prop1 = Geom.getEmptyInProp();
            // The repair tolerance from the file's properties is passed on only when repair is set
            // to 1.
            if (prop.getInt("repair") == 1)
                prop1.init("repairtol", prop.getDouble("repairtol"));
            String[] nsGeom = new String[parentGeoms.length];
            // Example: three child geometries give ns = {g1, g2, g3} and sf = "g1-g2-g3".
            String sf = "g1";
            nsGeom[0] = "g1";
            for (int i = 1; i < parentGeoms.length; i++) {
                nsGeom[i] = "g" + (i + 1);
                sf += "-" + nsGeom[i];
            }

            prop1.setVectorString("ns", nsGeom);
            prop1.set("sf", sf);
            EquGeom csgEqu = EquGeom.csg(parentGeoms, 2, prop1, commonTags);
            ECADUtil.initCoeffs(csgEqu, layer);
            return (new EquGeom[]{csgEqu});
        } else {
            // With no child geometry on this layer, an empty array is returned and no CSG is
            // built.
            return (new EquGeom[0]);
        }
    }

    public ECADObject getLib() {
        return ((GDSObject) getFile()).getLib();
    }

    public void readObject() throws FlException {
        while (!readStream().isEnd()) ;
    }
}
