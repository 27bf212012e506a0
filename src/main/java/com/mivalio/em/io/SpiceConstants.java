/*
 * Holds SPICE netlist lookup tables: element letters with their units, control keywords, model,
 * source and polynomial type names, comment and delimiter tokens, and scale suffixes with their
 * factors. As interface fields they are implicitly public, static and final, and any implementing
 * class can use them unqualified.
 */
package com.mivalio.em.io;

public interface SpiceConstants {
  /**
   * Has twenty entries, the last an empty string.
   */
  static final String[] elementLetters = {
    "R", "C", "L",
    "V", "I", "E", "G", "F", "H", "W",
    "D", "Q", "Z", "J", "M", "X", "B", "S", "K",
    ""
  };

  static final String[] units = {
    "ohm", "F", "H",
    "V", "A", null, null, null, null, null,
    null, null, null, null, null, null, null, null, null,
    null
  };

  /**
   * Dot commands without the leading period.
   */
  static final String[] controlKeywords = {
    "TEMP", "FREQ", "MODEL",
    "SUBCKT", "ENDS", "END",
    "LIB", "INC", "INCLUDE",
    "ALIASES", "ENDALIASES"
  };

  static final String[] modelTypes = {
    "D", "NPN", "PNP", "LPNP",
    "NMOS", "PMOS", "RES", "IND",
    "CAP", "VSWITCH", "TRN", "ISWITCH",
    "NIGBT", "GASFET", "NJF", "PJF", "CORE"
  };

  static final String[] sourceTypes = {
    "AC", "DC", "SIN", "PULSE"
  };

  /**
   * Holds the same two entries as polynomialKinds.
   */
  static final String[] controlledSourceTypes = {
    "GAIN", "POLY"
  };

  static final String[] polynomialKinds = {
    "GAIN", "POLY"
  };

  static final String[] commentMarkers = {
    "*", ";"
  };

  static final String[] delimiters = {
    " ", "\t"
  };

  /**
   * Row 0 holds the lowercase spellings and row 1 the uppercase ones, at matching positions.
   */
  static final String[][] scaleSuffixes = new String[][] {
    // Lowercase
    new String[]{ "meg", "g", "t" },
    // Uppercase
    new String[]{ "M", "G", "T" }
  };

  // Name, suffixes, factor and a flag for each scale prefix.
  static final Object[][] scaleFactors = new Object[][] {
    new Object[] {"yotta",new String[]{"Y"},new Double(1e24), new Boolean(false)},
    new Object[] {"zetta",new String[]{"Z"},new Double(1e21), new Boolean(false)},
    new Object[] {"exa",new String[]{"E"},new Double(1e18), new Boolean(false)},
    new Object[] {"peta",new String[]{"P"},new Double(1e15), new Boolean(false)},
    new Object[] {"tera",new String[]{"T"},new Double(1e12), new Boolean(false)},
    new Object[] {"giga",new String[]{"G"},new Double(1e9), new Boolean(true)},
    new Object[] {"mega",new String[]{"M"},new Double(1e6), new Boolean(true)},
    new Object[] {"kilo",new String[]{"k"},new Double(1e3), new Boolean(true)},
    new Object[] {"hekto",new String[]{"h"},new Double(1e2), new Boolean(true)},
    new Object[] {"deca",new String[]{"dk","de"},new Double(1e1), new Boolean(true)},
    new Object[] {"deci",new String[]{"d"},new Double(1e-1), new Boolean(true)},
    new Object[] {"centi",new String[]{"c"},new Double(1e-2), new Boolean(true)},
    new Object[] {"milli",new String[]{"m"},new Double(1e-3), new Boolean(true)},
    new Object[] {"micro",new String[]{"u"},new Double(1e-6), new Boolean(true)},
    new Object[] {"nano",new String[]{"n"},new Double(1e-9), new Boolean(true)},
    new Object[] {"pico",new String[]{"p"},new Double(1e-12), new Boolean(false)},
    new Object[] {"femto",new String[]{"f"},new Double(1e-15), new Boolean(false)},
    new Object[] {"atto",new String[]{"a"},new Double(1e-18), new Boolean(false)},
    new Object[] {"zepto",new String[]{"z"},new Double(1e-21), new Boolean(false)},
    new Object[] {"yocto",new String[]{"y"},new Double(1e-24), new Boolean(false)},
  };
}
