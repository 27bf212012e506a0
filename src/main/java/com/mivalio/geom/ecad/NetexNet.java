/*
 * Reads one net: the record's second field names it, and readStream adds children until code 7
 * ends the net: boundaries (8), references (10), vias (70), LEONOV blocks (67) and wires (71),
 * while other codes are skipped. getGeoms passes the net name with each child geometry.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public class NetexNet extends ECADObject implements GDSObject, NetexFormat {
    public NetexNet(String[] as, ECADObject parent) throws FlException {
        super(parent);
        // Field 0 is the record keyword, so a name needs at least two fields.
        if (as.length > 1)
            setName(as[1]);
        else
            throw new FlException("Geometry_file_is_corrupt");
    }

    public GDSRecord readStream() throws FlException {
        GDSRecord gdsrecord = ((GDSFile) getFile()).readRecord();
        String[] as = gdsrecord.toArray();
        switch (gdsrecord.getType()) {
            case 7:
                gdsrecord.setEnd(true);
                break;

            case 8:
                addChild(new NetexBoundary(as, this));
                break;

            case 10:
                addChild(new NetexSref(as, this));
                break;

            case 70:
                addChild(new NetexVia(as, this));
                break;

            case 67:
                // NetexLeonov ignores this record's fields; its content is in the records that
                // follow, up to code 68.
                addChild(new NetexLeonov(this));
                break;

            case 71:
                addChild(new NetexWire(as, this));
                break;
        }
        return gdsrecord;
    }

    public EquGeom[] getGeoms(int layer) throws FlException {
        EquGeom[] geoms = super.getGeoms(layer);
        for (int i = 0; i < geoms.length; i++)
            ECADUtil.initNetCoeff(geoms[i], name);
        return geoms;
    }

    public ECADObject getLib() {
        return ((GDSObject) getFile()).getLib();
    }

    public void readObject() throws FlException {
        // Reads records until one comes back flagged as end.
        do
            if (readStream().isEnd())
                break;
        while (true);
    }
}
