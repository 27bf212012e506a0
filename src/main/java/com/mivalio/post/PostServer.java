package com.mivalio.post;

import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's post-processing evaluator. An evaluation is stored under a selection number that
 * getPostData(int[]) takes the data from; clearResults() drops what is stored.
 */
public class PostServer {

  private final List<PostData> results = new ArrayList<PostData>();
  private float viewScale = 1;

  /**
   * Evaluates exprs on the elements of dimension eDim of the "xmesh" in prop.
   */
  public int[] postEval(String[] exprs, Prop prop, int sDim, int eDim) throws FlException {
    prop.setInt("edim", eDim);
    PostData pd = new PostData(sDim, eDim);
    PostUtilServer.xmesh(prop).postEval(exprs, prop, pd);
    return store(pd);
  }

  /**
   * Evaluates exprs at the points coords (one row per coordinate) by interpolation.
   */
  public int[] postInterp(String[] exprs, int sDim, int eDim, Prop prop, double[][] coords,
                 boolean extrapolate) throws FlException {
    PostData pd = new PostData(sDim, eDim);
    PostUtilServer.postInterpD(exprs, PostUtilServer.xmesh(prop), prop, pd, coords,
                               PostUtilServer.geomnum(prop), extrapolate);
    return store(pd);
  }

  /**
   * The data of a selection that an evaluation returned.
   */
  public PostData getPostData(int[] sels) {
    return results.get(sels[0]);
  }

  /**
   * Drops the stored evaluations.
   */
  public void clearResults() {
    results.clear();
  }

  /**
   * Resets the evaluator: no stored evaluations, the default view scale and no plots while
   * solving.
   */
  public void reset() {
    results.clear();
    viewScale = 1;
    PlotCallbackServer.serverInit(null);
  }

  /**
   * The view scale: the largest extent of the points last evaluated.
   */
  public float getViewScale() {
    return viewScale;
  }

  /**
   * The plots that the plot callbacks make of the running solver's new solution, or null (see
   * PlotCallbackServer).
   */
  public Object getCallbackPlots() throws FlException {
    return PlotCallbackServer.plot();
  }

  private int[] store(PostData pd) {
    float ext = 0;
    for (float[] row : pd.getP()) {
      float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
      for (float v : row) {
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
      if (row.length > 0)
        ext = Math.max(ext, max - min);
    }
    if (ext > 0)
      viewScale = ext;
    results.add(pd);
    return new int[] {results.size() - 1};
  }
}
