/*
 * Turns one text line of a Netex file into a record. setType maps the upper-cased first field to
 * its index in the table of Netex type names, or -1 if absent, and setDouble stores every field as
 * a number.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlStringUtil;

public class NetexRecord extends GDSRecord {
    public static final String[] netexTypes = NetexFile.initNetexTypes();

    public NetexRecord() {
        super(-1);
    }

    /**
     * All or nothing: one non-numeric field, such as a keyword in field 0, throws, so
     * setDouble(ad) is skipped and nothing is stored.
     */
    public void setDouble() {
        try {
            String as[] = toArray();
            double ad[] = new double[as.length];
            for (int i = 0; i < ad.length; i++)
                ad[i] = Double.parseDouble(as[i]);

            setDouble(ad);
        } catch (final Exception _ex) {
        }
    }

    public void setType() {
        String as[] = toArray();
        // An empty line leaves type unchanged.
        if (as.length > 0) {
            int ai[] = FlStringUtil.find(netexTypes, as[0].toUpperCase());
            // The type code is the name's position in netexTypes; that position is how codes such
            // as 70 for VIA are matched.
            type = ai.length != 0 ? ai[0] : -1;
        }
    }
}
