package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlStringUtil;

import java.util.HashMap;

/**
 * A constitutive relation between a field and its flux density, chosen per domain by the
 * coefficient getConstrelVar(): the tensor relation out = c0*rel*in, the "scalar" one
 * out = c0*(in + vec) (magnetic) or c0*in + vec (electric), and the "general" one
 * out = c0*rel*in + remanent (with c0 the vacuum constant, rel the relative tensor, vec the
 * polarization or magnetization, remanent the remanent flux). Subclasses name the quantities.
 */
public abstract class ConstitutiveRelation {

  /** The coefficient that chooses the relation. */
  protected final String var;
  /** The relative tensor coefficient (epsilonr, mur). */
  protected final String tensor;
  /** The vector of the scalar relation (P, M) and of the general one (Dr, Br). */
  protected final String scalarVec, generalVec;
  /** The vacuum constant (epsilon0, mu0). */
  protected final String vacuum;
  /** The field the relation is applied to and the one it defines (null: none). */
  protected final String in, out;
  /** The values of var: tensor, scalar, general. */
  protected final String[] types;
  /** Labels of the types, and descriptions and unit quantities of the two vectors and of out. */
  protected final String[] typeLabels;
  protected final String[] vecDescr, vecUnits;
  protected final String outDescr;

  protected ConstitutiveRelation(String var, String tensor, String scalarVec, String generalVec, String vacuum,
                                 String in, String out, String[] types, String[] typeLabels,
                                 String[] vecDescr, String[] vecUnits, String outDescr) {
    this.var = var;
    this.tensor = tensor;
    this.scalarVec = scalarVec;
    this.generalVec = generalVec;
    this.vacuum = vacuum;
    this.in = in;
    this.out = out;
    this.types = types;
    this.typeLabels = typeLabels;
    this.vecDescr = vecDescr;
    this.vecUnits = vecUnits;
    this.outDescr = outDescr;
  }

  public String getConstrelVar() {
    return var;
  }

  public String getTensorType() {
    return types[0];
  }

  public String getScalarType() {
    return types[1];
  }

  public String getGeneralType() {
    return types[2];
  }

  /** The nonlinear relation, null where there is none. */
  public String getNonlinearType() {
    return types.length > 3 ? types[3] : null;
  }

  /** The anisotropic nonlinear relation, null where there is none. */
  public String getAnisoNonlinearType() {
    return types.length > 4 ? types[4] : null;
  }

  /** The relation coefficient of the settings, null if they have none. */
  public Coeff getCoeff(Equ equ) {
    return equ.get(var);
  }

  /** {values, labels} of the relation coefficient. */
  public String[][] validValues() {
    return new String[][] {{types[0], types[1], types[2]}, {typeLabels[0], typeLabels[1], typeLabels[2]}};
  }

  /** The tensor relation is the default. */
  public void setDefault(ApplEqu equ) {
    Coeff c = equ.get(var);
    if (c != null)
      c.setDefault(new CoeffValue(getTensorType()));
  }

  /** Adds the relation coefficient and the two vectors (edim components) to the domain settings. */
  public void addSpec(AppSpec spec, int edim) {
    addSpec(spec, edim, edim);
  }

  /** Like addSpec(spec, edim), with vectors of n components. */
  public void addSpec(AppSpec spec, int edim, int n) {
    spec.add(edim, var, new ScalarCoeffSpec());
    spec.add(edim, scalarVec, new FullCoeffSpec(n, 1, vecDescr[0]), vecUnits[0]);
    spec.add(edim, generalVec, new FullCoeffSpec(n, 1, vecDescr[1]), vecUnits[1]);
  }

  /** The vacuum constant, the factor of the relative tensor. */
  public String cFactor(ApplMode app) {
    return app.getAssign(vacuum);
  }

  /**
   * The flux term of the relation in a group (the vector of the scalar or general relation, times
   * axis), one row of nDim entries.
   */
  public CoeffValue gaCompute(ApplEqu equ, ApplMode app, int group, int nDim, String axis) {
    String[] x = app.getSDim().sDimCompute();
    String type = getCoeff(equ).get(group).get();
    String vec = type.equals("(" + getScalarType() + ")") ? scalarVec
        : type.equals("(" + getGeneralType() + ")") ? generalVec : null;
    String[] ga = new String[nDim];
    for (int j = 0; j < nDim; j++)
      ga[j] = vec == null ? "0" : axis + "*" + app.getAssign(vec + x[j]);
    return new CoeffValue(new String[][] {ga});
  }

  /**
   * Adds the variables of the relation: the entries of the relative tensor coefficient named
   * tensorName, the vectors, and the field it defines.
   */
  public void addVarData(VarData vd, ApplEqu equ, ApplMode app, String tensorName, String[] dims, int edim,
                         int nsd, boolean b1, boolean b2) {
    Anisotropy.addMatrixCoeffVars(app, vd, edim, tensorName, dims.length, nsd);
    addVectorVarData(vd, equ, app, "", dims, dims, edim, nsd, b1, b2);
  }

  /**
   * Adds the components outDims of the two vectors and of the field the relation defines (named
   * prefix + out), from the components inDims of the field it is applied to; size is the number of
   * components of the tensor and the vectors.
   */
  public void addVectorVarData(VarData vd, ApplEqu equ, ApplMode app, String prefix, String[] outDims,
                               String[] inDims, int edim, int size, boolean b1, boolean b2) {
    addVectorCoeffVars(vd, equ, app, scalarVec, vecDescr[0], outDims, edim);
    addVectorCoeffVars(vd, equ, app, generalVec, vecDescr[1], outDims, edim);
    if (out == null)
      return;
    String[] x = Anisotropy.vectorSDimComp(app, equ.get(tensor), size);
    for (int k = 0; k < outDims.length; k++) {
      String[] v = new String[equ.length()];
      for (int g = 0; g < v.length; g++)
        v[g] = fieldExpr(equ, app, g, outDims[k], inDims, x, size);
      vd.addVar(prefix + out + outDims[k], edim, outDescr + "#" + outDims[k], v);
    }
  }

  /** Component c of the defined field in a group. */
  protected String fieldExpr(ApplEqu equ, ApplMode app, int g, String c, String[] inDims, String[] x, int size) {
    String type = getCoeff(equ).get(g).get();
    String c0 = app.getAssign(vacuum);
    if (type.equals("(" + getScalarType() + ")"))
      return scalarExpr(c0, app.getAssign(in + c), app.getAssign(scalarVec + c));
    String t = c0 + "*(" + tensorProduct(equ, app, g, c, inDims, x, size) + ")";
    if (type.equals("(" + getGeneralType() + ")"))
      t += "+" + app.getAssign(generalVec + c);
    return t;
  }

  /** The field of the scalar relation from the vacuum constant, the field and the vector. */
  protected abstract String scalarExpr(String c0, String field, String vec);

  /** Row c of the relative tensor times the field (components inDims). */
  protected String tensorProduct(ApplEqu equ, ApplMode app, int g, String c, String[] inDims, String[] x,
                                 int size) {
    int i = FlStringUtil.indexOf(x, c);
    StringBuilder s = new StringBuilder();
    for (int k = 0; k < inDims.length; k++) {
      int j = FlStringUtil.indexOf(x, inDims[k]);
      String e = i < 0 || j < 0 ? (c.equals(inDims[k]) ? app.getAssign(tensor) : "0")
          : Anisotropy.getAssignOrZero(equ, app, tensor, i, j, size, g);
      if (!e.equals("0"))
        s.append('+').append(e).append('*').append(app.getAssign(in + inDims[k]));
    }
    return s.length() == 0 ? "0" : s.substring(1);
  }

  /** The components comps of a vector coefficient, as coefficient variables. */
  protected static void addVectorCoeffVars(VarData vd, ApplEqu equ, ApplMode app, String vec, String descr,
                                           String[] comps, int edim) {
    Coeff c = equ.get(vec);
    if (c == null)
      return;
    for (int k = 0; k < comps.length; k++) {
      String[] v = new String[equ.length()];
      for (int g = 0; g < v.length; g++) {
        CoeffValue cv = c.get(g);
        String[] names = cv.length() == 3 ? app.getSDim().getSDim() : app.getSDim().sDimCompute();
        int r = FlStringUtil.indexOf(names, comps[k]);
        v[g] = r >= 0 && r < cv.length() ? cv.getPlain(r, 0) : "0";
      }
      vd.addCoeffVar(vec + comps[k], edim, descr + "#" + comps[k], c.getSpec(), v);
    }
  }

  /**
   * The choice of the relation as radio buttons (tags var + "_radio_" + type) on row + 1 under a
   * label on row; each shows the edit fields of its relation (tags in tensorEdits, scalarEdits,
   * generalEdits).
   */
  public void addEdits(EquTab tab, EquDlg dlg, String[] tensorEdits, String[] scalarEdits, String[] generalEdits,
                       int row) {
    String[][] edits = {tensorEdits, scalarEdits, generalEdits};
    EquRadio[] radios = new EquRadio[3];
    for (int k = 0; k < 3; k++) {
      radios[k] = new EquRadio(dlg, var + "_radio_" + types[k], var, types[k], typeLabels[k]);
      radios[k].setShowControls(edits[k]);
    }
    tab.addRow(row, "Constitutive_relation", (com.mivalio.api.client.EquControl[]) null, null);
    tab.addRow(row + 1, null, radios, null);
  }

  /** addEdits under a control that enables the relation (the radio buttons sit indented). */
  public void addIndentedEdits(EquTab tab, EquDlg dlg, String[] tensorEdits, String[] scalarEdits,
                               String[] generalEdits, int row) {
    addEdits(tab, dlg, tensorEdits, scalarEdits, generalEdits, row);
  }

  /**
   * Gives settings of older models that lack the relation coefficient the tensor relation, which
   * was the only one then.
   */
  public void updateModel(XFemImporter importer, ApplMode app, ApplEqu equ, Object tensorInfo, HashMap vars) {
    Coeff c = equ.get(var);
    if (c == null || equ.isField(var))
      return;
    for (int g = 0; g < equ.length(); g++)
      c.set(g, new CoeffValue(getTensorType()));
    equ.markAsUpdated(var);
  }
}
