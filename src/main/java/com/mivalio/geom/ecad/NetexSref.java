/*
 * A reference to another named cell of the library, placed with a magnification, a rotation angle
 * and an offset. The constructor reads the upper-cased name from field 1, an optional uniform
 * magnification from field 3, the angle from field 4, and x, y from fields 5 and 6 (0, 0 when they
 * are absent). getGeoms finds the library child equal to the name and transforms its geometries
 * for the layer: scale, optional mirror, rotate, then move.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

import java.util.ArrayList;

public class NetexSref extends GDSSref {
    public NetexSref(String[] as, ECADObject parent) throws FlException {
        super(parent);
        if (as.length > 1) {
            sname = as[1].toUpperCase();
            setName(sname);
            try {
                if (as.length > 3) {
                    double d = Double.parseDouble(as[3]);
                    // mag is replaced only when field 3 exists; otherwise it keeps what GDSSref
                    // set.
                    mag = new double[sdim];
                    for (int j = 0; j < sdim; j++)
                        mag[j] = d;

                }
                if (as.length > 4)
                    angle = Double.parseDouble(as[4]);
                // Both coordinates are needed; with only field 5 present, the origin is used.
                if (as.length > 6) {
                    x = (new double[]{Double.parseDouble(as[5])});
                    y = (new double[]{Double.parseDouble(as[6])});
                } else {
                    x = (new double[]{0.0D});
                    y = (new double[]{0.0D});
                }
            } catch (Exception _ex) {
                // Any field that is not a number makes the whole reference invalid.
                throw new FlException("Geometry_file_is_corrupt");
            }
        } else {
            throw new FlException("Geometry_file_is_corrupt");
        }
    }

    public GDSRecord readStream() throws FlException {
        GDSRecord gdsrecord = ((GDSFile) getFile()).readRecord();
        switch (gdsrecord.getType()) {
            // Code 17 closes the reference; the records before it are read and dropped.
            case 17:
                gdsrecord.setEnd(true);
                break;
        }
        return gdsrecord;
    }

    public EquGeom[] getGeoms(int layer) throws FlException {
        ArrayList arraylist = getLib().children;
        // These are 2D and 3D forms of the offset and scale; in 3D, z gets offset 0 and factor 1,
        // so it is left unchanged.
        double ad[] = {x[0], y[0]};
        double ad1[] = {x[0], y[0], 0.0D};
        double ad2[] = {mag[0], mag[1], 1.0D};
        EquGeom aequgeom[] = new EquGeom[0];
        for (int i = 0; i < arraylist.size(); i++)
            if (arraylist.get(i).equals(sname)) {
                aequgeom = ((ECADObject) arraylist.get(i)).getGeoms(layer);
                for (int j = 0; j < aequgeom.length; j++) {
                    // o2D is true when the geometry has more than two dimensions, and it selects
                    // the 3D origin, axes and factors.
                    final boolean o2D = aequgeom[j].getGeom().getSDim() > 2;
                    aequgeom[j] = aequgeom[j].scale(o2D ? ad2 : mag,
                					     o2D ? ECADFormat.ORIGIN_3D : ECADFormat.ORIGIN_2D);
                    // Bit 0x80 of the first strans word adds a mirror through the origin along EY,
                    // done after scaling and before rotation.
                    if ((strans[0] & 0x80) != 0)
                        aequgeom[j] = aequgeom[j].mirror(o2D ? ECADFormat.ORIGIN_3D : ECADFormat.ORIGIN_2D,
                						  o2D ? ECADFormat.EY_3D : ECADFormat.EY_2D);
                    // Rotation is about EZ in 3D, with a null axis in 2D, around the origin; then
                    // the placement offset is added.
                    aequgeom[j] = aequgeom[j].rotate(angle, o2D ? ECADFormat.EZ : null,
                							  o2D ? ECADFormat.ORIGIN_3D
                								  : ECADFormat.ORIGIN_2D).move(o2D ? ad1 : ad);
                }

                break;
            }

        // The array is empty when no library child matches the name.
        return aequgeom;
    }
}
