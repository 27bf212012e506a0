package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

/**
 * The magnetic constitutive relation, chosen by the coefficient magconstrel: B = mu0*mur*H,
 * B = mu0*(H + M), B = mu0*mur*H + Br, or a nonlinear relation given as the norm of one field as a
 * function of the other (or as the whole vector). InstanceFaraday gives B from H (modes solving
 * for H or a scalar potential); Instance gives H from B (modes solving for E or A).
 */
public class ConstitutiveRelationMagnetic extends ConstitutiveRelation {

  private static final String[] TYPES = {"mur", "M", "Br", "nonlin", "anisononlin"};
  private static final ConstitutiveRelationMagnetic AMPERE = new ConstitutiveRelationMagnetic(false);
  private static final ConstitutiveRelationMagnetic FARADAY = new ConstitutiveRelationMagnetic(true);

  /** Whether B is given from H. */
  private final boolean faraday;
  /** The nonlinear coefficients: the norm and the vector of the field given. */
  private final String normF, vecF;

  private ConstitutiveRelationMagnetic(boolean faraday) {
    super("magconstrel", "mur", "M", "Br", "mu0", faraday ? "H" : "B", faraday ? "B" : null, TYPES,
        new String[] {"#<html><b>B</b> = \u03bc<sub>0</sub>\u03bc<sub>r</sub><b>H</b>",
            "#<html><b>B</b> = \u03bc<sub>0</sub>(<b>H</b> + <b>M</b>)",
            "#<html><b>B</b> = \u03bc<sub>0</sub>\u03bc<sub>r</sub><b>H</b> + <b>B</b><sub>r</sub>",
            faraday ? "#<html>|<b>B</b>| = f(|<b>H</b>|)" : "#<html>|<b>H</b>| = f(|<b>B</b>|)",
            faraday ? "#<html><b>B</b> = f(<b>H</b>)" : "#<html><b>H</b> = f(<b>B</b>)"},
        new String[] {"Magnetization", "Remanent_flux_density"},
        new String[] {"magnetic field", "magnetic flux density"}, "Magnetic_flux_density_x");
    this.faraday = faraday;
    normF = faraday ? "normfB" : "normfH";
    vecF = faraday ? "fB" : "fH";
  }

  /** The relation giving H from B. */
  public static ConstitutiveRelationMagnetic Instance() {
    return AMPERE;
  }

  /** The relation giving B from H. */
  public static ConstitutiveRelationMagnetic InstanceFaraday() {
    return FARADAY;
  }

  /** {values, labels}, with the nonlinear relations when nonlinear is set. */
  public String[][] validValues(boolean nonlinear) {
    if (!nonlinear)
      return validValues();
    return new String[][] {types.clone(), typeLabels.clone()};
  }

  /** The relation coefficient, the vectors and the nonlinear coefficients. */
  public void addSpec(AppSpec spec, int edim) {
    super.addSpec(spec, edim);
    String unit = faraday ? "magnetic flux density" : "magnetic field";
    String descr = faraday ? "Magnetic_flux_density" : "Magnetic_field";
    spec.add(edim, normF, descr + "_norm", unit);
    spec.add(edim, vecF, new FullCoeffSpec(edim, 1, descr), unit);
  }

  /**
   * For fields out of the plane: the relation coefficient and the out-of-plane components
   * M + oop and Br + oop (and the nonlinear coefficients when nonlinear is set).
   */
  public void addSpec(AppSpec spec, int edim, String oop, boolean nonlinear) {
    spec.add(edim, var, new ScalarCoeffSpec());
    spec.add(edim, scalarVec + oop, vecDescr[0], vecUnits[0]);
    spec.add(edim, generalVec + oop, vecDescr[1], vecUnits[1]);
    if (nonlinear) {
      String unit = faraday ? "magnetic flux density" : "magnetic field";
      spec.add(edim, normF, (faraday ? "Magnetic_flux_density" : "Magnetic_field") + "_norm", unit);
      spec.add(edim, vecF + oop, faraday ? "Magnetic_flux_density" : "Magnetic_field", unit);
    }
  }

  /** The out-of-plane vectors under the out-of-plane name oop of older models. */
  public void addOldSpec(AppSpec spec, int edim, String oop) {
    spec.addOld(edim, scalarVec + oop, vecDescr[0]);
    spec.addOld(edim, generalVec + oop, vecDescr[1]);
  }

  /**
   * For models whose out-of-plane vectors carry the suffix from: copies their values into the
   * vectors with the suffix to.
   */
  public void backCompatibility(ApplEqu equ, XFemImporter importer, String context, String from, String to) {
    String[] vecs = {scalarVec, generalVec};
    for (int k = 0; k < vecs.length; k++) {
      Coeff src = equ.get(vecs[k] + from);
      Coeff dst = equ.get(vecs[k] + to);
      if (src == null || dst == null || !equ.isField(vecs[k] + from))
        continue;
      for (int g = 0; g < src.length(); g++)
        dst.set(g, (CoeffValue) src.get(g).clone());
      equ.markAsUpdated(vecs[k] + to);
    }
  }

  /** The tensor relation; the nonlinear coefficients default to the vacuum relation. */
  public void setDefault(ApplMode app, ApplEqu equ) {
    setDefault(equ);
    String[] x = app.getSDim().sDimCompute();
    String c = faraday ? app.getAssign("mu0") + "*" : "1/" + app.getAssign("mu0") + "*";
    Coeff norm = equ.get(normF);
    if (norm != null)
      norm.setDefault(new CoeffValue(c + app.getAssign("norm" + in)));
    Coeff vec = equ.get(vecF);
    if (vec != null) {
      String[] v = new String[x.length];
      for (int i = 0; i < v.length; i++)
        v[i] = c + app.getAssign(in + x[i]);
      vec.setDefault(new CoeffValue(v));
    }
  }

  protected String scalarExpr(String c0, String field, String vec) {
    return c0 + "*(" + field + "+" + vec + ")";
  }

  protected String fieldExpr(ApplEqu equ, ApplMode app, int g, String c, String[] inDims, String[] x, int size) {
    String type = getCoeff(equ).get(g).get();
    if (type.equals("(" + getNonlinearType() + ")"))
      return app.getAssign(normF) + "*" + app.getAssign(in + c) + "/(" + app.getAssign("norm" + in) + "+eps)";
    if (type.equals("(" + getAnisoNonlinearType() + ")"))
      return app.getAssign(vecF + c);
    return super.fieldExpr(equ, app, g, c, inDims, x, size);
  }

  /**
   * For a field out of the plane (component curvePlane; the vectors are named with the default
   * out-of-plane name outOfPlane): B from H.
   */
  public void addVarData(VarData vd, ApplEqu equ, ApplMode app, String curvePlane, String outOfPlane, int edim,
                         boolean hFormulation, String tensorName, boolean b1, boolean b2) {
    String[] v = new String[equ.length()];
    String mu0 = app.getAssign("mu0");
    String h = app.getAssign("H" + curvePlane);
    for (int g = 0; g < v.length; g++) {
      String type = getCoeff(equ).get(g).get();
      if (type.equals("(" + getScalarType() + ")"))
        v[g] = mu0 + "*(" + h + "+" + app.getAssign(scalarVec + outOfPlane) + ")";
      else if (type.equals("(" + getGeneralType() + ")"))
        v[g] = mu0 + "*" + app.getAssign(tensorName) + "*" + h + "+" + app.getAssign(generalVec + outOfPlane);
      else if (type.equals("(" + getNonlinearType() + ")"))
        v[g] = app.getAssign(normF) + "*" + h + "/(" + app.getAssign("normH") + "+eps)";
      else if (type.equals("(" + getAnisoNonlinearType() + ")"))
        v[g] = app.getAssign(vecF + outOfPlane);
      else
        v[g] = mu0 + "*" + app.getAssign(tensorName) + "*" + h;
    }
    vd.addVar("B" + curvePlane, edim, "Magnetic_flux_density_x#" + curvePlane, v);
  }

  /**
   * H from B (components bDims), defined for the components hDims; size is the number of
   * components of mur and of the vectors.
   */
  public void addMagneticFieldVarData(VarData vd, ApplEqu equ, ApplMode app, String tensorName, String[] hDims,
                                      String[] bDims, int edim, int size) {
    String[] x = Anisotropy.vectorSDimComp(app, equ.get(tensorName), size);
    String mu0 = app.getAssign("mu0");
    for (int k = 0; k < hDims.length; k++) {
      String[] v = new String[equ.length()];
      for (int g = 0; g < v.length; g++) {
        String type = getCoeff(equ).get(g).get();
        String c = hDims[k];
        if (type.equals("(" + getScalarType() + ")")) {
          v[g] = app.getAssign("B" + c) + "/" + mu0 + "-" + app.getAssign(scalarVec + c);
        } else if (type.equals("(" + getNonlinearType() + ")")) {
          v[g] = app.getAssign(normF) + "*" + app.getAssign("B" + c) + "/(" + app.getAssign("normB") + "+eps)";
        } else if (type.equals("(" + getAnisoNonlinearType() + ")")) {
          v[g] = app.getAssign(vecF + c);
        } else {
          boolean general = type.equals("(" + getGeneralType() + ")");
          String[] inv = Anisotropy.inverse(app, equ, tensorName, size, g);
          int i = FlStringUtil.indexOf(x, c);
          StringBuilder s = new StringBuilder();
          for (int m = 0; m < bDims.length; m++) {
            int j = FlStringUtil.indexOf(x, bDims[m]);
            String e = i < 0 || j < 0 ? (c.equals(bDims[m]) ? "1/" + app.getAssign(tensorName) : "0")
                : inv[j * size + i];
            if (e.equals("0"))
              continue;
            String b = app.getAssign("B" + bDims[m]);
            if (general)
              b = "(" + b + "-" + app.getAssign(generalVec + bDims[m]) + ")";
            s.append("+(").append(e).append(")*").append(b);
          }
          v[g] = s.length() == 0 ? "0" : "(" + s.substring(1) + ")/" + mu0;
        }
      }
      vd.addVar("H" + hDims[k], edim, "Magnetic_field_x#" + hDims[k], v);
    }
  }

  /**
   * The choice of the relation as a list on row, offering the relations the mode's spec allows;
   * each shows the controls in lists[k] (k: tensor, scalar, general, nonlinear, anisotropic
   * nonlinear). The nonlinear relations are offered only when their lists hold controls.
   */
  public void addList(ApplMode mode, EquTab tab, EquDlg dlg, FlStringList[] lists, int row) {
    String[][] valid = mode.getValidValues(mode.getSDimMax(), var);
    if (valid == null)
      valid = validValues();
    FlStringList values = new FlStringList();
    FlStringList labels = new FlStringList();
    for (int i = 0; i < valid[0].length; i++) {
      int k = FlStringUtil.indexOf(types, valid[0][i]);
      if (k >= 3 && (k >= lists.length || lists[k].size() == 0))
        continue;
      values.add(valid[0][i]);
      labels.add(valid.length > 1 ? valid[1][i] : typeLabels[Math.max(k, 0)]);
    }
    EquListbox list = new EquListbox(dlg, var + "_list", var, values.toArray(), labels.toArray());
    for (int i = 0; i < values.size(); i++) {
      int k = FlStringUtil.indexOf(types, values.get(i));
      if (k >= 0 && k < lists.length)
        list.setShowControls(values.get(i), lists[k].toArray());
    }
    tab.addRow(row, "Constitutive_relation", list, null);
  }
}
