package com.mivalio.post;

import com.mivalio.server.FL;
import com.mivalio.util.FlException;
import com.mivalio.view.PlotMesh;
import com.mivalio.xmesh.Solution;

/**
 * Server side of plotting while solving: the plot data the client handed over, plotted on the
 * workspace's current solution when the progress is asked for.
 */
public class PlotCallbackServer {

  private static PlotCmdData[] data;

  public static synchronized void serverInit(PlotCmdData[] plots) {
    data = plots;
  }

  /**
   * The plot meshes of each plot on the current solution, or null when there are no plots or
   * no solution yet.
   */
  static synchronized PlotMesh[][] plot() throws FlException {
    Solution sol = FL.getWorkSpace().getSolution();
    if (data == null || data.length == 0 || sol == null)
      return null;
    PlotMesh[][] res = new PlotMesh[data.length][];
    for (int k = 0; k < data.length; k++)
      res[k] = data[k].a(sol, null, true);
    return res;
  }
}
