package com.mivalio.post;

import com.mivalio.api.client.FlProperties;
import com.mivalio.server.FL;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.view.PlotHolder;
import com.mivalio.view.PlotMesh;
import com.mivalio.view.PlotScene;
import com.mivalio.view.PlotView;
import com.mivalio.view.PlotView2;
import com.mivalio.view.PlotView3;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

import java.io.Serializable;

/**
 * One solution plot: its evaluation properties (made on the client from the plot type and the
 * general and deformation settings), computed on the server into a plot mesh and, for plots with
 * arrows, a second mesh of arrows on a grid, which a plot asked to reuse takes from the last
 * plot. The client shows them in its plot holder.
 */
public class PlotCmdData implements Serializable {

  /** Whether the last plot reused the previous second mesh. */
  public static boolean lastPSPlotReused = false;
  private static PlotMesh lastSecond;

  private final FlProperties props;
  private final String name;
  private final int code;
  private final int eDim;
  private final String plotTag;
  private final String styleTag;
  private final transient PlotHolder view;
  private final boolean reused;
  private final boolean tolerate;
  private final boolean second;

  /**
   * A plot of type, shown in view under plotTag with style styleTag. reused takes the second
   * mesh from the last plot; tolerateFewerPlotFunctions skips a plot that fails to evaluate.
   */
  public PlotCmdData(PlotType type, String plotTag, String styleTag, PostGeneralData general,
                     PostDeformData deform, PlotHolder view, boolean reused,
                     boolean tolerateFewerPlotFunctions) {
    this.props = PostUtil.createPlotFlProperties(type, general, deform)[0];
    this.name = type.getName();
    this.code = type.getTypeCode();
    this.eDim = type.getEDim();
    this.plotTag = plotTag;
    this.styleTag = styleTag;
    this.view = view;
    this.reused = reused;
    this.tolerate = tolerateFewerPlotFunctions;
    this.second = props.getString("arrowxexpr") != null;
  }

  /**
   * No plot: the plot is made elsewhere (in MATLAB).
   */
  public PlotCmdData() {
    this.props = null;
    this.name = null;
    this.code = 0;
    this.eDim = 0;
    this.plotTag = null;
    this.styleTag = null;
    this.view = null;
    this.reused = false;
    this.tolerate = false;
    this.second = false;
  }

  /**
   * Whether there is nothing to compute.
   */
  public boolean isEmpty() {
    return props == null;
  }

  /**
   * Whether the plot asked to reuse the last second mesh.
   */
  public boolean isReused() {
    return reused;
  }

  /**
   * Whether the plot has a second mesh.
   */
  public boolean hasSecondMesh() {
    return second;
  }

  /**
   * Computes the plot meshes of solution sol on xmesh (the workspace's when null). A callback
   * plot (made while solving) is of sol's last solution and leaves the reuse state alone.
   */
  public PlotMesh[] computeMeshes(Solution sol, Xmesh xmesh, boolean callback) throws FlException {
    Prop prop = props.toProp();
    prop.initXmesh("xmesh", xmesh != null ? xmesh : FL.getWorkSpace().getXmesh());
    if (sol != null)
      prop.initSolution("u", sol);
    if (callback) // while solving: of the last solution reached
      prop.setVectorInt("solnum", new int[] {sol.sizeTList() - 1});
    PostServer server = FL.getPostServer();
    PlotMesh[] res = new PlotMesh[2];
    try {
      if (PostUtilServer.okToPostProcessEdim(prop, eDim))
        res[0] = PostPlot.elemPlot(server, prop, PostUtilServer.sDim(prop), eDim, 0);
    } catch (FlException e) {
      if (!tolerate)
        throw e;
    }
    if (!callback)
      lastPSPlotReused = false;
    if (second) {
      if (reused && lastSecond != null && !callback) {
        res[1] = lastSecond;
        lastPSPlotReused = true;
      } else {
        res[1] = PostPlot.arrowPlot(server, prop);
        if (!callback)
          lastSecond = res[1];
      }
    }
    return res;
  }

  /**
   * Shows the computed meshes in the plot holder (client).
   */
  public void showMeshes(PlotMesh[] meshes) {
    if (meshes[0] != null && !meshes[0].isEmpty())
      view.getPlotScene().add(plotView(meshes[0], plotTag));
    if (meshes[1] != null && !meshes[1].isEmpty())
      view.getPlotScene().add(plotView(meshes[1], plotTag + "_arrows"));
    PlotCallback.shown(this);
  }

  String plotTag() {
    return plotTag;
  }

  private PlotView plotView(PlotMesh mesh, String key) {
    if (mesh.getP().length < 2)
      return new PlotView2(name, key, mesh, null);
    return new PlotView3(name, key, styleTag, mesh, view.getPlotScale(), PlotScene.OVERLAY_OFFSET, false, code);
  }
}
