/*
 * Holds two ODB++(X) name tables, XML element names and feature symbol names. Each table is paired
 * with int constants equal to the position of the matching name, so code can find a name's index
 * and then switch on the constant. It also keeps a four-entry index permutation and three column
 * indices.
 */
package com.mivalio.geom.ecad;

public interface ODBppXFormat extends ECADFormat {
    /**
     * Position i here must equal the constant named for that element below, e.g. "CAD_STEP" sits
     * at 7 and CAD_STEP is 7, so a new element has to go in at the same position in both places.
     */
    String[] ODX_ELEMENTS = {
        "ODX", "ODX_CAD", "CAD_DATA", "CAD_DATA_HEADER", // ODB++(X) elements
        "CAD_LAYER_LIST", "CAD_LAYER", "CAD_STEP_LIST", "CAD_STEP", "CAD_DATUM", "CAD_PROFILE",
        "CAD_PACKAGE_LIST", "CAD_PACKAGE", "CAD_PRP_LIST", "CAD_PIN_LIST", "CAD_PIN", "LOCATION",
        "CAD_LYR_F_LIST", "CAD_LYR_F", "CAD_SET", "CAD_P", "CAD_L", "CAD_A", "CAD_S", "POLYGON",
        "OB", "OE", "OS", "ATT", "ATT_LIST", "CAD_LAYER_ATT", "CAD_COMPONENT_LIST", "CAD_COMPONENT",
        "CAD_SYMBOL_LIST", "CAD_SYMBOL", "CAD_STACKUP", "CAD_STACKUP_GROUP", "CAD_STACKUP_LAYER",
        "OC", "ISLAND", "HOLE", "CAD_SYM_F", "CAD_LAYER_ATT_LIST", "ATT_LIST"
    };
    
    int ODX = 0;
    int ODX_CAD = 1;
    int CAD_DATA = 2;
    int CAD_DATA_HEADER = 3;
    int CAD_LAYER_LIST = 4;
    int CAD_LAYER = 5;
    int CAD_STEP_LIST = 6;
    int CAD_STEP = 7;
    int CAD_DATUM = 8;
    int CAD_PROFILE = 9;
    int CAD_PACKAGE_LIST = 10;
    int CAD_PACKAGE = 11;
    int CAD_PRP_LIST = 12;
    int CAD_PIN_LIST = 13;
    int CAD_PIN = 14;
    int LOCATION = 15;
    int CAD_LYR_F_LIST = 16;
    int CAD_LYR_F = 17;
    int CAD_SET = 18;
    int CAD_P = 19;
    int CAD_L = 20;
    int CAD_A = 21;
    int CAD_S = 22;
    int POLYGON = 23;
    int OB = 24;
    int OE = 25;
    int OS = 26;
    int ATT = 27;
    int ATT_LIST = 28;
    int CAD_LAYER_ATT =  29;
    int CAD_COMPONENT_LIST = 30;
    int CAD_COMPONENT = 31;
    int CAD_SYMBOL_LIST = 32;
    int CAD_SYMBOL = 33;
    int CAD_STACKUP = 34;
    int CAD_STACKUP_GROUP = 35;
    int CAD_STACKUP_LAYER = 36;
    int OC = 37;
    int ISLAND = 38;
    int HOLE = 39;
    int CAD_SYM_F = 40;
    int CAD_LAYER_ATT_LIST = 41;
    
    /**
     * Same pairing as the element table: "RECT" at 2 matches RECTANGLE, and "DONUT_RC" at 9
     * matches RECTANGLE_DONUT.
     */
    String[] ODX_SYMBOLS = {
        "R",         "S",          "RECT",        "OVAL",           "DI",
        "OCT",       "DONUT_R",    "DONUT_S",     "DONUT_SR",       "DONUT_RC",
        "DONUT_O",   "HEX_L",      "HEX_S",       "BFR",            "BFS",
        "TRI",       "OVAL_H",     "THR",         "THS",            "S_THS",
        "S_THO",     "SR_THS",     "RC_THS",      "RC_THO",         "O_THS",
        "EL",        "MOIRE",      "HOLE",        "NULL"
    };
    
    int ROUND = 0;
    int SQUARE = 1;
    int RECTANGLE = 2;
    int OVAL = 3;
    int DIAMOND = 4;
    int OCTAGON = 5;
    int ROUND_DONUT = 6;
    int SQUARE_DONUT = 7;
    int SQUARE_ROUND_DONUT = 8;
    int RECTANGLE_DONUT = 9;
    int OVAL_DONUT = 10;
    int HORIZONTAL_HEXAGON = 11;
    int VERTICAL_HEXAGON = 12;
    int BUTTERFLY = 13;
    int SQUARE_BUTTERFLY = 14;
    int TRIANGLE = 15;
    int HALF_OVAL = 16;
    int ROUND_THERMAL_ROUNDED = 17;
    int ROUND_THERMAL_SQUARED = 18;
    int SQUARE_THERMAL = 19;
    int SQUARE_THERMAL_OPEN = 20;
    int SQUARE_ROUND_THERMAL = 21;
    int RECTANGULAR_THERMAL = 22;
    int RECTANGULAR_THERMAL_OPEN = 23;
    int OVAL_THERMAL = 24;
    int ELLIPSE = 25;
    int MOIRE = 26;
    /**
     * Named HOLE_SYM because this interface already has a HOLE field (39) for the element table,
     * and one interface cannot declare two fields with the same name.
     */
    int HOLE_SYM = 27;
    int NULL = 28;
    
    /**
     * Holds each of 0 to 3 exactly once, so reordering a four-entry array through it loses no
     * entry.
     */
    int[] CORNERS2POINTS = {3, 1, 0, 2};
    
    int SIDECOL =  6;
    int POLARITYCOL = 7;
    int SPANCOL = 8;
}
