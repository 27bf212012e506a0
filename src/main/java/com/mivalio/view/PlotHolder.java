package com.mivalio.view;

/**
 * A plot holder: a layer of the view with its scene of plots and the scene's scale.
 */
public class PlotHolder {

  private final PlotScene scene = new PlotScene();
  private final PlotScale scale = new PlotScale();

  /**
   * The scene, where plots are added.
   */
  public PlotScene getPlotScene() {
    return scene;
  }

  /**
   * The scale of the scene, given to the plots made for it.
   */
  public PlotScale getPlotScale() {
    return scale;
  }
}
