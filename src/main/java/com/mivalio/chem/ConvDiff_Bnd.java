/*
 * Boundary equation shared by modes that report isConvDiff, isElectroKF or isMaxwStef. compute
 * turns each boundary's per-species type selection into q, g, h and r coefficient strings, using
 * the owning mode's equation form, pseudo flag and pair handling. buildFlux supplies the up/down
 * convective flux used there and by the mode's globalCompute. The update methods adjust stored
 * coefficients when older models are imported, truncating levels for isMaxwStef modes and renaming
 * enumerated values and coefficients.
 */
package com.mivalio.chem;

import com.mivalio.api.ThinLayerSlitBnd;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class ConvDiff_Bnd extends ApplEqu {

  public ConvDiff_Bnd(ChemApplMode cam, AppSpec as) {
    super(cam, as, cam.getNSDims()-1);
  }

  public void defaults(SDim sdim) {
    String[] typeDefaults;
    // Modes flagged isMaxwStef have one fewer boundary species than dependent variables.
    if (!((ChemApplMode) app).isMaxwStef())
      typeDefaults = new String[app.getDim().length];
    else
      typeDefaults = new String[app.getDim().length-1];
    for (int i=0; i<typeDefaults.length; i++)
      typeDefaults[i] = "N0";
    get("type").setDefault(new CoeffValue(typeDefaults));
    // The same array, refilled with cont, becomes the default under the keys 3 and 50.
    for (int i=0; i<typeDefaults.length; i++)
      typeDefaults[i] = "cont";
    get("type").setDefault(3,new CoeffValue(typeDefaults));
    get("type").setDefault(50, new CoeffValue(typeDefaults));
    // Only isConvDiff and isElectroKF modes get a default d of 1, the coefficient that
    // slaveCompute passes to ThinLayerSlitBnd.
    if (((ChemApplMode) app).isConvDiff() || ((ChemApplMode) app).isElectroKF())
      get("d").setDefault(new CoeffValue("1"));
  }

  /** Return an array of independent variable names */
  public String[] dimCompute() {
    // Boundaries (edim up to sdimMax-1) get the species names, with the last one dropped for
    // isMaxwStef modes, so {w1, w2, w3} gives {w1, w2}; higher dimensions get none.
    if (getEDim() <= app.getSDimMax()-1) {
      if (((ChemApplMode) app).isMaxwStef()) {
	String[] dims = new String[app.getDim().length-1];
	System.arraycopy(app.getDim(), 0, dims, 0, dims.length);
	return dims;
      } else
	return app.getDim();
    } else
      return new String[0];
  }

  protected void slaveCompute(Fem fem, FemEqu fe) throws FlException {
    super.slaveCompute(fem, fe);
    if (((ChemApplMode) app).isConvDiff() || ((ChemApplMode) app).isElectroKF()) {
      String[] dims = dimCompute();
      String z = app.getSDim().getRadialAxis();
      // Each species gets a boundary diffusion name such as Dbnd_c1 for the thin-layer computation
      // of the tl type.
      String[] Deff = new String[dims.length];
      for (int i=0; i<Deff.length; i++)
	Deff[i] = "Dbnd" + "_" + dims[i];
      ThinLayerSlitBnd.slaveCompute(app, this, fe, "type", "tl", dims, z, Deff, "d");
    }
  }

  /** Compute the boundary conditions */
  public void compute(Fem fem, FemEqu fe) {
    Coeff type = get("type");
    Coeff q = fe.get("q");
    Coeff g = fe.get("g");
    Coeff h = fe.get("h");
    Coeff r = fe.get("r");
    String[] velocity = new String[] {"u","v","w"};
    int sdim = app.getNSDims();
    String[] dims = app.getEqu(sdim-1).dimCompute();
    String z = app.getSDim().getRadialAxis();
    String[] sDims = app.getSDim().sDimCompute();
    String form = new String();
    if (app.getProp("equform") != null)
      form = app.getProp("equform").get();
    boolean pseudo = ((ChemApplMode) app).isPseudo();

    // Sort unique pairs
    if (form.equals("noncons") && handlingPairs()) {
      int[] inds = FlArrayUtil.range(0, 1, pairs.length-1);
      int[][] newInds = Equ.mergeInds(new int[][] { fe.getInd(), this.getInd(), inds });
      fe.reorder(newInds[1]);
      fe.setInd(inds);
      this.reorder(newInds[2]);
      this.setInd(inds);
    }

    for (int i=0; i<this.length(); i++) {
      // Each boundary starts from the defaults, so only the chosen type's terms end up written.
      q.set(i, q.getDefault());
      g.set(i, g.getDefault());
      h.set(i, h.getDefault());
      r.set(i, r.getDefault());
      for (int j=0; j<dims.length; j++) {
	String typeS = type.get(i).get(j);
	String extCompS = "";
	if (!((ChemApplMode) app).isMaxwStef())
	  extCompS = "_" + dims[j];
	// Type entries are compared in parenthesized form. The index j*(1+dims.length) addresses the
	// diagonal of the species-by-species matrix; for example, with two species it hits entries 0
	// and 3.
	if (typeS.equals("(N)") || typeS.equals("(N0)")) {
	  CoeffValue qTemp = q.get(i);
	  // Conservative and pseudo forms get no convective q. Otherwise q is minus z times the sum
	  // over space dimensions of normal times velocity, scaled by rho for isMaxwStef modes.
	  if (form.equals("cons") || pseudo)
	    qTemp.set(j*(1+dims.length), "0");
	  else {
	    String qTempS = "";
	    for (int n=0; n<sdim; n++) {
	      qTempS = qTempS + "-" + z + "*" + getAssign("n"+sDims[n]) + "*" +
	      getAssign(velocity[n] + extCompS);
	      if (((ChemApplMode) app).isMaxwStef())
		qTempS = qTempS + "*" + getAssign("rho");
	    }
	    qTemp.set(j*(1+dims.length), qTempS);
	  }
	  // Only (N) adds the inward flux z*N for the species; (N0) leaves g at its default.
	  if (typeS.equals("(N)")) {
	    g.get(i).set(j, z + "*" +
	                 getAssignOrZero("N_" + dims[j]
                                         , i));
	  }
	} else if (typeS.equals("(dN)") || typeS.equals("(cont)")) {
	  if (typeS.equals("(dN)"))
	    g.get(i).set(j, z + "*" +
	                 getAssignOrZero("N_" + dims[j]
                                         , i));
	  if (form.equals("noncons")) {
	    CoeffValue qTemp = q.get(i);
	    // Without pairs, the convective flux uses the up/down expression; with pairs, the
	    // destination operator of pair i wraps the flux instead.
	    if (!handlingPairs())
	      qTemp.set(j*(1+dims.length), "-" + this.fluxExpression(j));
	    else {
	      String[] coeff = new String[] { pairs[i].getDstOperator().getName(), "" };
	      String[] arg1 = new String[] { "", "" };
	      String[] arg2 = new String[] { "", "" };
	      qTemp.set(j*(1+dims.length), "-"+this.buildFlux(j, coeff, arg1, arg2));
	    }
	  }
	} else if (typeS.equals("(Nc)") && form.equals("cons")) {
	  CoeffValue qTemp = q.get(i);
	  String qTempS = "";
	  for (int n=0; n<sdim; n++) {
	    qTempS = qTempS + "+" + z + "*" + getAssign("n"+sDims[n]) + "*" +
	      getAssign(velocity[n] + extCompS);
	    if (((ChemApplMode) app).isMaxwStef())
	      qTempS = qTempS + "*" + getAssign("rho");
	  }
	  qTemp.set(j*(1+dims.length), qTempS);
	  q.set(i, qTemp);
	} else if (typeS.equals("(C)")) {
	  // (C) sets h to 1 and r to the stored value. With species c the r string is the assigned
	  // c0_c plus 0; for isMaxwStef modes it is the w0 value plus eps.
	  String Dwall = new String();
	  String Dfactor = new String();
	  String rho;
	  if (!((ChemApplMode) app).isMaxwStef()) {
	    rho = "c0";
	    Dwall = "0";
	  } else {
	    rho = "w0";
	    Dfactor = "eps";
	  }
	  CoeffValue h3 = h.get(i);
	  CoeffValue r2 = r.get(i);
	  h3.set(j*(1+dims.length), "1");
	  r2.set(j, getAssignOrZero(rho + "_" + dims[j]
                                    , i) +
                    "+" + Dfactor + Dwall);
	  h.set(i, h3);
	  r.set(i, r2);
	}
      }
    }
  }

  protected void updateBeforeExpanding(XFemImporter xf, HashMap param, String vPref) throws FlException {
    // Only isMaxwStef modes need truncation, to the species count plus one levels.
    if (!((ChemApplMode) app).isMaxwStef())
      return;

    Coeff newCoeff = (Coeff) param.get("w");
    int nLev = dimCompute().length+1;
    if (newCoeff != null)
      UpdateModelUtil.truncateLastLevel2(newCoeff, nLev);

    // Models reported by madeFrom23Model also have their N and type coefficients truncated.
    if (app.madeFrom23Model(xf)) {
      UpdateModelUtil.truncateLastLevel2(get("N"), nLev);
      UpdateModelUtil.truncateLastLevel2(get("type"), nLev);
    }
  }

  protected Object[][] updateEnumerated(XFemImporter xf, HashMap param, Fem fem, String vPref) {
    boolean madeFrom23 = app.madeFrom23Model(xf);
    Coeff type = get("type");
    // An enumerated value w or c in type becomes C, matching the (C) branch in compute.
    if (((ChemApplMode) app).isMaxwStef())
      UpdateModelUtil.updateEnumeratedValue(type, "w", "C");
    else
      UpdateModelUtil.updateEnumeratedValue(type, "c", "C");
    // Boundary types are then remapped by updateBoundaryBorder: models from madeFrom23Model remap
    // No, N and Nc, and others remap only No.
    if (madeFrom23)
      return new Object[][] { UpdateModelUtil.updateBoundaryBorder(this, app, type, 
                                                  new String[] {"No", "N", "Nc"},
						  new String[] {"N0", "N", "Nc"},
						  new String[] {"cont", "dN", "cont"},
						  fem) };
    else
      return new Object[][] { UpdateModelUtil.updateBoundaryBorder(this, app, type,
                                                  new String[] {"No"},
                                                  new String[] {"N0"},
                                                  new String[] {"cont"},
                                                  fem) };
  }

  protected void updateAfterExpanding(XFemImporter xf, HashMap param, String vPref) throws FlException {
    // The coefficient name c or w is renamed to c0 or w0, the names compute reads for (C).
    if (((ChemApplMode) app).isMaxwStef())
      UpdateModelUtil.updateCoeffToNewName(this, xf, "w", "w0", param, vPref);
    else
      UpdateModelUtil.updateCoeffToNewName(this, xf, "c", "c0", param, vPref);
  }

  public String fluxExpression(int index) {
    // Two sides: the first group is prefixed u and suffixed _up, and the second is prefixed d and
    // suffixed _down.
    String[] coeff = new String[] {"", ""};
    String[] arg1 = new String[] {"_up", "_down"};
    String[] arg2 = new String[] {"u", "d"};

    return this.buildFlux(index, coeff, arg1, arg2);
  }

  private String buildFlux(int index, String[] coeff, String[] arg1, String[] arg2) {
    int sdim = app.getNSDims();
    String[] sDims = app.getSDim().sDimCompute();
    String[] velocity = new String[] {"u","v","w"};
    String[] dims = app.getEqu(sdim-1).dimCompute();
    String J3 = "";
    if (!((ChemApplMode) app).isMaxwStef())
      J3 = "_" + dims[index];
    String fluxStr;
    String z = app.getSDim().getRadialAxis();
    // The result has the form z*(coeff0(terms)+coeff1(terms)), where each term is arg2 + n + space
    // name + * + assigned velocity + arg1. For example, in 2D with space names x and y, the first
    // group from fluxExpression reads unx*…_up+uny*…_up.
    fluxStr = z + "*(";
    for (int j=0; j<2; j++) {
      if (j > 0)
        fluxStr = fluxStr + "+";
      fluxStr = fluxStr + coeff[j] + "(";
      for (int k=0; k<sdim; k++) {
        if (k > 0)
          fluxStr = fluxStr + "+";
        fluxStr = fluxStr + arg2[j] + "n" + sDims[k] + "*" +
          getAssign(velocity[k] + J3) + arg1[j];
        if (((ChemApplMode) app).isMaxwStef())
          fluxStr = fluxStr + "*" + getAssign("rho") + arg1[j];
      }
      fluxStr = fluxStr + ")";
    }
    return fluxStr + ")";
  }
}
