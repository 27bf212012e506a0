package com.mivalio.api.client;

import com.mivalio.api.server.ApplMode;

/**
 * The drag of a fluid on a particle (Khan and Richardson's drag law), from the fluid velocity
 * components, density and dynamic viscosity.
 */
public class ParticleForceKhan extends ParticleForce {

  protected final String[] velocity;
  protected final String density;
  protected final String viscosity;

  public ParticleForceKhan(ApplMode mode, String[] velocity, String density, String viscosity) {
    super(mode);
    this.velocity = velocity;
    this.density = density;
    this.viscosity = viscosity;
  }
}
