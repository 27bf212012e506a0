package com.mivalio.post;

import com.mivalio.api.client.FlProperties;

/**
 * Settings shared by the plots of a post-processing: the general plot properties (solutions,
 * geometry, refinement, ...), the animation frames, the element dimension whose arrows are
 * placed on a grid, the labels of the selected solutions and the graph line settings.
 */
public class PostGeneralData {

  private final FlProperties props;
  private final PostMovieParam movie;
  private final int gridEDim;
  private final String[] solLabels;
  private final PostLineSettings lines;

  public PostGeneralData(FlProperties props, PostMovieParam movie, int gridEDim,
                         String[] solLabels, PostLineSettings lines) {
    this.props = props;
    this.movie = movie;
    this.gridEDim = gridEDim;
    this.solLabels = solLabels;
    this.lines = lines;
  }

  FlProperties props() {
    return props;
  }

  public PostMovieParam getMovieParam() {
    return movie;
  }

  /** The element dimension whose arrows are placed on a grid. */
  public int getGridEDim() {
    return gridEDim;
  }

  /** The labels of the selected solutions. */
  public String[] getSolLabels() {
    return solLabels;
  }

  public PostLineSettings getLineSettings() {
    return lines;
  }
}
