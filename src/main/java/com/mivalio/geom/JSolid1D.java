/*
 * Builds a 1D interval from start to stop and writes it as solid1 using Java's default double
 * format, so 0 and 2 give "solid1([0.0,2.0])".
 */
package com.mivalio.geom;

import com.mivalio.util.FlException;

public class JSolid1D extends JGeom {

  private double xStart;
  private double xStop;

  public JSolid1D(double start, double stop) {
    this.xStart = start;
    this.xStop = stop;
  }

  public void init(JGeom parent) throws FlException {
    setGeom(new Geom1(1, new double[] { xStart, xStop }));
  }

  public String toMatlab(String parName) {
    return "solid1([" + xStart + "," + xStop + "])";
  }

}
