/*
 * Builds the library object from its header record and reads nets until the library ends. The
 * first field is the name; later fields starting with UNIT: or GRID: (in any case) change the
 * owning NetexFile's unit string and SI scale. readStream adds a NetexNet for each code 5 record
 * and stops at code 4.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;

public class NetexLib extends GDSLib implements NetexFormat {
    public NetexLib(String[] as, ECADObject parent) throws FlException {
        super(new int[12], parent);
        geomTags = new FlStringList();
        if (as.length > 0) {
            setName(as[0]);
            for (int i = 1; i < as.length; i++)
                if (as[i].toUpperCase().startsWith("UNIT:")) {
                    NetexFile erfile = (NetexFile) getFile();
                    erfile.unitStr =
                            as[i].substring(as[i].indexOf(":") + 1).toLowerCase();
                    erfile.uUnit = erfile.getUnitScale();
                    erfile.SIUnit *= erfile.uUnit;
                } else if (as[i].toUpperCase().startsWith("GRID:"))
                    try {
                        ((NetexFile) getFile()).SIUnit /= Double.parseDouble(
                                as[i].substring(as[i].indexOf(":") + 1));
                    } catch (NumberFormatException _ex) {
                        // A GRID value that is not a number aborts reading.
                        throw new FlException("Geometry_file_is_corrupt");
                    }
        } else {
            // A header with no fields, not even a name, is rejected.
            throw new FlException("Geometry_file_is_corrupt");
        }
    }

    public GDSRecord readStream() throws FlException {
        GDSRecord gdsrecord = ((GDSFile) getFile()).readRecord();
        String[] as = gdsrecord.toArray();
        switch (gdsrecord.getType()) {
            case 4:
                gdsrecord.setEnd(true);
                break;

            case 5:
                addChild(new NetexNet(as, this));
                break;
        }
        return gdsrecord;
    }
}
