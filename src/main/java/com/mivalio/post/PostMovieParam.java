package com.mivalio.post;

import java.io.Serializable;

/**
 * The frames of an animation: solution numbers or times, and the phases.
 */
public class PostMovieParam implements Serializable {

  private final int[] solnums;
  private final double[] times;
  private final double[] phases;

  /**
   * solnums or times (the other null) select the frames' solutions.
   */
  public PostMovieParam(int[] solnums, double[] times, double[] phases) {
    this.solnums = solnums;
    this.times = times;
    this.phases = phases;
  }

  public int[] getSolNums() {
    return solnums;
  }

  public double[] getPhases() {
    return phases;
  }

  public double[] getTimes() {
    return times;
  }
}
