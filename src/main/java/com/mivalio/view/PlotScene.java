package com.mivalio.view;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene: the plots a plot holder shows. A plot added under the key of a shown plot replaces it.
 */
public class PlotScene {

  /** Depth offset of plots drawn over the geometry. */
  public static final float OVERLAY_OFFSET = 2 * PlotScale.OFFSET_UNIT;

  private final List<PlotView> views = new ArrayList<PlotView>();

  public void add(PlotView view) {
    synchronized (this) {
      boolean replaced = false;
      for (int i = 0; i < views.size(); i++) {
        if (views.get(i).key().equals(view.key())) {
          views.set(i, view);
          replaced = true;
          break;
        }
      }
      if (!replaced) {
        views.add(view);
      }
    }
    ViewPanel.get().show(this);
  }

  public synchronized void clear() {
    views.clear();
  }

  synchronized List<PlotView> views() {
    return new ArrayList<PlotView>(views);
  }
}
