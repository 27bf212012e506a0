package com.mivalio.post;

import java.io.Serializable;

/**
 * What an animation keeps fixed over its frames, so that every frame uses the same ranges and
 * scales: the flags say which quantities are fixed (and so computed before the movie), the
 * values hold them.
 */
public class PostFixedMovieParam implements Serializable {

  private boolean colorRange = true;
  private boolean heightRange = true;
  private boolean autoLevels = true;
  private boolean deform = false;
  private boolean arrowScale = true;
  private boolean particleRadius = true;
  private boolean fixedRadius = false;
  private final int nLevels;

  private double[] range;
  private double[] levels;
  private double[] heights;
  private double arrow = 1;
  private double radius;
  private double deformScale = 1;

  /**
   * nLevels is the number of automatic isosurface levels.
   */
  public PostFixedMovieParam(int nLevels) {
    this.nLevels = nLevels;
  }

  /** Whether the color range is fixed. */
  public boolean isColorRangeFixed() {
    return colorRange;
  }

  /** Whether the height range is fixed. */
  public boolean isHeightRangeFixed() {
    return heightRange;
  }

  /** Whether the isosurface levels are computed from the expression range. */
  public boolean isAutoLevels() {
    return autoLevels;
  }

  /** Whether the deformation scale is fixed. */
  public boolean isDeformScaleFixed() {
    return deform;
  }

  /** Sets whether the deformation scale is fixed (the plots are deformed). */
  public void setDeformScaleFixed(boolean on) {
    deform = on;
  }

  /** Whether the arrow scale is fixed. */
  public boolean isArrowScaleFixed() {
    return arrowScale;
  }

  /** Whether the particle radius is scaled automatically. */
  public boolean isAutoParticleRadius() {
    return particleRadius;
  }

  /** Whether the particle radius is a fixed share of the geometry size. */
  public boolean isFixedParticleRadius() {
    return fixedRadius;
  }

  /** The color range {min, max}. */
  public double[] getColorRange() {
    return range;
  }

  public void setColorRange(double[] range) {
    this.range = range;
  }

  /** The deformation scale. */
  public void setDeformScale(double scale) {
    deformScale = scale;
  }

  /** The number of automatic isosurface levels. */
  public int getNLevels() {
    return nLevels;
  }

  /** The arrow scale. */
  public void setArrowScale(double scale) {
    arrow = scale;
  }

  /** The height range: {xmin, xmax, [ymin, ymax,] hmin, hmax}. */
  public void setHeightRange(double[] range) {
    heights = range;
  }

  /** The isosurface levels. */
  public double[] getLevels() {
    return levels;
  }

  public void setLevels(double[] levels) {
    this.levels = levels;
  }

  /** The particle radius. */
  public void setParticleRadius(double radius) {
    this.radius = radius;
  }

  public String toString() {
    return "range " + str(range) + ", levels " + str(levels) + ", heights " + str(heights)
        + ", arrow " + arrow + ", radius " + radius + ", deform " + deformScale;
  }

  private static String str(double[] v) {
    return v == null ? "-" : java.util.Arrays.toString(v);
  }
}
