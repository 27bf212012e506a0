/*
 * Defines the "comps" property, choosing in-plane (2) or all three (3) field components with
 * default 3, and needElementReset returns true.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplProp;

public class FieldComponentsProp extends ApplProp {

  public FieldComponentsProp() {
    super("comps", "Field_components", new String[]{"2", "3"},
            new String[]{"In-plane_components", "All_three_components"}, "3");
  }

  @Override
  public boolean needElementReset() {
    return true;
  }
}
