/*
 * Abstract base for the ACDC application modes: by default a static, coefficient-form mode that
 * supplies vacuum constants, picks a preferred plot dimension from which derived variables are
 * present, and builds extra elements from global variables, periodic couplings and sector maps.
 * Helper objects for floating potentials, ports, periodic boundaries and sectors are created
 * lazily by the set methods and read by the get methods; elemCompute reads the periodic and sector
 * helpers, so those must be set first. Choosing a mode in the "biasapplmode" property makes this
 * mode mixed AC. On import, oldDim taken from an empty mode both flags a changed dimension count
 * and renames solver components in axisymmetric models.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemElConst;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class AcdcApplMode extends ApplMode {
  protected static boolean useSeg = false;
  protected AcdcBase biasing;
  
  protected FloatingPotential fpInfo;
  protected PortEquation portInfo;
  protected PeriodicBoundary periodicInfo;
  protected SectorFloatingPotential sectorInfo;
  /**
   * Maps current dependent-variable names to the names used in the imported model; copied in
   * readEmptyApplMode, and any entry means the dimensions changed.
   */
  protected FlHashMap oldDim;
  
  public AcdcApplMode(ApplModeArgs args, int iNum) {
    super(args, iNum);
  }
  
  public AcdcApplMode(EmptyApplModeArgs args, int iNum) {
    super(args, iNum);
  }
  
  public String[] getModules() {
    return new String[] { "ACDC" };
  }
  
  public String getForm() {
    return "coefficient";
  }
  
  /**
   * Lists every entity dimension from 0 through the space dimension count; for example, sDim 2
   * gives {0, 1, 2}.
   */
  public int[] getEDims() {
    int sDim = getNSDims();
    int[] ret = new int[sDim+1];
    for (int i = 0; i < sDim+1; i++)
      ret[i] = i;
    return ret;
  }
  
  public boolean backgroundFieldIsBr() {
    return false;
  }
  
  /**
   * Final, so it depends only on getModules; a subclass that overrides getModules without "ACDC"
   * is no longer a module.
   */
  public final boolean isModule() {
    return FlStringUtil.contains(getModules(), "ACDC");
  }
  
  public boolean isReduced() {
    return false;
  }
  
  public boolean isHarmonic() {
    return false;
  }
    
  public boolean isTime() {
    return false;
  }
  
  public boolean isStatic() {
    return true;
  }
  
  public boolean gaugeFixing() {
    return false;
  }
  
  /**
   * ORs over all pair dimensions; a dimension without a pair equation is skipped, so the result is
   * false when none has pairs.
   */
  public boolean hasPair() {
    int[] dims = getPairEDims();
    boolean hasPair = false;
    for (int j = 0; j < dims.length; j++) {
      ApplEqu pe = getPairEqu(dims[j]);
      if (pe != null)
        hasPair |= pe.getPairs().length > 0;
    }
    return hasPair;
  }
  
  /**
   * Frequency nu is added only for subclasses that return true from isHarmonic, since this base
   * returns false.
   */
  public Variables defaultVar() {
    Variables ret = new Variables();
    ret.set("epsilon0", "8.854187817e-12", "Permittivity_of_vacuum");
    ret.set("mu0", "4*pi*1e-7", "Permeability_of_vacuum");
    ret.setDimension("epsilon0", "permittivity");
    ret.setDimension("mu0", "electric permeability");
    if (isHarmonic()) {
      ret.set("nu", "50", "Frequency");
      ret.setDimension("nu", "frequency");
    }
    return ret;
  }
  
  /**
   * Returns the index of the first description that matches: "energy density" when any energy
   * variable is assigned, "pressure" only when none is, "heat flux" when a Poynting or Qs variable
   * is. For example, {"pressure", "energy density"} with We present skips index 0 and returns 1.
   * Without a match, the result is 0.
   */
  public int getPreferredDimension(String[] dimDescr, HashSet varNames) {
    for (int i = 0; i < dimDescr.length; i++) {
      if (dimDescr[i].equals("energy density") && 
          (varNames.contains(getAssign("We")) || 
           varNames.contains(getAssign("Wm")) || 
           varNames.contains(getAssign("W")) || 
           varNames.contains(getAssign("Weav")) || 
           varNames.contains(getAssign("Wmav")) || 
           varNames.contains(getAssign("Wav"))))
        return i;
      else if ((dimDescr[i].equals("pressure") &&
           (!varNames.contains(getAssign("We")) && 
           !varNames.contains(getAssign("Wm")) && 
           !varNames.contains(getAssign("W")) && 
           !varNames.contains(getAssign("Weav")) && 
           !varNames.contains(getAssign("Wmav")) &&
           !varNames.contains(getAssign("Wav")))))
        return i;
      else {
        // Collects the per-component names, "Po" plus each space dimension with and without the
        // "av" suffix.
        boolean varFound = false;
        String[] sDims = getSDim().getSDim();
        for (int k = 0; k <sDims.length; k++) {
          varFound |= varNames.contains(getAssign("Po"+sDims[k]+"av"));
          varFound |= varNames.contains(getAssign("Po"+sDims[k]));
        }
        if (dimDescr[i].equals("heat flux") && 
            (varNames.contains(getAssign("normPoav")) || 
             varNames.contains(getAssign("normPo"))   || 
             varNames.contains(getAssign("nPo"))      || 
             varNames.contains(getAssign("nPoav"))    || 
             varNames.contains(getAssign("Ponav"))    || 
             varFound                                 || 
             varNames.contains(getAssign("Qs"))       || 
             varNames.contains(getAssign("Qsav"))))
          return i;
      }
    }
    return 0;
  }
  
  
  /**
   * Set target and its derivatives to source and its derivatives.
   */
  public final void setAssignAndDerivatives(String target, String source) {
    // Maps the plain name, the "t" and "tt" time derivatives and one spatial derivative per space
    // dimension; for example, target A, source B and dims x, y map A, At, Att, Ax and Ay. cDims
    // must hold at least getSDimMax entries.
    String[] cDims = getSDim().sDimCompute();
    int sDim = getSDimMax();
    setAssign(target, getAssign(source));
    setAssign(target+"t",  getAssign(source+"t"));
    setAssign(target+"tt", getAssign(source+"tt"));
    for (int i = 0; i < sDim; i++)
      setAssign(target+cDims[i], getAssign(source+cDims[i]));
  }
  
  /**
   * Set assignment for a vector target and its derivatives to source and its derivatives.
   */
  public final void setVectorAssignAndDerivatives(String tarName, String[] variables) {
    String[] cDims = getSDim().sDimCompute();
    // Stops at the shorter array, so extra variables or extra dimensions are ignored.
    for (int i = 0; i < cDims.length && i < variables.length; i++) { 
      setAssignAndDerivatives(tarName+cDims[i], variables[i]);
    }
  }

  // Methods {get, set} * {FloatingPotential, PortInfo, PeriodicBoundary, SectorFloatingPotential}:
  
  public FloatingPotential getFloatingInfo() {
    // Stays null until setFloatingInfo runs.
    if (fpInfo == null)
      return null;
    return fpInfo;
  }
  
  /**
   * Creates the helper once; later calls return the existing one even for a different fem.
   */
  public FloatingPotential setFloatingInfo(Fem fem) {
    if (fpInfo == null)
      return fpInfo = new FloatingPotential(fem, this);
    else
      return fpInfo;
  }
  
  public PortEquation getPortInfo() {
    if (portInfo == null)
      return null;
    return portInfo;
  }
  
  public PortEquation setPortInfo(Fem fem) {
    if (portInfo == null)
      return portInfo = new PortEquation(fem, this);
    else
      return portInfo;
  }
    
  public PeriodicBoundary getPeriodicInfo() {
    if (periodicInfo == null)
      return null;
    return periodicInfo;
  }
  
  /**
   * Unlike the other set methods, this one also rebuilds the helper when it was made for another
   * model.
   */
  public PeriodicBoundary setPeriodicInfo(Fem fem) {
    // one per model: the boundaries classified for an earlier one would add up with these
    if (periodicInfo == null || periodicInfo.fem != fem)
      return periodicInfo = new PeriodicBoundary(fem, this);
    else
      return periodicInfo;
  }
  
  public SectorFloatingPotential getSectorInfo() {
    if (sectorInfo == null)
      return null;
    return sectorInfo;
  }
  
  public SectorFloatingPotential setSectorInfo(Fem fem) {
    if (sectorInfo == null)
      return sectorInfo = new SectorFloatingPotential(fem, this);
    else
      return sectorInfo;
  }
  
  
  public Elem[] elemCompute(Fem fem, int[] cd) throws FlException {
    ArrayList elems = new ArrayList();
    ElemElConst el = new ElemElConst();
    // Each global variable becomes a constant named with this mode's assign suffix; no constant
    // element is added when there are none.
    Variables vg = ((AcdcBaseVarData)getVarData()).getGlobalVars();
    String[] globVars = vg.getNames();
    if (globVars.length > 0) {
      for (int i = 0; i < globVars.length; i++)
        el.addVar(globVars[i]+getAssignSuffix(),vg.getScalarValue(globVars[i]));
      elems.add(el);
    }

    // Both helpers are used without a null check, so setPeriodicInfo and setSectorInfo must have
    // run; a default element name starting with "Vec" selects vector coupling.
    getPeriodicInfo().addPeriodicCoupling(elems, getElemDefault().startsWith("Vec"));
    getSectorInfo().addSectorMaps(elems);
    Elem[] elArray = new Elem[elems.size()];
    elems.toArray(elArray);

    return elArray;
  }
  
  public boolean[] propConvert(Fem fem, HashMap varnames2ind) {
    ConstitutiveRelationMagnetic crmg =  ConstitutiveRelationMagnetic.Instance();
    // In harmonic modes, any isotropic or anisotropic nonlinear magnetic relation in the
    // highest-dimension equation is changed to the tensor type.
    Coeff cmag = crmg.getCoeff(getEqu(getSDimMax()));
    if (cmag != null) {
      for (int i = 0, I = cmag.length(); i < I; ++i) {
        String pstr = cmag.get(i).getPlain(0, 0);
        if (isHarmonic() && (pstr.equals(crmg.getNonlinearType())
                             || pstr.equals(crmg.getAnisoNonlinearType())))
          cmag.get(i).set(0, crmg.getTensorType());
      }
    }
    // Both returned flags are always false.
    boolean[] ret = new boolean[2];
    return ret;
  }
  
  public boolean isBiasApplMode() {
    // Only static or transient modes can act as the bias for another mode.
    return isStatic() || isTime();
  }
  
  public boolean isMixedAC() {
    return getBiasApplMode() != null;
  }
  
  public AcdcApplMode getBiasApplMode() {
    BiasApplProp prop = (BiasApplProp)getProp("biasapplmode");
    if (prop==null)
      return null;
    return prop.getBiasApplMode();
  }
  
  public AcdcBase getBiasing() {
    return biasing;
  }
  
  public void setBiasing(AcdcBase biasing) {
    this.biasing = biasing;    
  }
  
  public void verifyProp(Fem fem) {
    // Choices are refreshed first; if the stored choice then resolves to no mode, the property
    // falls back to "none".
    if (getProp("biasapplmode") != null) {
      ((BiasApplProp)getProp("biasapplmode")).updateChoices(fem, this);
      if (getBiasApplMode() == null)
        getProp("biasapplmode").set("none");
    }
  }
  
  public void updateAfterAllApplsAreImported(Fem fem, XFemImporter importer, 
      String xmlLoc) throws FlException {
    // Runs after every mode is imported, so the choices can list the other modes; checkValue
    // reports against the property's XML location.
    if (getProp("biasapplmode") != null) {
      ((BiasApplProp)getProp("biasapplmode")).updateChoices(fem, this);
      ((BiasApplProp)getProp("biasapplmode")).checkValue(importer, 
          xmlLoc + ".prop.biasapplmode");
    }
  }
  
  public boolean redrawEquDlgOnPropChange(ApplMode aModeP) {
    // Only a mixed-AC mode redraws, and only when the changed mode is its bias mode.
    return isMixedAC() ? aModeP.equals(getBiasApplMode()) : false;
  }
  
  public String getBndType() {
    return "type";
  }
  
  public void fixInvalidTypes(Fem fem) {
    super.fixInvalidTypes(fem);
    /* Boundaries reported as invalid by varData on a clone get their default
     * boundary type; repeat until varData no longer reports any. */
    boolean retry = true;
    while (retry) {
      retry = false;
      // varData runs on a clone so that a failing trial leaves this mode untouched; only the type
      // corrections below change it.
      AcdcApplMode clone = (AcdcApplMode)clone();
      try {
        clone.varData(fem, new int[0], false);
      } catch (FlException exception) {
        ArrayList pairs = exception.getParameterPairs();
        for (int k = 0; k < pairs.size(); k++) {
          String[][] parameterPairs = (String[][])pairs.get(k);
          for (int i = 0; i < parameterPairs.length; i++) {
            // A "Boundaries" entry holds a comma-separated list of boundary numbers; each gets the
            // default type for its classified domain type.
            if (parameterPairs[i][0].equals("Boundaries")) {
              String[] bnds = FlStringUtil.strSplit(parameterPairs[i][1], ',');
              ApplEqu domEqu = getEqu(getSDimMax() - 1);
              int[] bndtypes = domainClassifier().getDomainTypes(
                  this, fem, getSDimMax() - 1);
              int[] bndinds = domEqu.getInd();
              int[] indices = new int[bnds.length];
              for (int j = 0; j < indices.length; j++) {
                // Converts from 1-based numbers to 0-based indices; for example, "3,5" gives
                // indices 2 and 4.
                indices[j] = Integer.parseInt(bnds[j]) - 1;
                Coeff type = domEqu.get(getBndType());
                type.set(bndinds[indices[j]], type.getDefault(
                    bndtypes[indices[j]], domainClassifier()));
              }
              // Loops until varData succeeds or its exception names no boundaries.
              retry = true;
            }
          }
        }
      }
    }
  }
  
  public boolean numberOfDimsHaveChanged(XFemImporter xmle) {
    // Also reports a change when the imported empty mode carried any old dimension names.
    boolean ret = super.numberOfDimsHaveChanged(xmle);
    if (ret)
      return ret;
    
    if ((oldDim != null) && (oldDim.size() > 0)) {
      ret = true;
    }
    
    return ret;
  }
  
  protected void readEmptyApplMode(ApplMode appl) {
    // The caller must pass an AcdcApplMode, or the cast fails.
    oldDim = ((AcdcApplMode)appl).oldDim;
  }
  
  public FlHashMap getOldDim() {
    return oldDim;
  }
  
  public void updateSolverSettingsAtImport(ModelImporter xmle, FlProperties prop) {    
    // Update field components if axi-symmetric model:
    if ((getSDim().isAxisymmetric()) && (oldDim != null) && (oldDim.size() > 0)) {
      try {
        String[] currDims = getEqu(getSDimMax()).dimCompute();
        String[] solcomps = FlParser.parseStringVector(prop.getString("solcomp"));
        String[] outcomps = FlParser.parseStringVector(prop.getString("outcomp"));
        for (int i = 0; i < currDims.length; i++) {
          if (oldDim.containsKey(currDims[i])) {
            String oldname = (String)oldDim.get(currDims[i]);
            for (int j = 0; j < solcomps.length; j++) {
              if (solcomps[j].equals(oldname))
                solcomps[j] = currDims[i];
            }
            for (int j = 0; j < outcomps.length; j++) {
              if (outcomps[j].equals(oldname))
                outcomps[j] = currDims[i];
            }            
          }
        }
        prop.init("solcomp", CommandUtil.delimitedString(solcomps, ","));
        prop.init("outcomp", CommandUtil.delimitedString(outcomps, ","));
      } catch (FlException fe) {
      }
    }
  }

}
