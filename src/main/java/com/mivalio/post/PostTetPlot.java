package com.mivalio.post;

/**
 * Plots of volume elements.
 */
public class PostTetPlot {

  /** Values of "tetkeeptype": which elements a kept fraction takes. */
  public static final String[] keepTypeNames = {"random", "best", "worst"};
}
