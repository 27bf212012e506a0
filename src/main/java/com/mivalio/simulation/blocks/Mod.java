package com.mivalio.simulation.blocks;

import java.io.Serializable;
import java.util.LinkedHashMap;

/** Modifications of the parameters of a block instance: parameter name to value. */
public class Mod implements Serializable {
  private static final long serialVersionUID = 1L;

  private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

  public void add(String name, String value) {
    values.put(name, value);
  }

  /** The value given for a parameter, null if none. */
  public String get(String name) {
    return values.get(name);
  }

  public String[] getNames() {
    return values.keySet().toArray(new String[0]);
  }
}
