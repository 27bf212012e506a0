/*
 * Holds the subdomain equation settings of the in-plane wave mode and adapts them to the chosen
 * formulation and to models saved by older versions. The formulation string read from the
 * application picks, in dimCompute, which dependent variables are solved for, and computeInit and
 * getCompIndices build on that choice. Importing an old model runs three steps.
 * updateBeforeExpanding widens 2x2 material tensors to 3x3, pads initial values and converts
 * refractive-index types. updateEnumerated and updateAfterExpanding finish that work, and
 * backCompatibility converts coefficients and renames plot variables. The ntypeExisted flag
 * carries state from updateBeforeExpanding to updateEnumerated, so the former must run first.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class InPlaneWaves_Equ extends RfApplMode_Equ {

  /**
   * Set in updateBeforeExpanding, before the n coefficients are updated, to whether the imported
   * model already had the refractive-index type field; updateEnumerated runs the refractive-index
   * material update only when it is false, which is also its default.
   */
  private boolean ntypeExisted; // backwards compatibility

  public InPlaneWaves_Equ(ApplMode app, AppSpec spec) {
    super(app, spec);
  }

  public void defaults(SDim dim) {
    super.defaults(dim);

    // set default constitutive relations
    ConstitutiveRelationElectric.Instance().setDefault(this);
    ConstitutiveRelationMagnetic.Instance().setDefault(app, this);

    // The last entry of the default initial value is tied to the psi0 assignment name, leaving the
    // other entries as the parent defaults set them.
    CoeffValue defaultInit = get("init").getDefault();
    defaultInit.set(defaultInit.length() - 1, getAssign("psi0"));
  }

  /**
   * Returns the dependent variable names the current formulation solves for, picked by position
   * from the application's full name list: TEH and TEE use entry 0, TMH and TME entry 1, TMT the
   * two in-plane components plus the last entry, TETMT entries 2 to 4 plus the last, the S forms
   * entries 5 and/or 6, and any unlisted string entries 0 and 1.
   */
  public String[] dimCompute() {
    String tetmType = ((InPlaneWaves)app).getEquationFormulation();
    String[] dim = app.getDim();
    FlStringList uList = new FlStringList();
    int[] inPlane = app.getSDim().inPlaneIndices();
    int outOfPlane = app.getSDim().outOfPlaneIndex();
    if (tetmType.equals("TEH") || tetmType.equals("TEE")) {
      uList.addAll(new String[] {dim[0]});
    } else if (tetmType.equals("TMH") || tetmType.equals("TME")) {
      uList.addAll(new String[] {dim[1]});
    } else if (tetmType.equals("TET")) {
      // Vector components start at entry 2, so with out-of-plane index 2 this picks dim[4].
      uList.addAll(new String[] {dim[2+outOfPlane]});
    } else if (tetmType.equals("TMT")) {
      uList.addAll(new String[] {dim[2+inPlane[0]], dim[2+inPlane[1]]});
      uList.add(dim[dim.length-1]);
    } else if (tetmType.equals("TETMT")) {
      uList.addAll(new String[] {dim[2], dim[3], dim[4]});
      uList.add(dim[dim.length-1]);
    } else if (tetmType.equals("TES")) {
      uList.addAll(new String[] {dim[5]});
    } else if (tetmType.equals("TMS")) {
      uList.addAll(new String[] {dim[6]});
    } else if (tetmType.equals("TETMS")) {
      uList.addAll(new String[] {dim[5], dim[6]});
    } else {
      uList.addAll(new String[] {dim[0], dim[1]});
    }
    return uList.toArray();
  }

  public void computeInit(Fem fem, FemEqu femeq) throws FlException {
    super.computeInit(femeq, app.getDim());
    // In time-dependent mode the values are rewritten in place: init values are kept as written
    // and dinit values negated, and each is multiplied by the radial axis name when there is a
    // single dependent variable or, with three, for the out-of-plane component; for example one
    // variable with init 1, dinit 2 and axis r becomes 1*r and -2*r.
    if (((RfApplMode)app).isTime()) {
      Coeff dinit = femeq.get("dinit");
      Coeff init = femeq.get("init");
      String[] u = dimCompute();
      String t = app.getSDim().getRadialAxis();
      // must make deep copy of init and dinit values
      // add '-' to dinit values
      // multiply out-of-plane components by the radial axis
      String[][] evals = new String[dinit.length()][u.length];
      for (int i=0; i < init.length(); i++) {
        for (int j=0; j < u.length; j++) {
          evals[i][j] = init.get(i).get(j, 0);
          if (u.length == 1
              || (u.length == 3 && j == app.getSDim().outOfPlaneIndex())) {
            evals[i][j] = new StringBuffer().append(evals[i][j]).append("*").append(t).toString();
          }
        }
      }
      for (int i=0; i < init.length(); i++) {
        init.set(i, new CoeffValue(evals[i]));
      }
      for (int i=0; i < dinit.length(); i++) {
        for (int j=0; j < u.length; j++) {
          evals[i][j] = new StringBuffer().append("-").append(dinit.get(i).get(j, 0)).toString();
          if (u.length == 1
              || (u.length == 3 && j == app.getSDim().outOfPlaneIndex())) {
            evals[i][j] = new StringBuffer().append(evals[i][j]).append("*").append(t).toString();
          }
        }
      }
      for (int i=0; i < dinit.length(); i++) {
        dinit.set(i, new CoeffValue(evals[i]));
      }
    }
  }

  /**
   * Chooses which of the three vector components are active: outside 2D or for TETMT all three;
   * otherwise the in-plane pair when exactly one of vector-element use and plot is true, and the
   * out-of-plane index when both or neither are, so vector elements with plot false give the
   * in-plane indices.
   */
  protected int[] getCompIndices(boolean plot) {
    boolean xyz = Em_Util.usingVectorElems(app, app.getEqu(app.getSDimMax()));
    String tetmType = ((InPlaneWaves)app).getEquationFormulation();
    if (app.getNSDims() != 2 || tetmType.equals("TETMT")) {
      return new int[]{0,1,2};
    } else if (xyz ^ plot) {
      return app.getSDim().inPlaneIndices();
    } else {
      return new int[]{app.getSDim().outOfPlaneIndex()};
    }
  }


  /**
   * Runs while an older model is imported, before coefficients are expanded; each material tensor,
   * isotropic and anisotropic, is widened from 2x2 to 3x3, passing the first entry of the matching
   * isotropic default to the update.
   */
  protected void updateBeforeExpanding(XFemImporter xappimp, HashMap emap,
                                       String ptol) throws FlException {
    // update old 2x2 tensors to 3x3 tensors
    UpdateModelUtil.update2By2TensorTo3By3(xappimp, app, get(murAnisotropy.getIsotropic()),
        get(murAnisotropy.getIsotropic()).getDefault().getPlain(0,0)); // mur

    UpdateModelUtil.update2By2TensorTo3By3(xappimp, app, get(murAnisotropy.getAnisotropic()),
        get(murAnisotropy.getIsotropic()).getDefault().getPlain(0,0)); // mur tensor

    UpdateModelUtil.update2By2TensorTo3By3(xappimp, app, get(epsrAnisotropy.getIsotropic()),
        get(epsrAnisotropy.getIsotropic()).getDefault().getPlain(0,0)); // epsilonr

    UpdateModelUtil.update2By2TensorTo3By3(xappimp, app, get(epsrAnisotropy.getAnisotropic()),
        get(epsrAnisotropy.getIsotropic()).getDefault().getPlain(0,0)); // epsilonr tensor

    UpdateModelUtil.update2By2TensorTo3By3(xappimp, app, get(sigmaAnisotropy.getIsotropic()),
        get(sigmaAnisotropy.getIsotropic()).getDefault().getPlain(0,0)); // sigma

    UpdateModelUtil.update2By2TensorTo3By3(xappimp, app, get(sigmaAnisotropy.getAnisotropic()),
        get(sigmaAnisotropy.getIsotropic()).getDefault().getPlain(0,0)); // sigma tensor

    UpdateModelUtil.update2By2TensorTo3By3(xappimp, app, get(nAnisotropy.getIsotropic()),
        get(nAnisotropy.getIsotropic()).getDefault().getPlain(0,0)); // n

    UpdateModelUtil.update2By2TensorTo3By3(xappimp, app, get(nAnisotropy.getAnisotropic()),
        get(nAnisotropy.getIsotropic()).getDefault().getPlain(0,0)); // n tensor

    // All four anisotropy updates use the same maximum coefficient length taken from the expansion
    // map.
    int maxlen = getMaxCoeffLen(emap);
    epsrAnisotropy.updateOldModel(xappimp, this, emap, "epsilonr", maxlen, ptol);
    sigmaAnisotropy.updateOldModel(xappimp, this, emap, "sigma", maxlen, ptol);
    murAnisotropy.updateOldModel(xappimp, this, emap, "mur", maxlen, ptol);
    // Recorded before the n update runs, so it reflects the imported model rather than the updated
    // one.
    ntypeExisted = isField(nAnisotropy.getType());
    // Where the n update flags a domain and that domain's type, read from the permittivity
    // anisotropy's type coefficient, is n or iso_n, it becomes aniso_n; the loop runs over the
    // flags' length, so the type coefficient needs at least that many entries.
    boolean[] oldpa = nAnisotropy.updateOldModel(xappimp, this, emap, "n", maxlen, ptol);
    {
      Coeff ntype = get(epsrAnisotropy.getType());
      for (int j=0; j < oldpa.length; j++) {
        String val = ntype.get(j).getPlain(0,0);
        if (oldpa[j] && (val.equals("n") || val.equals("iso_n")))
          ntype.set(j, new CoeffValue("aniso_n"));
      }
    }

    // Convert init values of models made in 2.3
    if (app.madeFrom23Model(xappimp)) {
      String tetmType = ((InPlaneWaves)app).getEquationFormulation();
      Coeff init = get("init");
      for (int j=0; j < init.length(); j++) {
        CoeffValue val = init.get(j);
        // A one-entry value is widened to two: TEE and TEH keep it at index 0 with 0 after it,
        // other formulations move it to index 1 and put 0 at index 0, so 5 becomes (0, 5) for a TM
        // form.
        if (val.length() == 1) {
          if (tetmType.equals("TEE") || tetmType.equals("TEH")) {
            val.set(1, "0");
          } else {
            val.set(1, val.getPlain(0,0));
            val.set(0, "0");
          }
        }
      }
    }

    // pad for changed field size
    FlVersion ver = xappimp.getMivalioVersion();
    if (ver != null) {
      // Models from 3.1 or older, or 3.2 builds before 144, are rewritten from two init entries to
      // five by copying the two plain values and appending three zeros.
      if (ver.isMivalio31Orolder() || (ver.isMivalio32() && ver.build() < 144)) {
        Coeff init = get("init");
        for (int j=0; j < init.length(); j++) {
          CoeffValue val = init.get(j);
          if (val.length() == 2) {
            for (int k=0; k < 2; k++)
              val.set(k, val.getPlain(k,0));
            val.set(2, "0");
            val.set(3, "0");
            val.set(4, "0");
          }
        }
      }
    }

    if (ver != null) {
      // For 3.2 or older, or 3.3 builds before 446, every init and dinit entry is reset to its
      // plain values and padded with 0 up to the length of the dependent variable list; entries
      // already that long are only reset.
      if (ver.isMivalio32OrOlder() || (ver.isMivalio33() && ver.build() < 446)) {
        // pad init and dinit with zeros up to the number of fields
        int fs = app.getDim().length;
        Coeff init = get("init");
        {
          for (int j=0; j < init.length(); j++) {
            CoeffValue val = init.get(j);
            int l = val.length();
            for (int i=0; i < l; i++)
              val.set(i, val.getPlain(i, 0));
            for (int i=l; i < fs; i++)
              val.set(i, "0");
          }
        }
        Coeff dinit = get("dinit");
        {
          for (int j=0; j < dinit.length(); j++) {
            CoeffValue val = dinit.get(j);
            int l = val.length();
            for (int i=0; i < l; i++)
              val.set(i, val.getPlain(i, 0));
            for (int i=l; i < fs; i++)
              val.set(i, "0");
          }
        }
      }
    }
    
    if (ver != null) {
      // For 3.2 or older, or 3.3 builds before 457, TMT and TETMT models get their cporder and
      // gporder coefficients padded.
      if (ver.isMivalio32OrOlder() || (ver.isMivalio33() && ver.build() < 457)) {
        String tetmType = ((InPlaneWaves)app).getEquationFormulation();
        if (tetmType.equals("TMT") || tetmType.equals("TETMT")) {
          padCoeffValues(get("cporder"));
          padCoeffValues(get("gporder"));
        }
      }
    }
  }


  /**
   * Applies the refractive-index material update only to models that lacked the n type field, as
   * recorded by updateBeforeExpanding, and always returns an empty array.
   */
  protected Object[][] updateEnumerated(XFemImporter xappimp, HashMap proptyperepl,
               Fem fem, String ptol) {
    if (!ntypeExisted)
      RefractiveIndex.updateMatParams(xappimp, app, this, nAnisotropy, epsrAnisotropy);
    return new Object[0][0];
  }

  /**
   * After expansion, each of the four anisotropic tensors has its sub-tensor zeroed according to
   * the space dimension.
   */
  protected void updateAfterExpanding(XFemImporter xappimp, HashMap emap,
                                      String ptol) throws FlException {
    UpdateModelUtil.zeroOutSubTensor(get(murAnisotropy.getAnisotropic()), app.getSDim());
    UpdateModelUtil.zeroOutSubTensor(get(epsrAnisotropy.getAnisotropic()), app.getSDim());
    UpdateModelUtil.zeroOutSubTensor(get(sigmaAnisotropy.getAnisotropic()), app.getSDim());
    UpdateModelUtil.zeroOutSubTensor(get(nAnisotropy.getAnisotropic()), app.getSDim());
  }


  protected void backCompatibility(Fem currFem, XFemImporter previousModel,
                                   String ptol) throws FlException {
    FlVersion ver = previousModel.getMivalioVersion();
    resetSrcPointGuess();
    String tetmType = ((RfApplMode)app).getEquationFormulation();
    // Models from 3.3 or older get isotropic values converted to tensor coefficients: mu for
    // E-field, TET and TETMT, and epsilon, sigma and n for H-field, TMT and TETMT, so TETMT gets
    // all four; newer models go through updateAnisoCoeffs instead.
    if (ver != null && ver.isMivalio33OrOlder()) {
      if (((RfApplMode)app).isEfield()
          || tetmType.equals("TET") || tetmType.equals("TETMT")) {
        Anisotropy.updateIsoToAnisoCoeff(this, "mur", "murtensor", "mutype");
      }
      if (((RfApplMode)app).isHfield()
          || tetmType.equals("TMT") || tetmType.equals("TETMT")) {
        Anisotropy.updateIsoToAnisoCoeff(this, "epsilonr", "epsrtensor", "epstype");
        Anisotropy.updateIsoToAnisoCoeff(this, "sigma", "sigmatensor", "sigtype");
        Anisotropy.updateIsoToAnisoCoeff(this, "n", "ntensor", "ntype");
      }
    } else {
      updateAnisoCoeffs();
    }

    // rename old dependent variable names in the plot shape
    if (app.getSDim().isAxisymmetric() && !tetmType.equals("TMT")) {
      String[] od = dimCompute();
      FlHashMap dimMap = ((RfApplMode)app).getOldDim();
      // Returning here skips only this renaming, as it is the last step.
      if (dimMap == null || dimMap.size() == 0)
        return;
      String[] plotU = app.getShape(0);
      for (int k=0; k < plotU.length; k++) {
        for (int j=0; j < od.length; j++)
          if (dimMap.containsKey(od[j]))
            plotU[k] = plotU[k].replaceAll((String)dimMap.get(od[j]), od[j]);
      }
      app.setShape(0, plotU);
    }
  }

}
