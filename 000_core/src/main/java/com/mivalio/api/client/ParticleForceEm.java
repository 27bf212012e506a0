package com.mivalio.api.client;

public class ParticleForceEm {
}
