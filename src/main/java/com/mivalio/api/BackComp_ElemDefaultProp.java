package com.mivalio.api;

import com.mivalio.api.server.ElemDefaultProp;
import com.mivalio.api.server.ElemInfo;

/**
 * The element property of a mode whose element names changed between versions. Subclasses map a
 * value read from an older model in updateValues and record the value read with setImportValue.
 */
public class BackComp_ElemDefaultProp extends ElemDefaultProp {
  private static final long serialVersionUID = 1L;

  private String importValue;

  public BackComp_ElemDefaultProp(BackComp_ElemInfo info, String def) {
    super(((ElemInfo) info).getAllShortDescr(), ((ElemInfo) info).getAllDescriptions(), def);
  }

  /** Records the element name as read from the model file. */
  protected void setImportValue(String value) {
    importValue = value;
  }
}
