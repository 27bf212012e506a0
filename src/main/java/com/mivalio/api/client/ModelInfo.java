package com.mivalio.api.client;

import java.io.Serializable;

/** The model information entry of a model file ("modelinfo"). */
public class ModelInfo implements Serializable {

  private static final long serialVersionUID = 1L;
}
