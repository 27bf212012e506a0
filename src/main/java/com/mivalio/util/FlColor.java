package com.mivalio.util;

import java.awt.Color;

/** The colours the program draws with by default. */
public class FlColor {
    /** Lines and points when nothing else is chosen (e.g. element edges). */
    public static final Color DEFAULT_COLOR = Color.BLACK;
    /** The wireframe of the domains in mesh plots. */
    public static final Color WIREFRAME_COLOR = new Color(0, 0, 128);
    /** The faces of elements in mesh plots. */
    public static final Color ELEMENT_COLOR = new Color(170, 200, 230);
    /** Control polygons of curves and their markers. */
    public static final Color CONTROL_COLOR = new Color(200, 0, 0);
}
