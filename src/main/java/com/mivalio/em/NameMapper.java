/*
 * Declares a serializable contract for building variable names from a variable and an element
 * name, optionally time-suffixed, and for listing variable and coefficient names per condition
 * type.
 */
package com.mivalio.em;

public abstract class NameMapper implements java.io.Serializable {

  public abstract String getPrefix();

  /**
   * Shortcut for makeName with useTime false.
   */
  public String getNameWith(String var, String element) {
    return makeName(var, element, false);
  }

  public abstract String makeName(String var, String elemName, boolean useTime);

  public abstract String[] getVarNames(String condType);

  public abstract String[] getCoeffNames(String condType);

}
