package com.mivalio.post;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.util.CoreUtil;

import java.util.Arrays;

/**
 * Client-side post-processing helpers: the properties of plot evaluations and their MATLAB form.
 */
public class PostUtil {

  /**
   * The default plot expression of the current model: its first mode's default for plots on the
   * domains of full dimension, else (no default, or no variables made yet) its first dependent
   * variable; empty when the model has no mode.
   */
  public static String getDefaultExpr() {
    Fem fem = CoreUtil.getCurrFem();
    ApplMode[] modes = fem.getAppl();
    if (modes.length == 0)
      return "";
    VarData vd = modes[0].getVarData();
    String expr = vd == null ? null : vd.getScalarPlotDefaults(fem.getNSDims());
    return modes[0].getAssign(expr != null ? expr : modes[0].getDim()[0]);
  }

  /**
   * The default arrow components of the current model: those of its first mode's default
   * vector plot on the domains of full dimension, else (no default) its first dependent
   * variables, one per space dimension; none when the model has no mode.
   */
  public static String[] getDefaultArrowExprs() {
    Fem fem = CoreUtil.getCurrFem();
    ApplMode[] modes = fem.getAppl();
    if (modes.length == 0)
      return new String[0];
    int n = fem.getNSDims();
    VarData vd = modes[0].getVarData();
    String name = vd == null ? null : vd.getVectorPlotDefaults(n);
    String[] c = name == null ? null : vd.getVectorPlotData(n).getVectorValue(name);
    if (c == null)
      c = Arrays.copyOf(modes[0].getDim(), Math.min(n, modes[0].getDim().length));
    for (int k = 0; k < c.length; k++)
      c[k] = modes[0].getAssign(c[k]);
    return c;
  }

  /**
   * The resolution row "dl" of a plot refined refine times: the lattice levels 0 ... refine along
   * each element edge.
   */
  public static int[] getDL(int refine) {
    int[] dl = new int[refine + 1];
    for (int i = 0; i <= refine; i++)
      dl[i] = i;
    return dl;
  }

  /**
   * Rewrites plot properties for the MATLAB post functions: the resolution rows "dl" only exist
   * here (MATLAB takes "refine"), and plots in the geometry views (viewIndex below 2) keep equal
   * axes while graphs (type 1 or view 2) do not.
   */
  public static void translate2Matlab(int type, FlProperties props, int viewIndex) {
    if (props == null)
      return;
    props.removeProp("dl");
    props.addProp("axisequal", type == 0 && viewIndex < 2 ? "on" : "off", 6);
  }

  /**
   * The evaluation properties of each property set of a plot type: the general properties, the
   * type's own, the deformation (when given) and the resolution rows "dl" for the general
   * "refine".
   */
  public static FlProperties[] createPlotFlProperties(PlotType type, PostGeneralData general,
                                                      PostDeformData deform) {
    FlProperties[] sets = type.props();
    FlProperties[] res = new FlProperties[sets.length];
    for (int k = 0; k < sets.length; k++) {
      res[k] = merge(general.props(), sets[k]);
      if (deform != null)
        deform.addTo(res[k]);
    }
    return res;
  }

  public static FlProperties createPlotFlProperties(CrossDomainPlotType type,
                                                    PostCrossDomainGenData data) {
    return merge(data.getGeneralData().props(), type.props());
  }

  private static FlProperties merge(FlProperties general, FlProperties own) {
    FlProperties res = (FlProperties) general.clone();
    for (String name : own.getNames()) {
      FlProperties.Data d = own.getData(name);
      if (d.getValue() instanceof int[][])
        res.addProp(name, (int[][]) d.getValue());
      else if (d.getValue() instanceof String[])
        res.addPropVecStr(name, (String[]) d.getValue());
      else if (d.getValue() instanceof FlProperties)
        res.addProp(name, (FlProperties) d.getValue());
      else if (d.getValue() instanceof String)
        res.addProp(name, (String) d.getValue(), d.getType());
    }
    int refine = 1;
    String r = res.getString("refine");
    if (r != null && r.matches("\\d+"))
      refine = Integer.parseInt(r);
    res.addProp("dl", new int[][] {getDL(refine)});
    return res;
  }
}
