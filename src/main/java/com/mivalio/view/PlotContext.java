package com.mivalio.view;

/**
 * The plot holder of a view mode (mesh, post), whose scene is rebuilt on each update.
 */
public class PlotContext extends PlotHolder {

  public PlotScene getScene() {
    return getPlotScene();
  }
}
