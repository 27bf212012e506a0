package com.mivalio.post;

import java.awt.Color;
import java.io.Serializable;

/**
 * Settings of graph lines: color and logarithmic axes {x, y}.
 */
public class PostLineSettings implements Serializable {

  private final Color color;
  private final boolean[] logAxes;

  public PostLineSettings(Color color, boolean[] logAxes) {
    this.color = color;
    this.logAxes = logAxes;
  }

  public Color getColor() {
    return color;
  }

  public boolean[] getLogAxes() {
    return logAxes;
  }
}
