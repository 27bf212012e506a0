package com.mivalio.view;

import java.io.Serializable;

/**
 * A named color table: rgb rows (red, green, blue in 0..1) spread over a data range.
 */
public class ColorTable implements Serializable {

  private final String name;
  private float[][] rgb;
  private final double[] range;

  public ColorTable(String name, float[][] rgb, double[] range) {
    this.name = name;
    this.rgb = rgb;
    this.range = range;
  }

  /**
   * Reverses the order of the colors, so the last color maps to the range minimum.
   */
  public void reverse() {
    float[][] r = new float[rgb.length][];
    for (int i = 0; i < rgb.length; i++)
      r[i] = rgb[rgb.length - 1 - i];
    rgb = r;
  }

  public String toString() {
    return name + " (" + rgb.length + " colors, " + range[0] + " to " + range[1] + ")";
  }
}
