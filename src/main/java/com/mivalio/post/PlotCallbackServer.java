package com.mivalio.post;

import com.mivalio.server.FL;
import com.mivalio.server.FlRunner;
import com.mivalio.solver.FlSolver;
import com.mivalio.util.FlException;
import com.mivalio.view.PlotMesh;
import com.mivalio.xmesh.Solution;

/**
 * Server side of plotting while solving: the plot data the client handed over (none: no plots
 * while solving), plotted on the solutions that the running solver has reached when the progress
 * is asked for, once per new solution.
 */
public class PlotCallbackServer {

  private static PlotCmdData[] data;
  /** The number of solutions last plotted. */
  private static int plotted;

  public static synchronized void serverInit(PlotCmdData[] plots) {
    data = plots;
    plotted = 0;
  }

  /**
   * The plot meshes of each plot on the last solution the running solver has reached, or null
   * when there are no plots, no new solution or the plots fail (the run goes on).
   */
  static synchronized PlotMesh[][] plot() throws FlException {
    FlRunner r = FL.getRunner();
    Solution sol = r != null && r.getRunnable() instanceof FlSolver ? ((FlSolver) r.getRunnable()).getSolutionReached() : null;
    if (data == null || data.length == 0 || sol == null || sol.sizeTList() == plotted)
      return null;
    plotted = sol.sizeTList();
    PlotMesh[][] res = new PlotMesh[data.length][];
    try {
      for (int k = 0; k < data.length; k++)
        res[k] = data[k].computeMeshes(sol, null, true);
    } catch (FlException e) {
      return null;
    }
    return res;
  }
}
