package com.mivalio.post;

import java.io.Serializable;

/**
 * Data imported from a MATLAB variable for graphs: times, one row per time with a value per
 * component, the component names and the variable's name.
 */
public class ImportedData implements Serializable {

  private final double[] tlist;
  private final double[][] data;
  private final String[] comps;
  private final String name;

  public ImportedData(double[] tlist, double[][] data, String[] comps, String name) {
    this.tlist = tlist;
    this.data = data;
    this.comps = comps;
    this.name = name;
  }

  /** The name of the data set. */
  public String getName() {
    return name;
  }

  public String toString() {
    return name + ": " + comps.length + " components at " + tlist.length + " times ("
        + data.length + " rows)";
  }
}
