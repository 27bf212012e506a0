package com.mivalio.post;

import com.mivalio.api.client.FlProperties;
import com.mivalio.view.ColorTable;
import com.mivalio.view.PlotMesh;
import com.mivalio.view.PlotView3;

/**
 * A cross-section or domain plot: kind (1, 2 domain plots, 3 line, 4 vertex points, 5 points
 * at coordinates, 6 slice), the dimension of the plot (below 3 a graph), the element dimension
 * evaluated on, the MATLAB cross-section and domain arguments, its plot properties and the
 * general settings.
 */
public class CrossDomainPlotType {

  private final int kind;
  private final int plotSDim;
  private final int evalEDim;
  private final String cdim;
  private final String dom;
  private final FlProperties props;
  private final PostGeneralData general;
  private final String colorTable;

  public CrossDomainPlotType(int kind, int plotSDim, int evalEDim, String cdim, String dom,
                             FlProperties props, PostGeneralData general, String colorTable) {
    this.kind = kind;
    this.plotSDim = plotSDim;
    this.evalEDim = evalEDim;
    this.cdim = cdim;
    this.dom = dom;
    this.props = props;
    this.general = general;
    this.colorTable = colorTable;
  }

  FlProperties props() {
    return props;
  }

  public int getKind() {
    return kind;
  }

  /** The space dimension of the plot data. */
  public int getPlotSDim() {
    return plotSDim;
  }

  public int getEvalEDim() {
    return evalEDim;
  }

  public String getCdim() {
    return cdim;
  }

  public String getDom() {
    return dom;
  }

  public PostGeneralData getGeneralData() {
    return general;
  }

  public PostLineSettings getLineSettings() {
    return general.getLineSettings();
  }

  /**
   * The color table over the range of the mesh's first data row.
   */
  public ColorTable createColorTable(PlotMesh mesh) {
    double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
    double[][] data = mesh.getData();
    if (data != null && data.length > 0)
      for (double v : data[0])
        if (!Double.isNaN(v)) {
          min = Math.min(min, v);
          max = Math.max(max, v);
        }
    if (min > max)
      min = max = 0;
    return new ColorTable(colorTable, BasicColorTable.getColorTable(colorTable, true).getRGB(),
                          new double[] {min, max});
  }

  /**
   * Sets up a 3D view of the plot: interpolated colors from the color table.
   */
  public void initView(PlotView3 view) {
    view.setPlotType(kind);
    view.setShading(2);
    view.setUseColorTable(true);
  }
}
