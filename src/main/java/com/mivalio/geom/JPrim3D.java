/*
 * Describes a 3D block, cone, cylinder, ellipsoid or sphere entirely by expression strings, and
 * either builds it or writes it as a MATLAB-style command. init evaluates through the workspace
 * evaluator and passes the parent's geometry to the primitive chosen by primType. toMatlab quotes
 * the same strings and appends a constant reference when needsConstant cannot evaluate them.
 */
package com.mivalio.geom;

import com.mivalio.jni.FlNativeException;
import com.mivalio.server.FL;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;

public class JPrim3D extends JGeom {

  public static final int BLOCK = 1;
  public static final int CONE = 2;
  public static final int CYLINDER = 3;
  public static final int ELLIPSOID = 4;
  public static final int SPHERE = 5;

  private int primType;
  private boolean doSolid;
  /**
   * Read by position: a block uses four entries, the fourth written as its 'base' value; a cone
   * and an ellipsoid use three, a cylinder two and a sphere one.
   */
  private String[] primPar;
  private String[] pos;
  private String[] axis;
  private String rot;
  private static EvalConst evalConst;

  public JPrim3D(int primType, boolean doSolid, String[] pars,
                 String[] pos, String[] axis, String rot) {
    this.primType = primType;
    this.doSolid = doSolid;
    this.primPar = pars;
    this.pos = pos;
    this.axis = axis;
    this.rot = rot;
  }

  public void init(JGeom parent) throws FlException {
    EvalConst ec = FL.getWorkSpace().getEvalConst();
    // Type is 3 for solid and 2 otherwise; an unknown primType leaves the geometry unset.
    int type = doSolid ? 3 : 2;
    Geom geom = (parent == null) ? null : parent.getGeom();

    switch (primType) {
      case BLOCK:
        setGeom(new Block(type, primPar[0], primPar[1], primPar[2],
                               primPar[3], pos, axis, rot, ec, geom));
        break;
      case CONE:
        setGeom(new Cone(type, primPar[0], primPar[1], primPar[2], pos, axis, rot, ec, geom));
        break;
      case CYLINDER:
        setGeom(new Cylinder(type, primPar[0], primPar[1], pos, axis, rot, ec, geom));
        break;
      case ELLIPSOID:
        setGeom(new Ellipsoid(type, primPar[0], primPar[1], primPar[2],
                                   pos, axis, rot, ec, geom));
        break;
      case SPHERE:
        setGeom(new Sphere(type, primPar[0], pos, axis, rot, ec, geom));
        break;
    }
  }

  /**
   * The shared evaluator is created once from the four strings shown. Then every parameter,
   * position and axis entry and the rotation are evaluated in turn, and the first
   * FlNativeException yields true, so toMatlab adds "parName.const".
   */
  private boolean needsConstant() {
    try {
      if (evalConst == null) {
        evalConst = new EvalConst(new String[] { "center", "1", "corner", "1" });
      }
      for (int i = 0; i < primPar.length; i++) {
        evalConst.eval(primPar[i]);
      }
      for (int i = 0; i < pos.length; i++) {
        evalConst.eval(pos[i]);
      }
      for (int i = 0; i < axis.length; i++) {
        evalConst.eval(axis[i]);
      }
      evalConst.eval(rot);
    }
    catch (FlNativeException e) {
      return true;
    }
    return false;
  }

  public String toMatlab(String parName) {
    String primName = primitiveName();
    String primStr = "";
    String posStr = CommandUtil.cellArrayOfStrings(pos);;
    String axisStr = CommandUtil.cellArrayOfStrings(axis);
    String rotStr = "'" + rot + "'";
    String constStr = "";
    // A block writes its three leading entries quoted and its fourth after 'base'. The other
    // primitives pass "','" as the join delimiter inside outer quotes, giving for example
    // "cylinder3('r','h','pos',...,'axis',...,'rot','a')".
    switch (primType) {
      case BLOCK:
        for (int i = 0; i < 3; i++) {
          primStr += "'" + primPar[i] + "',";
        }
        primStr += "'base','" +  primPar[3] + "'";
        break;
      case CONE:
      case CYLINDER:
      case ELLIPSOID:
      case SPHERE:
        primStr = "'" + CommandUtil.delimitedString(primPar, "','") + "'";
        break;
    }
    if (needsConstant()) {
      constStr = ",'const'," + parName + ".const";
    }
    return primName + "(" + primStr + ",'pos'," + posStr + ",'axis'," + axisStr +
                      ",'rot'," + rotStr + constStr + ")";
  }

  private String primitiveName() {
    switch (primType) {
      case BLOCK: return (doSolid ? "block3" : "block2");
      case CONE: return (doSolid ? "cone3" : "cone2");
      case CYLINDER: return (doSolid ? "cylinder3" : "cylinder2");
      case ELLIPSOID: return (doSolid ? "ellipsoid3" : "ellipsoid2");
      case SPHERE: return (doSolid ? "sphere3" : "sphere2");
    }
    return null;
  }

}
