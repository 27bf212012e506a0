package com.mivalio.api;

public class ThinLayerSlitBnd {
}
