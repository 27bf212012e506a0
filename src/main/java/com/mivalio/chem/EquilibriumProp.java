/*
 * Holds an equilibrium-assumption setting ("on" or "off") with a stoichiometric matrix,
 * slave-species and equilibrium-reaction selections, algebraic equations and rate expressions, and
 * reads and writes them as a model-file struct, MATLAB text and XML. When the setting is on,
 * compute first rewrites the subdomain coefficients at the top space dimension. Each non-slave
 * equation becomes a stoichiometry-weighted sum of the original rows, and each slave row holds its
 * algebraic equation in f. That pass stores equFlags and reorderedStoich, which the boundary pass
 * of compute and masterCompute later read, so it must run first on the same instance.
 * masterCompute and slaveCompute then set the g coefficient for pairs, and negateForLegacy flips
 * signs for files from older versions.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.Pair;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.parser.RecordNode;
import com.mivalio.reaction.RelUtil;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.util.xml.MivalioXMLWriter;

import org.xml.sax.SAXException;

public class EquilibriumProp extends ApplProp {

  /**
   * Passed with equilSel and slaveSel to RelUtil.elimination; isVisible depends only on its row
   * count, and fromNode fills it from a column-major vector.
   */
  protected double[][] stoich = new double[0][0];
  /**
   * Zero-based species indices whose equations compute replaces with entries of algEqu; exported
   * 1-based.
   */
  protected int[] slaveSel;
  /**
   * Zero-based selection passed to RelUtil.elimination; exported 1-based like slaveSel.
   */
  protected int[] equilSel = new int[0];
  /**
   * Read in order by compute: the k-th slave species, counted by ascending species index, takes
   * algEqu[k].
   */
  protected String[] algEqu = new String[0];
  /**
   * When empty, compute adds no rate term to f.
   */
  protected String[] r0 = new String[0];

  /**
   * One flag per species, 1 for a free species and 0 for a slave; assigned only in the
   * top-dimension pass of compute.
   */
  private int[] equFlags;
  /**
   * Eliminated stoichiometry as strings; compute and masterCompute take row index for the index-th
   * free species and column k for species k.
   */
  private String[][] reorderedStoich;

  public EquilibriumProp() {
    // A new property starts with the assumption off, so compute does nothing until it is switched
    // on.
    this("off");
  }

  public EquilibriumProp(String str) {
    super("equilibrium", "Equilibrium_assumption", new String[]{"on", "off"}, new String[]{"On", "Off"}, str);
    this.slaveSel = new int[0];
  }

  /**
   * Fields change only if the consistency check passes; otherwise the exception leaves the old
   * equations. The arrays are stored as given, and repreDim is used only by the check.
   */
  public void setEquations(double[][] stoich, int[] slaveSel, int[] equilSel,
                           String[] algEqu, String[] r0, int repreDim) throws FlException {
    if (!RelUtil.checkConsistencyEquil(stoich, equilSel, slaveSel, algEqu, r0, repreDim)) {
      throw new FlException("Equilibrium_equations_are_not_consistent.");
    }
    this.stoich = stoich;
    this.slaveSel = slaveSel;
    this.equilSel = equilSel;
    this.algEqu = algEqu;
    this.r0 = r0;
  }

  public int[] getSlaveSel() {
    // Returns the stored array itself, so a caller's edits change this property; the getters below
    // do the same.
    return this.slaveSel;
  }

  public int[] getEquilSel() {
    return this.equilSel;
  }

  public double[][] getStoich() {
    return this.stoich;
  }

  public String[] getR0() {
    return this.r0;
  }

  public EquDlgTab[] getEquTabs(EquDlg dlg, ApplMode a, int sdim) {
    // The stoichiometry tab is offered only when the assumption is on and only for the mode's
    // largest space dimension.
    if (this.get().equals("on") && sdim == a.getSDimMax()) {
      return new EquDlgTab[] {new Stoich_EquTab(dlg, a, this)};
    }
    return new EquDlgTab[0];
  }

// exports

  public String toMatlab(String varName) {
    // Emits MATLAB statements that build a struct named equilibrium and then assign it to varName
    // followed by the property name.
    StringBuffer str = new StringBuffer("clear equilibrium\n");
    str.append("equilibrium.value = '").append(this.get()).append("';\n");
    str.append("equilibrium.stoich = ").append(CommandUtil.array(this.stoich)).append(";\n");
    str.append("equilibrium.algequ = ").append(CommandUtil.cellArrayOfStrings(this.algEqu)).append(";\n");
    str.append("equilibrium.r0 = ").append(CommandUtil.cellArrayOfStrings(this.r0)).append(";\n");
    // Index selections are shifted to 1-based, e.g. slaveSel {0, 2} is written as [1 3].
    int[] equi = new int[this.equilSel.length];
    for (int i = 0; i < this.equilSel.length; i++) {
      equi[i] = this.equilSel[i] + 1;
    }
    int[] slav = new int[this.slaveSel.length];
    for (int i = 0; i < this.slaveSel.length; i++) {
      slav[i] = this.slaveSel[i] + 1;
    }
    str.append("equilibrium.equilsel = ").append(CommandUtil.array(equi)).append(";\n");
    str.append("equilibrium.slavesel = ").append(CommandUtil.array(slav)).append(";\n");
    str.append(varName).append(".").append(getName()).append(" = equilibrium");
    return str.toString();
  }

  public void toXML(MivalioXMLWriter out) throws SAXException {
    out.startParentElement(this.getName());
    out.stringTag("value", this.get());
    out.doubleArrayTag("stoich", this.stoich);
    out.stringVectorTag("algequ", this.algEqu);
    out.stringVectorTag("r0", this.r0);
    // The same 1-based shift as in toMatlab, done through FlArrayUtil.add.
    out.intVectorTag("equilsel", FlArrayUtil.add(this.equilSel, 1));
    out.intVectorTag("slavesel", FlArrayUtil.add(this.slaveSel, 1));
    out.endElement(this.getName());
  }

  /**
   * Reads either a struct with value, algequ, r0, equilsel, slavesel and stoich fields, or a bare
   * string that sets only the on/off value.
   */
  public void fromNode(XFemImporter ett, ModelFileNode node, ApplMode a, String name) throws FlException {
    int current;
    if (node.isRecord()) {
      ModelFileNode child = ((RecordNode) node).getField("value");
      if (child != null) {
        super.fromNode(ett, child, a, name + ".value");
      }
      child = ((RecordNode) node).getField("algequ");
      if (child != null && child.isArray()) {
        // algequ and r0 are required; a missing or non-array field is reported through the
        // importer.
        this.algEqu = ett.getCellString(child, "0", name + ".algequ");
      } else {
        ett.error("must_be_a_cell_array_of_strings#" + name + ".algequ");
      }
      child = ((RecordNode) node).getField("r0");
      if (child != null && child.isArray()) {
        this.r0 = ett.getCellString(child, "0", name + ".r0");
      } else {
        ett.error("must_be_a_cell_array_of_strings#" + name + ".r0");
      }
      child = ((RecordNode) node).getField("equilsel");
      // A missing equilsel keeps the current selection; a scalar integer becomes a one-element
      // array.
      if (child != null) {
        if (child.isMatrix()) {
          // The -1 argument is the counterpart of the +1 added on export.
          this.equilSel = ett.getIntVector(child, -1, new Integer(1),
                                           name + ".equilsel");
        } else {
          if (ett.isInteger(child)) {
            current = ett.getInteger(child, -1, name + ".equilsel");
            this.equilSel = new int[] {current};
          } else {
            ett.error("must_be_an_integer_vector#" + name + ".equilsel");
          }
        }
      }
      child = ((RecordNode)node).getField("slavesel");
      if (child != null) {
        if (child.isMatrix()) {
          this.slaveSel = ett.getIntVector(child, -1, new Integer(1),
                                           name + ".slavesel");
        } else {
          if (ett.isInteger(child)) {
            current = ett.getInteger(child, -1, name + ".slavesel");
            this.slaveSel = new int[] { current };
          }
          else {
            ett.error("must_be_an_integer_vector#" + name + ".slavesel");
          }
        }
      }
      child = ((RecordNode) node).getField("stoich");
      if (child != null && child.isMatrix()) {
        // The importer returns the matrix as one flat vector that is read column-major, so entry
        // (i, j) is array[j*m + i]; for m = 2, n = 3 and array {a,b,c,d,e,f}, row 0 becomes a, c,
        // e.
        double[] array = ett.getDoubleVector(child, new Double(0.0),
                                             name + ".stoich");
        // Rows are the node's children and the column count comes from the first row, so an empty
        // first row leaves stoich unchanged.
        int m = child.jjtGetNumChildren();
        int n = child.jjtGetChild(0).jjtGetNumChildren();
        if (n > 0) {
          this.stoich = new double[m][n];
          for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
              this.stoich[i][j] = array[j * m + i];
            }
          }
        }
      } else {
        ett.error("must_be_a_numeric_matrix#" + name + ".stoich");
      }
    } else if (node.isString()) {
      super.fromNode(ett, node, a, name);
    } else {
      ett.error("must_be_a_struct#" + name);
    }
  }

  public boolean isVisible() {
    // Hidden while there are no stoichiometric rows, which is also the state before any equations
    // are set.
    if (this.stoich.length == 0) {
      return false;
    }
    return true;
  }

  /**
   * Entry (r, k) of v; a value the mode gives fewer rows or columns (its zero default, as
   * Diffusion's convection) repeats its first.
   */
  private static String at(CoeffValue v, int r, int k) {
    // Out-of-range indices fall back to row 0 or column 0, e.g. a value with one row asked for row
    // 3 returns its row 0 entry at column k.
    r = r < v.length() ? r : 0;
    return v.get(r, k < v.length(r) ? k : 0);
  }

  /**
   * Rewrites coefficients only when the assumption is on; the sdimmax call must come before the
   * sdimmax - 1 call, because the latter reads equFlags and reorderedStoich.
   */
  public void compute(Fem fem, Equ equ, ApplMode a, int sdim) throws FlException {
    if (!this.get().equals("on")) {
      return;
    }
    int sdimmax = a.getSDimMax();
    int dim = a.getDim().length;
    String rad = a.getSDim().getRadialAxis();
    int nsdim = a.getNSDims();
    String equForm = a.getForm();

    if (sdim == sdimmax) {
      FemEqu skeEqu = fem.getEqu(sdimmax);
      Coeff da = skeEqu.get("da");
      Coeff f = skeEqu.get("f");
      Coeff ga = skeEqu.get("ga");
      Coeff c = skeEqu.get("c");
      Coeff ca = skeEqu.get("a");
      Coeff al = skeEqu.get("al");
      Coeff be = skeEqu.get("be");

      // nind is the number of coefficient groups; each used group is rewritten independently.
      int nind = skeEqu.length();

      // Slave rows of these zero-filled arrays are never written below, so a slave species keeps
      // "0" in da, a, ga, c, al and be and carries only its algebraic equation in f.
      String[] daCal = FlApiUtil.zeroStringArray(dim*dim);
      String[] daTmp = new String[dim*dim];
      String[] aCal  = FlApiUtil.zeroStringArray(dim*dim);
      String[] aTmp  = new String[dim*dim];
      String[] fTmp  = new String[dim];
      String[][] gaTmp = new String[dim][nsdim];
      String[][] gaCal = FlApiUtil.zeroStringArray(dim, nsdim);
      String[][] cTmp  = new String[dim*dim][nsdim*nsdim];
      String[][] cCal  = FlApiUtil.zeroStringArray(dim*dim, nsdim*nsdim);
      String[][] alTmp = new String[dim*dim][nsdim];
      String[][] alCal = FlApiUtil.zeroStringArray(dim*dim, nsdim);
      String[][] beTmp = new String[dim*dim][nsdim];
      String[][] beCal = FlApiUtil.zeroStringArray(dim*dim, nsdim);

      this.equFlags = new int[dim];
      // Every species starts as free; the loop below clears the flag for each index listed in
      // slaveSel, and indices outside 0..dim-1 have no effect.
      for (int i = 0; i < dim; i++) {
        this.equFlags[i] = 1;
      }

      int ns = this.slaveSel.length;
      for (int i = 0; i < dim; i++) {
        for (int j = 0; j < ns; j++) {
          if (i == this.slaveSel[j]) {
            this.equFlags[i] = 0; // equilibria eq inactive
          }
        }
      }

      double[][][] elimiMatrix;
      try {
        // Any elimination failure is replaced by a message asking the user to change the slave
        // selection or the reactions; only slices 1 and 2 of the result are used.
        elimiMatrix = RelUtil.elimination(this.stoich, this.equilSel, this.slaveSel);
      } catch (FlException e) {
        throw new FlException("Setup_of_equations_failed._Alter_the_slave_species\n" +
                              "selection_or_modify_the_equilibrium_reactions.");
      }

      double[][] elimiStoich = elimiMatrix[1];
      double[][] elimiR0     = elimiMatrix[2];

      String[][] elimiStoichStr = FlStringUtil.valueOf(elimiStoich);
      String[][] elimiR0Str     = FlStringUtil.valueOf(elimiR0);
      // gTmp is the string product of the eliminated stoichiometry and the eliminated rate matrix,
      // and it maps r0 onto the free equations.
      String[][] gTmp           = FlApiUtil.mul(elimiStoichStr, elimiR0Str);

      // Free species first, then slaves; e.g. dim 3 with slaveSel {1} gives freeInds {0, 2} and
      // inds {0, 2, 1}.
      int[] freeInds   = FlArrayUtil.setdiff(FlArrayUtil.range(0, 1, dim - 1), this.slaveSel);
      int[] slaveInds  = this.slaveSel;
      int[] inds       = FlArrayUtil.merge(new int[][] {freeInds, slaveInds});
      int[] shuffles   = FlArrayUtil.arrayInd(inds, FlArrayUtil.range(0, 1, dim - 1));
      // Sized like the eliminated matrix; elimiStoichStr[0] is read, so at least one row is
      // needed.
      this.reorderedStoich = FlApiUtil.zeroStringArray(elimiStoichStr.length, elimiStoichStr[0].length);

      for (int l = 0; l < elimiStoichStr.length; l++) {
        for (int m = 0; m < elimiStoichStr[0].length; m++) {
          // Column m of the eliminated matrix is placed at column shuffles[m], so later loops can
          // index reorderedStoich by species number.
          this.reorderedStoich[l][shuffles[m]] = elimiStoichStr[l][m];
        }
      }

      String[] r0Cal;
      if (this.r0.length == 0) {
        r0Cal = new String[0];
      } else {
        // rates are multiplied through gTmp only when r0 is non-empty, otherwise r0Cal stays empty
        // and suppresses the rate term.
        r0Cal = FlApiUtil.matVectorMul(gTmp, this.r0);
      }

      boolean[] indUsage = skeEqu.getIndUsage();

      for (int i = 0; i < nind; i++) {
        // Groups the equation does not use are left untouched.
        if (indUsage[i]) {
          String[] daOut = daCal;
          String[] aOut  = aCal;
          String[][] beOut = beCal;
          String[][] alOut = alCal;
          String[][] cOut  = cCal;
          String[][] gaOut = gaCal;
          // index counts free species seen so far and selects the reorderedStoich row; eqrow
          // counts slave species and selects the algEqu entry.
          int index = 0;
          int eqrow = 0;
          for (int j = 0; j < dim; j++) {
            if (this.equFlags[j] == 1) {
              String fT = "0";

              for (int k = 0; k < dim; k++) {
                String daN = "";
                String Nbe = "";
                for (int l = 0; l < dim; l++) {
                  // Row j of da and a is the combination over species l of
                  // reorderedStoich[index][l] times row l of the original matrix, written as a
                  // "+N*expr" string.
                  daN += "+" + this.reorderedStoich[index][l] + "*" + da.get(i).get(FlArrayUtil.rowCol2Idx(dim, l, k));
                  Nbe += "+" + this.reorderedStoich[index][l] + "*" + ca.get(i).get(FlArrayUtil.rowCol2Idx(dim, l, k));
                }
                daOut[FlArrayUtil.rowCol2Idx(dim, j, k)] = daN;
                aOut[FlArrayUtil.rowCol2Idx(dim, j, k)] = Nbe;
                // f for a free species is "0" plus the same weighted sum of the original source
                // terms.
                fT += "+" + this.reorderedStoich[index][k] + "*" + f.get(i).get(k);
              }

              for (int k = 0; k < nsdim; k++) {
                String Nga = "";
                for (int l = 0; l < dim; l++) {
                  // at guards against ga values with fewer rows or columns than dim by nsdim.
                  Nga += "+" + this.reorderedStoich[index][l] + "*" + at(ga.get(i), l, k);
                }
                gaOut[j][k] = Nga;
              }

              for (int k = 0; k < dim; k++) {
                for (int m = 0; m < nsdim; m++) {
                  String Nal = "";
                  String Nbe = "";
                  for (int l = 0; l < dim; l++) {
                    // al, be and c use the same weighting on the species row l while the spatial
                    // indices m and n are carried over unchanged.
                    Nal += "+" + this.reorderedStoich[index][l] + "*" + at(al.get(i), FlArrayUtil.rowCol2Idx(dim, l, k), m);
                    Nbe += "+" + this.reorderedStoich[index][l] + "*" + at(be.get(i), FlArrayUtil.rowCol2Idx(dim, l, k), m);
                  }
                  for (int n = 0; n < nsdim; n++) {
                    String Nc = "";
                    for (int l = 0; l < dim; l++) {
                      Nc += "+" + this.reorderedStoich[index][l] + "*" + at(c.get(i), FlArrayUtil.rowCol2Idx(dim, l, k),
                                                                              FlArrayUtil.rowCol2Idx(nsdim, m, n));
                    }
                    cOut[FlArrayUtil.rowCol2Idx(dim, j, k)][FlArrayUtil.rowCol2Idx(nsdim, m, n)] = Nc;
                  }
                  alOut[FlArrayUtil.rowCol2Idx(dim, j, k)][m] = Nal;
                  beOut[FlArrayUtil.rowCol2Idx(dim, j, k)][m] = Nbe;
                }
              }

              // With rates, f becomes rad*(r0Cal[index]+0) followed by the weighted source terms;
              // rad comes from the space dimension's radial axis.
              if (r0Cal.length > 0) {
                fTmp[j] = rad + "*(" + r0Cal[index] + "+0)" + "+" + fT;
              } else {
                fTmp[j] = fT;
              }
              index = index + 1;
            } else {
              // Slave rows get their algebraic equation in parentheses, in slave order.
              fTmp[j] = "(" + this.algEqu[eqrow] + ")";
              eqrow = eqrow + 1;
            }
          }
          // da, f and ga are always replaced; c, a, al and be are replaced only in coefficient
          // form.
          da.set(i, new CoeffValue(daCal));
          f.set(i, new CoeffValue(fTmp));
          ga.set(i, new CoeffValue(gaCal));
          if (equForm.equals("coefficient")) {
            c.set(i, new CoeffValue(cCal));
            ca.set(i, new CoeffValue(aCal));
            al.set(i, new CoeffValue(alCal));
            be.set(i, new CoeffValue(beCal));
          }
        }
      }
    } else if (sdim == sdimmax - 1) {
      // g coefficient

      ApplEqu maeEqu = a.getEqu(sdimmax);
      // Boundary pass: builds a new g from flux expressions and rewrites g, r, q and h of the
      // boundary equation, reusing equFlags and reorderedStoich from the top-dimension pass.
      FemEqu oldEqu = fem.getEqu(sdimmax - 1);

      boolean[] dataUsage = maeEqu.getUsage();
      // odeUsage is the boundary-level usage derived from where the subdomain equation is used.
      boolean[] odeUsage = DomainClassifier.domainUsage(fem,
                                                        new boolean[][] {dataUsage},
                                                        new boolean[] {false},
                                                        sdimmax - 1,
                                                        sdimmax)[0];
      int[] odeInds = FlArrayUtil.boolean2Int(odeUsage);

      // Merging the existing groups with the usage groups and applying the result to both oldEqu
      // and equ keeps their group numbering aligned for the g built here.
      int[][] insInds = Equ.mergeInds(new int[][] {oldEqu.getInd(), odeInds});
      oldEqu.setInd(insInds[0]);
      oldEqu.reorder(insInds[1]);
      equ.setInd(insInds[0]);
      equ.reorder(insInds[1]);

      Coeff gOld  = oldEqu.get("g");
      Coeff QCoe  = oldEqu.get("q");
      Coeff R     = oldEqu.get("r");
      Coeff H     = oldEqu.get("h");
      // gCal starts empty with g's spec and is installed as equ's g at the end.
      Coeff gCal  = new Coeff("g", gOld.getSpec());
      int[] imInd;
      int nind = oldEqu.length();
      String[] rCal;
      String[] rOld = FlApiUtil.zeroStringArray(dim);
      String[] rTmp = FlApiUtil.zeroStringArray(dim);
      String[] HOld = FlApiUtil.zeroStringArray(dim*dim);
      String[] HCal = new String[dim*dim];
      String[] QCal = new String[dim];
      String[] fluN = new String[dim];
      String[] fluC = FlApiUtil.zeroStringArray(dim);
      String[] fluD = new String[dim];
      boolean[] indUsage = oldEqu.getIndUsage();
      String[] dimStr1 = a.getDim();
      String[] dimStr = dimStr1;

      // "u"/"d" prefix the normal components and "up"/"down" name the side operators for each flux
      // term.
      String[] ipStr = {"u", "d"};
      String[] ipStr1 = {"up", "down"};

      ApplProp prop = a.getProp("equform");
      String[] dimdStr = a.getSDim().sDimCompute();
      String[] gradStr = new String[dimdStr.length];
      for (int i = 0; i < dimdStr.length; i++) {
        // For the mode whose short name is "esst" every flux name gets a direction suffix;
        // otherwise the suffix is dropped when there is one direction.
        if (a.getRelImportInfo().getShortName().equals("esst")) {
          gradStr[i] = "_" +dimdStr[i];
        } else {
          gradStr[i] =  dimdStr.length == 1 ? "" : "_" + dimdStr[i];
        }
      }

      if (prop == null) {
        // With no equform property the diffusive flux names are used, e.g.
        // "+unx*up(dflux_c_x)+dnx*down(dflux_c_x)" inside rad*( ).
        for (int i = 0; i < dim; i++) {
          fluN[i] = rad + "*" + a.getAssign("ndflux_"+dimStr1[i]);

          String fluD1 = rad + "*" + "(";
          for (int j = 0; j < nsdim; j++) {
            for (int k = 0; k < 2; k++) {
              fluD1 += "+" + ipStr[k] + "n"+dimdStr[j] + "*" + ipStr1[k] +  "(" + a.getAssign("dflux_" + dimStr[i] + gradStr[j]) + ")" ;
            }
          }
          fluD1 += ")";

          fluD[i] = fluD1;
        }

      } else if (prop.equals("cons")) {
        // When prop equals "cons", total flux names replace the diffusive ones.
        for (int i  = 0; i < dim; i++) {
          fluN[i] = rad + "*" + a.getAssign("ntflux_"+dimStr1[i]);

          String fluD1 = rad + "*" + "(";
          for (int j = 0; j < nsdim; j++) {
            for (int k = 0; k < 2; k++) {
              fluD1 += "+" + ipStr[k] + "n"+dimdStr[j] + "*" + ipStr1[k] +  "(" + a.getAssign("tflux_" + dimStr[i] + gradStr[j]) + ")" ;
            }
          }
          fluD1 += ")";

          fluD[i] = fluD1;
        }
      } else {

        // Otherwise diffusive and convective fluxes are built separately; on a border the
        // convective part is "0".
        for (int i = 0; i < dim; i++) {
          fluN[i] = rad + "*" + a.getAssign("ndflux_"+dimStr1[i]);

          String fluD1 = rad + "*" + "(";
          String fluC1 = rad + "*" + "(";
          for (int j = 0; j < nsdim; j++) {
            for (int k = 0; k < 2; k++) {
              fluD1 += "+" + ipStr[k] + "n"+dimdStr[j] + "*" + ipStr1[k] +  "(" + a.getAssign("dflux_" + dimStr[i] + gradStr[j]) + ")" ;
              fluC1 += "+" + ipStr[k] + "n"+dimdStr[j] + "*" + ipStr1[k] +  "(" + a.getAssign("cflux_" + dimStr[i] + gradStr[j]) + ")" ;
            }
          }
          fluD1 += ")";
          fluC1 += ")";

          fluD[i] = fluD1;
          if (a.getBorder()) {
            fluC[i] = "0";
          } else {
            fluC[i] = fluC1;
          }
        }
      }

      imInd = oldEqu.getInd();
      for (int i = 0; i < nind; i++) {
        // Each group first gets rTmp as its g, then used groups are rebuilt below.
        gCal.set(i, new CoeffValue(rTmp));
        if (indUsage[i]) {
          String[] HGot = HOld;
          String[] rGot= rOld;
          String[] rRet= rTmp;
          int index = 0;
          for (int j = 0; j < dim; j++) {
            if (this.equFlags[j] == 1) {
              String rT = "0";
              String fT = "0";
              // Free rows keep their r entry; slave rows are set to "0" further down.
              QCal[j] = R.get(i).get(j);
              for (int k = 0; k < dim; k++) {
                String Qn = "";
                for (int l = 0; l < dim; l++) {
                  // Slave species l are skipped, so only free species contribute to row j of q.
                  if (!FlArrayUtil.contains(this.slaveSel, l)) {
                    Qn += "+" + this.reorderedStoich[index][l] + "*" + QCoe.get(i).get(FlArrayUtil.rowCol2Idx(dim, l, k));
                  }
                }
                HGot[FlArrayUtil.rowCol2Idx(dim, j, k)] = Qn;
                // Slave species subtract their weighted normal flux, or the up/down flux where the
                // boundary is not in odeUsage; free species add their weighted g entry and, off
                // odeUsage, their convective flux.
                if (FlArrayUtil.contains(this.slaveSel, k)) {
                  // odeUsage is read at the first position find returns for group i within imInd.
                  if (odeUsage[FlArrayUtil.find(imInd, i)[0]]) {
                    fT += "-" + this.reorderedStoich[index][k] + "*" + fluN[k];
                  } else {
                    fT += "-" + this.reorderedStoich[index][k] + "*" + fluD[k];
                  }
                } else {
                  rT  += "+" + this.reorderedStoich[index][k] + "*" + gOld.get(i).get(k);
                  if (!odeUsage[FlArrayUtil.find(imInd, i)[0]]) {
                    fT += "+" + this.reorderedStoich[index][k] + "*" + "(" + "+" + fluC[k] + ")";
                  }
                }
                // h rows of free species are copied; slave rows are zeroed in the else branch.
                HCal[FlArrayUtil.rowCol2Idx(dim, j, k)] = H.get(i).get(FlArrayUtil.rowCol2Idx(dim, j, k));
              }
              rGot[j] = rT;
              rRet[j] = fT;
              index = index + 1;
            } else {
              for (int k = 0; k < dim; k++) {
                HCal[FlArrayUtil.rowCol2Idx(dim, j, k)] = "0";
              }
              QCal[j] = "0";
            }
          }
          // The free-species g sum goes back into the old equation and the flux sum becomes the
          // new g; q and h change only in coefficient form.
          gOld.set(i, new CoeffValue(rOld));
          gCal.set(i, new CoeffValue(rTmp));

          R.set(i, new CoeffValue(QCal));
          if (equForm.equals("coefficient")) {
            QCoe.set(i, new CoeffValue(HOld));
            H.set(i, new CoeffValue(HCal));
          }
        }
      }
      equ.set("g", gCal);
    }
  }

  /**
   * Acts only at dimension nsdim - 1 with the assumption on, giving each pair its own group and
   * building g from flux jumps across the pair.
   */
  public void masterCompute(Fem fem, Equ equ, ApplMode a, int sdim)
    throws FlException {

    int nsdim = a.getNSDims();

    if (sdim == nsdim - 1) {
      if (this.get().equals("on")) {
        Pair[] method = fem.getEqu(sdim).getPairs(a);
        // One group per pair, numbered 0 to method.length - 1.
        int[] inds = FlArrayUtil.range(0, 1, method.length - 1);
        equ.setInd(inds);
        String[] dimStr = a.getDim();
        int dim = dimStr.length;
        Coeff gOld = fem.getEqu(nsdim - 1).get("g");
        Coeff gCal = new Coeff("g", gOld.getSpec());
        String rad = a.getSDim().getRadialAxis();

        ApplProp prop = a.getProp("equform");
        String[] dimdStr = a.getSDim().sDimCompute();
        String[] gradStr = new String[dimdStr.length];
        for (int i = 0; i < dimdStr.length; i++) {
          gradStr[i] = dimdStr.length == 1 ? "" : "_" + dimdStr[i];
        }


        for (int i = 0; i < method.length; i++) {
          String[] rCal = FlApiUtil.zeroStringArray(dim);

          // extVar names the pair's destination operator, applied to each flux to form the jump.
          String extVar = method[i].getDstOperator().getName();

          String[] fluN = new String[dim];
          String[] fluD = FlApiUtil.zeroStringArray(dim);

          if (prop == null) {
            for (int k = 0; k < dim; k++) {
              String fluD1 = rad + "*" + "(";
              for (int l = 0; l < nsdim; l++)  {
                String dflux1 = a.getAssign("dflux_" + dimStr[k] + gradStr[l]);
                // Each term has the form "+nx*(F-extVar(F))" for flux F, all wrapped in rad*( ).
                fluD1 += "+" + "n" + dimdStr[l] + "*" + "(" + dflux1 + "-" + extVar + "(" + dflux1 + "))";
              }
              fluN[k] = fluD1 + ")";
            }
          } else if (prop.equals("cons")) {
            for (int k = 0; k < dim; k++) {
              String fluD1 = rad + "*" + "(";
              for (int l = 0; l < nsdim; l++)  {
                String tflux1 = a.getAssign("tflux_" + dimStr[k] + gradStr[l]);
                fluD1 += "+" + "n" + dimdStr[l] + "*" + "(" + tflux1 + "-" + extVar + "(" + tflux1 + "))";
              }
              fluN[k] = fluD1 + ")";
            }
          } else {
            for (int k = 0; k < dim; k++) {
              String fluD1 = rad + "*" + "(";
              String fluD2 = rad + "*" + "(";
              for (int l = 0; l < nsdim; l++)  {
                String dflux2 = a.getAssign("dflux_" + dimStr[k] + gradStr[l]);
                String dflux3 = a.getAssign("cflux_" + dimStr[k] + gradStr[l]);
                fluD1 += "+" + "n" + dimdStr[l] + "*" + "(" + dflux2 + "-" + extVar + "(" + dflux2 + "))";
                fluD2 += "+" + "n" + dimdStr[l] + "*" + "(" + dflux3 + "-" + extVar + "(" + dflux3 + "))";
              }
              fluN[k] = fluD1 + ")";
              fluD[k] = fluD2 + ")";
            }
          }

          int index = 0;
          for (int j = 0; j < dim; j++) {
            // Slave rows of rCal are never written and stay "0".
            if (this.equFlags[j] == 1) {
              String fT = "0";
              for (int k = 0; k < dim; k++) {
                if (FlArrayUtil.contains(this.slaveSel, k)) {
                  // Slave species subtract their weighted flux jump; free species add the negated
                  // convective jump.
                  fT += "-" + this.reorderedStoich[index][k] + "*" + fluN[k];
                } else {
                  fT += "+" + this.reorderedStoich[index][k] + "*" + "(" + "-" + fluD[k] + ")";
                }
              }
              rCal[j] = fT;
              index = index + 1;
            }
          }
          gCal.set(i, new CoeffValue(rCal));
        }
        equ.set("g", gCal);
      }
    }
  }

  /**
   * For the slave side of a pair at dimension nsdim - 1 with the assumption on, every group gets
   * g's default value.
   */
  public void slaveCompute(Fem fem, Equ equ, ApplMode a, int sdim)
    throws FlException {

    int nsdim = a.getNSDims();

    if (sdim == nsdim - 1) {
      if (this.get().equals("on")) {
        Coeff gOld = fem.getEqu(nsdim - 1).get("g");
        Coeff gCal = new Coeff("g", gOld.getSpec());
        for (int i = 0; i < equ.length(); i++) {
          gCal.set(i, gCal.getDefault());
        }
        equ.set("g", gCal);
      }
    }
  }

  public void negateForLegacy(XFemImporter importer) {
    // A null version leaves all values unchanged.
    FlVersion version = importer.getMivalioVersion();
    // Files reported as MIVALIO 3.2, or as COMSOL 3.3 with a build below 350, are read with every
    // stoichiometric coefficient and rate negated.
    if (version != null && (version.isMivalio32() ||
        (version.isMivalio33() && version.build() < 350))) {
      // invert the sign of the stoichiometric coefficients and rates
      for (int i = 0; i < stoich.length; i++) {
        for (int j = 0; j < stoich[0].length; j++) {
          // Zero entries are skipped, so no negative zero is stored.
          if (stoich[i][j] != 0.0) {
            stoich[i][j] = -stoich[i][j];
          }
        }
      }

      for (int i = 0; i < r0.length; i++) {
        // A rate of exactly "0" is left as is.
        if (!r0[i].equals("0")) {
          try {
            // The negated rate is simplified when possible; if simplify throws, the expression is
            // just wrapped as -( ).
            String exp = CoreUtil.simplify("-(" + r0[i] + ")");
            r0[i] = exp;
          } catch (FlException ex) {
            r0[i] = "-(" + r0[i] + ")";
          }
        }
      }
    }
  }

}
