package com.mivalio.post;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client side of plotting while solving: the plots shown (the last one of each plot tag) are
 * repeated on the solutions the solver produces.
 */
public class PlotCallback {

  private static final Map<String, PlotCmdData> shown = new LinkedHashMap<String, PlotCmdData>();

  /**
   * The plot data of the plots shown, for the server.
   */
  public static synchronized PlotCmdData[] createCmdData() {
    return shown.values().toArray(new PlotCmdData[shown.size()]);
  }

  static synchronized void shown(PlotCmdData data) {
    shown.put(data.plotTag(), data);
  }
}
