/*
 * Describes a 2D rectangle, ellipse, square or circle, given either by numbers or by expression
 * strings, and builds its geometry or a MATLAB-style command. The mode is chosen by whether
 * xSizeExpr is set: the numeric constructors leave it null, and the string ones store it. init
 * passes the parent's geometry to the matching primitive, plus the workspace evaluator in
 * expression mode. toMatlab writes the primitive name, size, base, position and rotation, and adds
 * a constant reference only when evaluating one of the expressions fails.
 */
package com.mivalio.geom;

import com.mivalio.jni.FlNativeException;
import com.mivalio.server.FL;
import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

public class JPrim2D extends JGeom {

  public static final int RECT = 1;
  public static final int ELLIP = 2;
  public static final int SQUARE = 3;
  public static final int CIRC = 4;

  public static final int CORNER = 1;
  public static final int CENTER = 2;

  private int primType;
  private boolean doSolid;
  /**
   * Stays -1.0 after the single-size constructor, and toMatlab reads a negative value as "write
   * one size only", as squares and circles need.
   */
  private double xSize;
  private double ySize;
  private int baseType;
  private double[] position;
  private double rot;
  private String xSizeExpr;
  private String ySizeExpr;
  private String[] positionExpr;
  private String rotExpr;
  /**
   * Shared by all instances and created on first use in needsConstant; it is separate from the
   * workspace evaluator that init uses.
   */
  private static EvalConst evalConst;

  public JPrim2D(int primType, boolean doSolid, double xSize,
               int baseType, double x, double y) {
    this(primType, doSolid, xSize, -1.0, baseType, x, y);
  }

  public JPrim2D(int primType, boolean doSolid, double xSize, double ySize,
               int baseType, double x, double y) {
    this(primType, doSolid, xSize, ySize, baseType, x, y, 0.0);
  }

  public JPrim2D(int primType, boolean doSolid, double xSize, double ySize,
               int baseType, double x, double y, double rot) {
    this.primType = primType;
    this.doSolid = doSolid;
    this.xSize = xSize;
    this.ySize = ySize;
    this.baseType = baseType;
    this.position = new double[] { x, y };
    this.rot = rot;
  }

  public JPrim2D(int primType, boolean doSolid, String sizeX,
               int baseType, String x, String y, String rot) {
    this(primType, doSolid, sizeX, null, baseType, x, y, rot);
  }

  public JPrim2D(int primType, boolean doSolid, String sizeX, String sizeY,
               int baseType, String x, String y, String rot) {
    this.primType = primType;
    this.doSolid = doSolid;
    this.xSizeExpr = sizeX;
    this.ySizeExpr = sizeY;
    this.baseType = baseType;
    this.positionExpr = new String[] { x, y };
    this.rotExpr = rot;
  }

  public void init(JGeom parent) throws FlException {
    if (xSizeExpr == null) { // Inline/numeric parameters
      setGeom(createGeom(parent));
    }
    else {  // Expressions
      EvalConst ec = FL.getWorkSpace().getEvalConst();
      setGeom(createGeomWithExprs(parent, ec));
    }
  }

  public String toMatlab(String parName) {
    String primName = primitiveName();
    String xStr = "";
    String yStr = "";
    String posStr = "";
    String rotStr = "";
    String constStr = "";
    // Numeric mode leaves out the rotation when it is 0.0, while expression mode always writes it;
    // a solid corner-based rectangle gives "rect2(w,h,'base','corner','pos',[x,y])".
    if (xSizeExpr == null) {
      xStr = (ySize < 0) ? formatDouble(xSize)
                         : formatDouble(xSize) + "," + formatDouble(ySize);
      posStr = "[" + formatDouble(position[0]) + ","
                   + formatDouble(position[1]) + "]";
      if (rot != 0.0) rotStr = ",'rot'," + formatDouble(rot);
    }
    else {
      // Expressions are quoted and the position becomes a cell array, for example
      // "circ1('r','base','center','pos',{'x0','y0'},'rot','a')".
      xStr = (ySizeExpr == null) ? "'" + xSizeExpr + "'"
                         : "'" + xSizeExpr + "','" + ySizeExpr + "'";
      posStr = "{'" + positionExpr[0]  + "','" + positionExpr[1] + "'}";
      rotStr = ",'rot','" + rotExpr + "'";
      if (needsConstant()) {
        constStr = ",'const'," + parName + ".const";
      }
    }
    return primName + "(" + xStr + ",'base','" + baseName() + "'"
                          + ",'pos'," + posStr + rotStr + constStr + ")";
  }

  private String baseName() {
    return (baseType == CORNER) ? "corner" : "center";
  }

  private String formatDouble(double x) {
    return FlStringUtil.valueOf(x);
  }

  /**
   * Type is 2 for solid and 1 otherwise; an unknown primType returns null, which init then stores
   * as the geometry.
   */
  private Geom2 createGeom(JGeom parent) throws FlException {
    int type = doSolid ? 2 : 1;
    Geom geom = (parent == null) ? null : parent.getGeom();
    switch (primType) {
      case  RECT: return new Rect(type, xSize, ySize, baseName(), position, rot, geom);
      case ELLIP: return new Ellip(type, xSize, ySize, baseName(), position, rot, geom);
      case SQUARE: return new Square(type, xSize, baseName(), position, rot, geom);
      case  CIRC: return new Circ(type, xSize, baseName(), position, rot, geom);
    }
    return null;
  }

  private Geom2 createGeomWithExprs(JGeom parent, EvalConst ec) throws FlException {
    int type = doSolid ? 2 : 1;
    Geom geom = (parent == null) ? null : parent.getGeom();
    switch (primType) {
      case RECT:
        return new Rect(type, xSizeExpr, ySizeExpr, baseName(), positionExpr, rotExpr, ec, geom);
      case ELLIP:
        return new Ellip(type, xSizeExpr, ySizeExpr, baseName(), positionExpr, rotExpr, ec, geom);
      case SQUARE:
        return new Square(type, xSizeExpr, baseName(), positionExpr, rotExpr, ec, geom);
      case CIRC:
        return new Circ(type, xSizeExpr, baseName(), positionExpr, rotExpr, ec, geom);
    }
    return null;
  }

  /**
   * Evaluates every expression with the shared evaluator, which is built from an empty string
   * array. The first FlNativeException returns true, so toMatlab appends "parName.const"; if every
   * expression evaluates, the result is false.
   */
  private boolean needsConstant() {
    try {
      if (evalConst == null) {
        evalConst = new EvalConst(new String[0]);
      }
      evalConst.eval(xSizeExpr);
      if (ySizeExpr != null) evalConst.eval(ySizeExpr);
      for (int i = 0; i < positionExpr.length; i++) {
        evalConst.eval(positionExpr[i]);
      }
      evalConst.eval(rotExpr);
    }
    catch (FlNativeException e) {
      return true;
    }
    return false;
  }

  /**
   * The suffix is 2 for solid and 1 otherwise, so a solid circle gives circ2.
   */
  private String primitiveName() {
    switch (primType) {
      case  RECT: return (doSolid ? "rect2" : "rect1");
      case ELLIP: return (doSolid ? "ellip2" : "ellip1");
      case SQUARE: return (doSolid ? "square2" : "square1");
      case CIRC: return (doSolid ? "circ2" : "circ1");
    }
    return null;
  }

}
