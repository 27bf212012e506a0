/*
 * Defines the "field" property, choosing TE or TM waves with a caller-given default, and
 * needElementReset returns true.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplProp;

public class FieldTypeProp extends ApplProp {

  public FieldTypeProp(String defaultValue) {
    super("field", "Field_type", new String[]{"TE", "TM"},
            new String[]{"TE_waves", "TM_waves"}, defaultValue);
  }

  public boolean needElementReset() {
    return true;
  }
}
