package com.mivalio.api.client;

import com.mivalio.api.server.ApplMode;

/**
 * A force on particles that an application mode offers to particle tracing, given by the
 * (assigned) names of the field variables it is computed from.
 */
public abstract class ParticleForce {

  protected final ApplMode mode;

  protected ParticleForce(ApplMode mode) {
    this.mode = mode;
  }
}
