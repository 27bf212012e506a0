package com.mivalio.api;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.ExtrElemCpl;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.ShapeMeshCase;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.view.GeomAdj;

import java.util.HashMap;

/**
 * Helpers of the electromagnetics modes: rows of the settings dialogs, tensor and vector
 * expressions (built as strings from the modes' assigned names), curl variables, port geometry,
 * point constraints and conversion of boundary types between formulations.
 */
public class Em_Util {

  private Em_Util() {
  }

  /* ------------------------------------------------------------------ dialog rows */

  /**
   * Adds a row of the label, the value control and the description; the texts follow the
   * control. Returns the tags of the controls, for showing and enabling the row.
   */
  public static FlStringList addEditRow(int row, EquTab tab, EquDlg dlg, String name, String label,
                                        EquControl control, String descr) {
    return addEditRow(row, tab, dlg, name, label, new EquControl[] {control}, descr);
  }

  /** Like the other form, with an edit field named name + "_edit" for the coefficient coeff. */
  public static FlStringList addEditRow(int row, EquTab tab, EquDlg dlg, String name, String label,
                                        String coeff, String descr) {
    return addEditRow(row, tab, dlg, name, label, new EquEdit(dlg, name + "_edit", coeff), descr);
  }

  public static FlStringList addEditRow(int row, EquTab tab, EquDlg dlg, String name, String label,
                                        EquControl[] controls, String descr) {
    tab.addRow(row, label, controls, descr);
    FlStringList tags = new FlStringList();
    for (int i = 0; i < controls.length; i++)
      if (controls[i] != null)
        tags.add(controls[i].getTag());
    return tags;
  }

  /**
   * Adds a row of a check box, a text before the edit field, the edit field and a text after it.
   * With enable set, the check box enables the rest of the row. Returns the tags of the controls
   * given.
   */
  public static FlStringList addEditRow(int row, EquTab tab, EquDlg dlg, EquControl check, EquString pre,
                                        EquControl edit, EquString post, boolean enable) {
    tab.addRow(row, check, pre, null, edit, post);
    FlStringList tags = new FlStringList();
    EquControl[] all = {check, pre, edit, post};
    for (int i = 0; i < all.length; i++)
      if (all[i] != null && all[i].getTag() != null)
        tags.add(all[i].getTag());
    if (enable && check != null) {
      FlStringList rest = new FlStringList(tags.toArray());
      rest.remove(check.getTag());
      check.setEnableControls(rest.toArray());
    }
    return tags;
  }

  /* ------------------------------------------------------------------ names and coefficients */

  /** The assigned names of var + x[i]. */
  public static String[] getVectorAssign(ApplMode app, String var, String[] x) {
    return FlApiUtil.getAssign(app, FlApiUtil.addString(var, x, ""));
  }

  /** Row comp of the domain vector coefficient name in a group, "0" where there is none. */
  public static String getCoeffOrZero(ApplMode app, String name, int group, int comp) {
    Coeff c = app.getEqu(app.getSDimMax()).get(name);
    if (c == null || group >= c.length() || comp >= c.get(group).length())
      return "0";
    String s = c.get(group).getPlain(comp, 0);
    return s.trim().length() == 0 ? "0" : s;
  }

  /** The condition that the radial coordinate r is on the symmetry axis. */
  public static String limesToZero(String r) {
    return "abs(" + r + ")<eps";
  }

  /** Whether the shape functions of the domain settings are vector (curl) elements. */
  public static boolean usingShcurl(ApplMode app, ApplEqu equ) {
    Coeff shape = equ == null ? null : equ.get("shape");
    for (int g = 0; shape != null && g < equ.length(); g++) {
      CoeffValue v = shape.get(g);
      for (int i = 0; i < v.length(); i++)
        for (int j = 0; j < v.length(i); j++)
          if (v.getPlain(i, j).startsWith("shcurl") || v.getPlain(i, j).startsWith("shvec"))
            return true;
    }
    return false;
  }

  /** Whether the mode uses vector elements (its element choice starts with "Vec", or its shapes do). */
  public static boolean usingVectorElems(ApplMode app, ApplEqu equ) {
    return app.getElemDefault().startsWith("Vec") || usingShcurl(app, equ);
  }

  /** Keeps only the vector (curl) shape functions in every case. */
  public static void keepOnlyShCurl(ShapeMeshCase shapes) {
    for (int k = 0; k < shapes.getNCases(); k++) {
      String[] s = (String[]) shapes.getCase(k);
      FlStringList keep = new FlStringList();
      for (int i = 0; s != null && i < s.length; i++)
        if (s[i].startsWith("shcurl") || s[i].startsWith("shvec"))
          keep.add(s[i]);
      shapes.set(k, keep.toArray());
    }
  }

  /* ------------------------------------------------------------------ curls */

  /**
   * The curl of a field given by its components (three, or the out-of-plane one in 2D, where the
   * curl has the two in-plane components).
   */
  public static String[] curlAssVar(ApplMode app, String[] comps) {
    String[] x = app.getSDim().sDimCompute();
    if (comps.length == 1) {
      String f = app.getAssign(comps[0]);
      return new String[] {d(f, x[1]), "-" + d(f, x[0])};
    }
    String[] f = FlApiUtil.getAssign(app, comps);
    String[] c = new String[3];
    for (int i = 0; i < 3; i++) {
      int j = (i + 1) % 3;
      int k = (i + 2) % 3;
      c[i] = d(f[k], x[j]) + "-" + d(f[j], x[k]);
    }
    return c;
  }

  /** The curl of the field named name (its three components, or the out-of-plane one in 2D). */
  public static String[] curlAssVar(ApplMode app, String name) {
    String[] x = app.getSDim().sDimCompute();
    if (x.length == 3)
      return curlAssVar(app, FlApiUtil.addString(name, x, ""));
    return curlAssVar(app, new String[] {name + app.getSDim().getOutOfPlane()});
  }

  private static String d(String f, String x) {
    return "d(" + f + "," + x + ")";
  }

  /**
   * The names of the curl variables of the field of the domain settings: in 3D the three
   * components curl + dependent variable; in 2D the out-of-plane curl of the in-plane field made
   * of the dependent variables at first and second (negated in axial symmetry, where the
   * in-plane coordinates are r and z).
   */
  public static String[] curlVariables(ApplMode app, ApplEqu equ, int first, int second) {
    String[] dims = equ.dimCompute();
    if (app.getSDim().sDimCompute().length == 3)
      return new String[] {"curl" + dims[0], "curl" + dims[1], "curl" + dims[2]};
    return new String[] {(app.getSDim().isAxisymmetric() ? "-" : "") + "curl" + dims[first] + dims[second]};
  }

  /**
   * Defines the curl variables as expressions of the field (when the elements do not provide
   * them): the curl of the dependent variables, from first and second in 2D.
   */
  public static void addCurlVariables(VarData vd, ApplMode app, String[] names, ApplEqu equ, int edim,
                                      int first, int second) {
    String[] dims = equ.dimCompute();
    String[] x = app.getSDim().sDimCompute();
    if (x.length == 3) {
      for (int i = 0; i < 3; i++) {
        int j = (i + 1) % 3;
        int k = (i + 2) % 3;
        vd.addVar(names[i], edim, "Curl_x#" + x[i],
            new String[] {d(dims[k], x[j]) + "-" + d(dims[j], x[k])});
      }
    } else {
      String name = names[0].startsWith("-") ? names[0].substring(1) : names[0];
      vd.addVar(name, edim, "Curl_x#" + app.getSDim().getOutOfPlane(),
          new String[] {d(dims[second], x[0]) + "-" + d(dims[first], x[1])});
    }
  }

  /* ------------------------------------------------------------------ tensors */

  /**
   * The transpose of a 2-by-2 matrix {m00, m10, m01, m11} (column by column) divided by its
   * determinant: the inverse turned a quarter round, as the in-plane curl of an out-of-plane field
   * needs it.
   */
  public static String[] transposeDividedByDeterminant(String[] m) {
    String det = zero(m[1]) || zero(m[2]) ? prod(m[0], m[3])
        : prod(m[0], m[3]) + "-" + prod(m[2], m[1]);
    int[] t = {0, 2, 1, 3};
    String[] r = new String[4];
    for (int i = 0; i < 4; i++)
      r[i] = zero(m[t[i]]) ? "0" : "(" + m[t[i]] + ")/(" + det + ")";
    return r;
  }

  /**
   * transposeDividedByDeterminant of factor times the in-plane part of the matrix coefficient name
   * in a group: its model variables (useAssign) or its values.
   */
  public static String[] transposeDividedByDeterminant(ApplEqu equ, ApplMode app, String name, int group,
                                                       String factor, boolean useAssign) {
    String[] m = new String[4];
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 2; j++) {
        String e = useAssign ? Anisotropy.getAssignOrZero(equ, app, name, i, j, 2, group)
            : entry(equ, app, name, i, j, 2, group);
        m[j * 2 + i] = zero(e) ? "0" : factor.equals("1") ? e : factor + "*" + e;
      }
    return transposeDividedByDeterminant(m);
  }

  /**
   * The in-plane matrix sigma + j*omega*epsilon0*epsilonr in a group, column by column (with
   * epsilon0 alone on the diagonal when epsilonr does not enter, scalarEps); entries are model
   * variables (useAssign) or the group's values.
   */
  public static String[] sigPlusjOmegaEps(int group, ApplEqu equ, ApplMode app, String sigma, String epsilonr,
                                          boolean scalarEps, boolean useAssign) {
    String[] x = app.getSDim().sDimCompute();
    String jwe = "j*" + app.getAssign("omega") + "*" + app.getAssign("epsilon0");
    String[] m = new String[4];
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 2; j++) {
        String s = FlApiUtil.getAssign(equ, app, sigma + x[i] + x[j], group, useAssign);
        String e = scalarEps ? (i == j ? "1" : "0")
            : FlApiUtil.getAssign(equ, app, epsilonr + x[i] + x[j], group, useAssign);
        String t = zero(e) ? "" : jwe + "*" + e;
        m[j * 2 + i] = zero(s) ? (t.length() == 0 ? "0" : t) : t.length() == 0 ? s : s + "+" + t;
      }
    return m;
  }

  /** The term j*omega*P (or j*omega*Dr) of the electric constitutive relation in a group. */
  public static String computeJomegaP(ApplEqu equ, ApplMode app, int group, String x, boolean useAssign) {
    ConstitutiveRelation rel = ConstitutiveRelationElectric.Instance();
    String type = rel.getCoeff(equ).get(group).get();
    String field = type.equals("(" + rel.getScalarType() + ")") ? "P"
        : type.equals("(" + rel.getGeneralType() + ")") ? "Dr" : null;
    if (field == null)
      return "0";
    String p = FlApiUtil.getAssign(equ, app, field + x, group, useAssign);
    return zero(p) ? "0" : "j*" + app.getAssign("omega") + "*" + p;
  }

  /** n.M.n of the matrix m (row or column order) with the normal of the coordinates x. */
  public static String normalProjection(ApplMode app, String[] m, String[] x) {
    if (m.length == 1)
      return m[0];
    int n = (int) Math.round(Math.sqrt(m.length));
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < Math.min(n, x.length); i++)
      for (int j = 0; j < Math.min(n, x.length); j++)
        if (!zero(m[j * n + i]))
          s.append('+').append(app.getAssign("n" + x[i])).append("*(").append(m[j * n + i]).append(")*")
              .append(app.getAssign("n" + x[j]));
    return s.length() == 0 ? "0" : "(" + s.substring(1) + ")";
  }

  /** n.M.n of the matrix coefficient name (its model variables) in a group. */
  public static String normalProjection(ApplEqu equ, ApplMode app, String name, int group) {
    int n = app.getNSDims();
    String[] m = new String[n * n];
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++)
        m[j * n + i] = Anisotropy.getAssignOrZero(equ, app, name, i, j, n, group);
    return normalProjection(app, m, app.getSDim().sDimCompute());
  }

  /**
   * The normal projection of the in-plane part of the matrix coefficient name turned a quarter
   * round (transposed over its determinant), from its values in a group.
   */
  public static String normalTildeProjection(ApplEqu equ, ApplMode app, String name, int group, String[] x,
                                             boolean useAssign) {
    return normalProjection(app, transposeDividedByDeterminant(equ, app, name, group, "1", useAssign), x);
  }

  /**
   * The normal projection of the turned complex permittivity epsilon0*epsilonr-j*sigma/omega of
   * the boundary coefficients epsilonr and sigma in a group.
   */
  public static String normalProjectionOfComplexEpsilonTilde(ApplEqu equ, ApplMode app, int group,
                                                             String epsilonr, String sigma) {
    String[] m = new String[4];
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 2; j++) {
        String e = entry(equ, app, epsilonr, i, j, 2, group);
        String s = entry(equ, app, sigma, i, j, 2, group);
        String t = zero(e) ? "" : app.getAssign("epsilon0") + "*" + e;
        if (!zero(s))
          t += "-j*" + s + "/" + app.getAssign("omega");
        m[j * 2 + i] = t.length() == 0 ? "0" : t;
      }
    return normalProjection(app, transposeDividedByDeterminant(m), app.getSDim().sDimCompute());
  }

  /**
   * The c coefficient coef times the in-plane part of the matrix coefficient name turned a quarter
   * round, in a group (for the curl of an out-of-plane field).
   */
  public static CoeffValue cComputeRotRot2Dperp(ApplEqu equ, ApplMode app, String name, int group, String coef) {
    String[] m = transposeDividedByDeterminant(equ, app, name, group, "1", true);
    for (int i = 0; i < m.length; i++)
      if (!m[i].equals("0"))
        m[i] = coef + "*" + m[i];
    return new CoeffValue(new String[][] {m});
  }

  /**
   * The tangential part v-(n.v)n of the vector coefficient vec of the boundary settings in a group,
   * one entry per name of x (the normal has no component out of the plane).
   */
  public static String[] tangentialProjection(ApplMode app, ApplEqu equ, String vec, String[] x, int group) {
    String[] in = app.getSDim().sDimCompute();
    CoeffValue v = equ.get(vec).get(group);
    String[] n = new String[x.length];
    String[] c = new String[x.length];
    String dot = "";
    for (int i = 0; i < x.length; i++) {
      n[i] = i < in.length ? app.getAssign("n" + x[i]) : "0";
      c[i] = i < v.length() ? v.getPlain(i, 0) : "0";
      if (!zero(n[i]) && !zero(c[i]))
        dot += "+" + n[i] + "*(" + c[i] + ")";
    }
    String[] t = new String[x.length];
    for (int i = 0; i < x.length; i++)
      t[i] = dot.length() == 0 || zero(n[i]) ? "(" + c[i] + ")"
          : "(" + c[i] + ")-(" + dot.substring(1) + ")*" + n[i];
    return t;
  }

  /** Entry (i,j) of the values of a matrix coefficient in a group, "0" when zero. */
  private static String entry(ApplEqu equ, ApplMode app, String name, int i, int j, int sdim, int group) {
    Coeff c = equ.get(name);
    if (c == null)
      return "0";
    CoeffValue v = c.get(group);
    int n = (int) Math.round(Math.sqrt(v.length()));
    if (n <= 1)
      return i == j ? v.getPlain(0, 0) : "0";
    int[] m = Anisotropy.vectorComp(n, app, sdim);
    return v.getPlain(m[i] + n * m[j], 0);
  }

  private static boolean zero(String s) {
    if (s == null)
      return true;
    String t = s.trim();
    while (t.startsWith("(") && t.endsWith(")"))
      t = t.substring(1, t.length() - 1).trim();
    try {
      return t.length() == 0 || Double.parseDouble(t) == 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private static String prod(String a, String b) {
    return "(" + a + ")*(" + b + ")";
  }

  /* ------------------------------------------------------------------ geometry */

  /** The coordinates (per axis, per vertex) of the vertices of a domain of dimension edim. */
  public static double[][] findVertexAdjToSub(Fem fem, int edim, int domain) {
    int[] vtx = fem.getGeomInfo().getAdj().getAdjacent(edim, 0, domain);
    double[][] all = fem.getGeomInfo().getVtxCoord();
    double[][] xyz = new double[all.length][vtx.length];
    for (int i = 0; i < all.length; i++)
      for (int k = 0; k < vtx.length; k++)
        xyz[i][k] = all[i][vtx[k]];
    return xyz;
  }

  /**
   * The rim of a port made of boundaries: the entities one dimension below the boundaries (edges
   * in 3D, vertices in 2D) that touch exactly one of them.
   */
  public static FlIntList portExterior(int[] bnds, GeomAdj adj, int nsdims) {
    HashMap count = new HashMap();
    FlIntList order = new FlIntList();
    for (int b = 0; b < bnds.length; b++) {
      int[] rim = adj.getAdjacent(nsdims - 1, nsdims - 2, bnds[b]);
      for (int k = 0; k < rim.length; k++) {
        Integer key = Integer.valueOf(rim[k]);
        Integer n = (Integer) count.get(key);
        if (n == null)
          order.add(rim[k]);
        count.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
      }
    }
    FlIntList res = new FlIntList();
    for (int i = 0; i < order.size(); i++)
      if (((Integer) count.get(Integer.valueOf(order.get(i)))).intValue() == 1)
        res.add(order.get(i));
    return res;
  }

  /**
   * Whether the boundaries given for one port number fall apart in more than one connected piece
   * (pieces joined through the entities one dimension below), that is, several ports share the
   * number.
   */
  public static boolean portConnection(Fem fem, String port, int[] bnds, int nsdims) {
    GeomAdj adj = fem.getGeomInfo().getAdj();
    boolean[] reached = new boolean[bnds.length];
    FlIntList todo = new FlIntList(new int[] {0});
    reached[0] = true;
    while (todo.size() > 0) {
      int[] rim = adj.getAdjacent(nsdims - 1, nsdims - 2, bnds[todo.remove(todo.size() - 1)]);
      for (int b = 0; b < bnds.length; b++)
        if (!reached[b] && FlArrayUtil.intersect(rim, adj.getAdjacent(nsdims - 1, nsdims - 2, bnds[b])).length > 0) {
          reached[b] = true;
          todo.add(b);
        }
    }
    for (int b = 0; b < bnds.length; b++)
      if (!reached[b])
        return true;
    return false;
  }

  /**
   * A coupling that makes the domain variable name (under its assigned name) known at the points
   * of the mode, taken from the domain next to each point.
   */
  public static Elem getPointCoeffCplVariable(Fem fem, ApplMode app, String name) {
    ExtrElemCpl cpl = new ExtrElemCpl();
    int sdim = app.getSDimMax();
    String[] x = app.getSDim().sDimCompute();
    String var = app.getAssign(name);
    Equ src = new CplEqu(sdim);
    Coeff s = new Coeff(var, cpl.srcCoeffSpec());
    ApplEqu dom = app.getEqu(sdim);
    for (int g = 0; g < dom.length(); g++)
      s.set(g, new CoeffValue(new String[][] {{var}, {var}, x}));
    src.set(var, s);
    src.setInd(dom.getInd());
    Equ dst = new CplEqu(0);
    Coeff t = new Coeff(var, cpl.dstCoeffSpec());
    ApplEqu pnt = app.getEqu(0);
    int n = pnt == null ? 1 : pnt.length();
    for (int g = 0; g < n; g++)
      t.set(g, new CoeffValue(new String[][] {{"1"}, x}));
    dst.set(var, t);
    dst.setInd(pnt == null ? new int[fem.getGeomInfo().getNDom()[0]] : pnt.getInd());
    cpl.addSource(src, sdim);
    cpl.addDestination(fem.getGeomNumber(), dst, 0);
    HashMap type = new HashMap();
    type.put(var, "general");
    cpl.setTransType(type);
    return cpl;
  }

  /* ------------------------------------------------------------------ point constraints */

  /** Constrains the last dependent variable (the gauge variable) to zero at one point. */
  public static void computeGaugeFixConstraint(Fem fem, ApplMode app, ApplEqu pnt, FemEqu equ) {
    String[] dims = pnt.dimCompute();
    constrainPoint(fem, app, equ, dims, dims.length - 1, "0");
  }

  /** Constrains the first dependent variable to value at one point (fixes the potential). */
  public static void computeConstraint(Fem fem, ApplMode app, ApplEqu pnt, FemEqu equ, String value) {
    constrainPoint(fem, app, equ, pnt.dimCompute(), 0, value);
  }

  /** The point chosen is the first one next to a domain of the mode; it gets a group of its own. */
  private static void constrainPoint(Fem fem, ApplMode app, FemEqu equ, String[] dims, int k, String value) {
    boolean[] used = app.getEqu(app.getSDimMax()).getUsage();
    boolean[] pnts = DomainClassifier.domainUsage(fem, new boolean[][] {used}, new boolean[] {true}, 0,
        app.getSDimMax())[0];
    int[] on = FlArrayUtil.find(FlArrayUtil.boolean2Int(pnts));
    int pnt = on.length > 0 ? on[0] : 0;
    int[] ind = equ.getInd();
    if (pnt >= ind.length)
      return;
    int[] mark = new int[ind.length];
    mark[pnt] = 1;
    int[][] m = Equ.mergeInds(new int[][] {ind, mark});
    equ.setInd(m[0]);
    equ.reorder(m[1]);
    int g = FlArrayUtil.indexOf(m[2], 1);
    Coeff constr = equ.get("constr");
    CoeffValue old = constr.get(g);
    String[] c = new String[dims.length];
    for (int i = 0; i < c.length; i++)
      c[i] = i < old.length() && old.length(i) > 0 ? old.getPlain(i, 0) : "0";
    c[k] = value + "-" + dims[k];
    constr.set(g, new CoeffValue(c));
  }

  /* ------------------------------------------------------------------ models of older versions */

  /**
   * Eigenvalues of eigenfrequency analysis of older versions were the square of the angular
   * frequency; now the eigenvalue is -j*omega. The values are converted in place.
   */
  public static void eigenFreqLambdaUpdate(UnitSystem units, double[] re, double[] im) {
    minusJSqrt(re, im);
  }

  /**
   * Eigenvalues of mode analysis of older versions were the square of the propagation constant;
   * now the eigenvalue is -j*beta. The values are converted in place.
   */
  public static void modeLambdaUpdate(UnitSystem units, double[] re, double[] im) {
    minusJSqrt(re, im);
  }

  private static void minusJSqrt(double[] re, double[] im) {
    for (int i = 0; i < re.length; i++) {
      double y = im == null || i >= im.length ? 0 : im[i];
      double r = Math.sqrt(Math.hypot(re[i], y));
      double a = Math.atan2(y, re[i]) / 2;
      // -j*(r*cos(a) + j*r*sin(a)) = r*sin(a) - j*r*cos(a)
      re[i] = r * Math.sin(a);
      if (im != null && i < im.length)
        im[i] = -r * Math.cos(a);
    }
  }

  /**
   * Converts the boundary types of the groups in groups (exterior boundaries or borders) that are
   * named in from to the type at the same place in to, for a new formulation. types keeps the new
   * type of each group converted. Returns next, the first free group index.
   */
  public static int convertBoundaryConditions(ApplEqu equ, Coeff type, String[] types, String[] from, String[] to,
                                              int[] groups, int[] other, int[] ind, int next, FlIntList all) {
    if (from == null || to == null)
      return next;
    for (int i = 0; i < groups.length; i++) {
      int g = groups[i];
      if (g < 0 || g >= type.length() || (g < types.length && types[g] != null))
        continue;
      int k = indexOf(from, type.get(g).getPlain(0, 0));
      if (k < 0)
        continue;
      type.set(g, new CoeffValue(to[k]));
      if (g < types.length)
        types[g] = to[k];
    }
    return next;
  }

  /** Converts the boundary types of the groups that no boundary uses. */
  public static void convertUnusedBndConditions(ApplEqu equ, Coeff type, String[] from, String[] to) {
    if (from == null || to == null)
      return;
    int[] ind = equ.getInd();
    for (int g = 0; g < type.length(); g++) {
      if (FlArrayUtil.contains(ind, g))
        continue;
      int k = indexOf(from, type.get(g).getPlain(0, 0));
      if (k >= 0)
        type.set(g, new CoeffValue(to[k]));
    }
  }

  private static int indexOf(String[] a, String s) {
    for (int i = 0; i < a.length; i++)
      if (a[i].equals(s))
        return i;
    return -1;
  }
}
