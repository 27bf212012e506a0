package com.mivalio.view;

import com.mivalio.geom.GeomInfo;

/**
 * An object of the drawing: a geometry of the server workspace under its tag, shown with a
 * label.
 */
public class DrawObject {

  protected String label;
  protected GeomInfo info;

  protected DrawObject(String label, GeomInfo info) {
    this.label = label;
    this.info = info;
  }

  public GeomInfo getGeomInfo() {
    return info;
  }
}
