package com.mivalio.post;

import com.mivalio.api.client.FlProperties;

/**
 * A plot type of a solution plot (surface, arrow, principal, ...): its name, type code, the
 * element dimension it is evaluated on, its plot properties (expressions, levels, ...) and its
 * animation parameters. Multiphysics arrow and principal plots (codes 11 and 12) have one
 * property set per principal component.
 */
public class PlotType {

  private final String name;
  private final int code;
  private final int eDim;
  private final FlProperties[] props;
  private PostFixedMovieParam movieParam = new PostFixedMovieParam(5);

  public PlotType(String name, int code, int eDim, FlProperties[] props) {
    this.name = name;
    this.code = code;
    this.eDim = eDim;
    this.props = props;
  }

  public String getName() {
    return name;
  }

  public int getTypeCode() {
    return code;
  }

  public int getEDim() {
    return eDim;
  }

  FlProperties[] props() {
    return props;
  }

  /** The animation parameters, read when the movie is set up. */
  public PostFixedMovieParam getMovieParam() {
    return movieParam;
  }

  public void setMovieParam(PostFixedMovieParam param) {
    movieParam = param;
  }
}
