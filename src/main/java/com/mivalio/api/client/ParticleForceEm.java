package com.mivalio.api.client;

import com.mivalio.api.server.ApplMode;

/**
 * The electromagnetic force q(E + v x B) on a charged particle. Either field may be missing
 * (null): an electrostatic mode gives E only, a magnetostatic one B only.
 */
public class ParticleForceEm extends ParticleForce {

  protected final String[] electricField;
  protected final String[] magneticFluxDensity;

  public ParticleForceEm(ApplMode mode, String[] electricField, String[] magneticFluxDensity) {
    super(mode);
    this.electricField = electricField;
    this.magneticFluxDensity = magneticFluxDensity;
  }
}
