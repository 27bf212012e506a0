package com.mivalio.view;

/**
 * A draw layer: the view set of a model's drawing, shown in the view panel.
 */
public class DrawLayer {

  private final aa views = new aa(this);

  public aa x() {
    return views;
  }

  /**
   * The panel that shows the layer.
   */
  public ViewPanel getViewPanel() {
    return ViewPanel.get();
  }

  public DrawModel getDrawGeom() {
    return views;
  }
}
