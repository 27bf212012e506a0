/*
 * Shared constants for the Netex reader classes: record-type codes, fixed keyword strings and
 * integer indexes, added on top of those inherited from the GDS format.
 */
package com.mivalio.geom.ecad;

public interface NetexFormat extends GDSFormat {
    /**
     * Codes 65 to 76 extend the record-type numbering; the readers switch on 66, 67, 68, 70 and 71
     * to end a layer table, open or close a LEONOV block, and build vias and wires.
     */
    int BGNLAYERS = 65;
    int ENDLAYERS = 66;
    int BGNLEONOV = 67;
    int ENDLEONOV = 68;
    int VIA = 70;
    int WIRE = 71;
    int BGNWIREMODEL = 72;
    int ENDWIREMODEL = 73;
    int DIE = 74;
    int LASTNETEXTYPE = 76;
    String WIREBOND = "WIREBOND";
    String WIREBOND_DESCR = "Wirebond";
    String EDGE = "edge";
    String BLOCK = "block";
    String CYLINDER = "cylinder";
    String JEDEC3 = "JEDEC3";
    String JEDEC4 = "JEDEC4";
    int WIRENAME = 0;
    int WIRELAYER = 1;
    int WIREDIAMETER = 2;
    int WIREMODEL = 3;
    int WIREH1 = 4;
    int WIREL1 = 5;
    int WIREH2 = 6;
    int WIREL2 = 7;
}
