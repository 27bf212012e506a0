/*
 * PlotView3 keeps the drawing settings of one plot in the geometry view. The style tag, scale,
 * depth offset, transparency and kind are fixed when it is built; the element dimension,
 * resolution, plot type, shading, colors and visibility are set afterwards. toString adds all of
 * these to the base plot description, printing colors through PlotView2.str.
 */
package com.mivalio.view;

import java.awt.Color;

/**
 * A plot drawn in the geometry view, placed with the scene's scale and a depth offset.
 */
public class PlotView3 extends PlotView {

  private final String styleTag;
  private final PlotScale scale;
  private final float offset;
  private final boolean transparent;
  private final int kind;
  /**
   * This stays -1 until setEDim is called, so toString prints "edim -1" for a plot whose dimension
   * was never given.
   */
  private int eDim = -1;
  private int[][] resolution;
  private int plotType;
  private int shading;
  private boolean useColorTable;
  private ColorTable colorTable;
  /**
   * A new plot counts as shown until setShown(false) is called.
   */
  private boolean shown = true;
  private Color color, elementColor, outlineColor;

  public PlotView3(String name, String key, String styleTag, PlotMesh mesh, PlotScale scale,
                   float offset, boolean transparent, int kind) {
    super(name, key, mesh);
    this.styleTag = styleTag;
    this.scale = scale;
    this.offset = offset;
    this.transparent = transparent;
    this.kind = kind;
  }

  /**
   * The element dimension that the plot shows.
   */
  public void setEDim(int eDim) {
    this.eDim = eDim;
  }

  /**
   * The resolution rows ("dl") the plot was evaluated with.
   */
  public void setResolution(int[][] resolution) {
    this.resolution = resolution;
  }

  public void setPlotType(int plotType) {
    this.plotType = plotType;
  }

  public void setShading(int shading) {
    this.shading = shading;
  }

  public void setUseColorTable(boolean use) {
    useColorTable = use;
  }

  public void setColorTable(ColorTable ct) {
    colorTable = ct;
    // Passing a table turns color-table use on, and passing null turns it off. A later
    // setUseColorTable call can change this flag either way.
    useColorTable = ct != null;
  }

  public void setShown(boolean shown) {
    this.shown = shown;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public void setElementColor(Color color) {
    elementColor = color;
  }

  public void setOutlineColor(Color color) {
    outlineColor = color;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("; style '").append(styleTag).append("', kind ").append(kind);
    sb.append(", edim ").append(eDim).append(", type ").append(plotType);
    sb.append(", shading ").append(shading).append(", offset ").append(offset);
    // The scale object passed to the constructor is kept as is, so the offset printed here
    // includes any translate calls made after construction.
    sb.append(", placed at ").append(scale);
    if (resolution != null)
      sb.append(", resolution rows ").append(resolution.length);
    if (transparent)
      sb.append(", transparent");
    // Both checks are needed because setUseColorTable(true) can set the flag with no table. In
    // that case the table is left out.
    if (useColorTable && colorTable != null)
      sb.append(", color table ").append(colorTable);
    if (color != null)
      sb.append(", color ").append(PlotView2.str(color));
    if (elementColor != null)
      sb.append(", elements ").append(PlotView2.str(elementColor));
    if (outlineColor != null)
      sb.append(", outline ").append(PlotView2.str(outlineColor));
    sb.append(shown ? ", shown" : ", hidden");
    return sb.toString();
  }
}
