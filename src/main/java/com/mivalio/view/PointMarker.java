package com.mivalio.view;

import com.mivalio.gui.FlGraphics2D;

import java.awt.Point;

/**
 * A square marker drawn around a location that its owner moves between draws.
 */
public class PointMarker {

  private final Point location;

  public PointMarker(Point location) {
    this.location = location;
  }

  /**
   * Draws the square of side size centred on the location; filled draws its two diagonals too.
   */
  public void draw(FlGraphics2D g, int size, boolean filled) {
    int h = size / 2;
    int x0 = location.x - h, y0 = location.y - h, x1 = x0 + size, y1 = y0 + size;
    g.drawLine(x0, y0, x1, y0);
    g.drawLine(x1, y0, x1, y1);
    g.drawLine(x1, y1, x0, y1);
    g.drawLine(x0, y1, x0, y0);
    if (filled) {
      g.drawLine(x0, y0, x1, y1);
      g.drawLine(x0, y1, x1, y0);
    }
  }
}
