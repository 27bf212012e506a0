package com.mivalio.view;

/**
 * A plot shown in a scene: a plot mesh under a name and a key. A plot added under the key of a
 * shown plot replaces it.
 */
public class PlotView {

  private static final String CROSS_DOMAIN_KEY = "crossdomain";

  private final String name;
  private final String key;
  private final PlotMesh mesh;
  private boolean axisLabels;

  public PlotView(String name, String key, PlotMesh mesh) {
    this.name = name;
    this.key = key;
    this.mesh = mesh;
  }

  /**
   * The key prefix of cross-section, domain and global plots.
   */
  public static String getCrossDomainKey() {
    return CROSS_DOMAIN_KEY;
  }

  /**
   * Whether the plot shows axis labels.
   */
  public void setAxisLabels(boolean on) {
    axisLabels = on;
  }

  String key() {
    return key;
  }

  public String toString() {
    return name + " '" + key + "'" + (axisLabels ? " (axis labels)" : "") + ": " + mesh;
  }
}
