package com.mivalio.em;

import java.util.HashMap;

/**
 * Biasing of an electrostatics mode. The maps tie a variable or coefficient name to the suffixes it
 * carries: vectorType (one per coordinate), scalarType (none) or tensorType (one per coordinate
 * pair). D is the base quantity, rho the extra one, and the permittivity is what a harmonic mode
 * takes over from this mode as its bias.
 */
public abstract class BiasingSpec extends AcdcBase {

  protected String[] vectorType;
  protected String[] scalarType;
  protected String[] tensorType;

  public BiasingSpec(AcdcApplMode mode) {
    super(mode);
    vectorType = computeNames;
    scalarType = blankNames;
    tensorType = pairNames;
  }

  public abstract HashMap getDVarMap();

  public abstract HashMap getRhoVarMap();

  public abstract HashMap getEpsilonVarMap();

  public abstract HashMap getEmptyVarMap();

  public HashMap getBaseMap() {
    return getDVarMap();
  }

  public HashMap getExtraMap() {
    return getRhoVarMap();
  }

  public HashMap getCoupledMap() {
    return getEpsilonVarMap();
  }

  public HashMap getOverrideMap() {
    return getEmptyVarMap();
  }
}
