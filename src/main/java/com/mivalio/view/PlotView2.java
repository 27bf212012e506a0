package com.mivalio.view;

import com.mivalio.post.PostLineSettings;

import java.awt.Color;

/**
 * A graph: lines of a plot mesh whose points are (x, y) pairs.
 */
public class PlotView2 extends PlotView {

  private Color lineColor;

  public PlotView2(String name, String key, PlotMesh mesh, PostLineSettings settings) {
    super(name, key, mesh);
    if (settings != null)
      lineColor = settings.getColor();
  }

  public void setLineColor(Color color) {
    lineColor = color;
  }

  public String toString() {
    return super.toString() + (lineColor == null ? "" : ", line " + str(lineColor));
  }

  static String str(Color c) {
    return c.getRed() + "," + c.getGreen() + "," + c.getBlue();
  }
}
