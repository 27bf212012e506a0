package com.mivalio.geom;

import com.mivalio.server.FL;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

/**
 * The 3D primitives that JPrim3D does not make: the eccentric cone and the pyramid (base
 * semi-axes or side lengths, height, top displacement and ratio, base position and axis) and the
 * hexahedron and tetrahedron (their corners, one column each). Like JPrim3D, the geometry is made
 * where the command runs, with the workspace constants.
 */
public class JPrimitive3D extends JGeom {

  public static final int ECONE = 1;
  public static final int PYRAMID = 2;
  public static final int HEXAHEDRON = 3;
  public static final int TETRAHEDRON = 4;

  private final int primType;
  /** a, b, h, dx, dy, rat of a cone or pyramid. */
  private String[] pars;
  private String[] pos;
  private String[] axis;
  private double[][] corners;

  public JPrimitive3D(int primType, String[] pars, String[] pos, String[] axis) {
    this.primType = primType;
    this.pars = pars;
    this.pos = pos;
    this.axis = axis;
  }

  public JPrimitive3D(int primType, double[][] corners) {
    this.primType = primType;
    this.corners = corners;
  }

  public void init(JGeom parent) throws FlException {
    Geom geom = parent == null ? null : parent.getGeom();
    switch (primType) {
      case ECONE:
        setGeom(new ECone(3, pars[0], pars[1], pars[2], pars[3], pars[4], pars[5], pos, axis, "0",
                          FL.getWorkSpace().getEvalConst(), geom));
        break;
      case PYRAMID:
        setGeom(new Pyramid(3, pars[0], pars[1], pars[2], pars[3], pars[4], pars[5], pos, axis, "0",
                            FL.getWorkSpace().getEvalConst(), geom));
        break;
      case HEXAHEDRON:
        Prop p = new Prop();
        p.setJObject("pmatrix", corners);
        setGeom(new Hexahedron(3, p));
        break;
      default:
        setGeom(new Tetrahedron(3, corners));
    }
  }

  public String toMatlab(String varName, String parName) {
    if (corners != null)
      return varName + "=" + (primType == HEXAHEDRON ? "hexahedron3(" : "tetrahedron3(") + CommandUtil.matrix(corners) + ");";
    return varName + "=" + (primType == ECONE ? "econe3(" : "pyramid3(") + "'" + CommandUtil.delimitedString(new String[] {pars[0], pars[1], pars[2]}, "','")
        + "','displ',{'" + pars[3] + "','" + pars[4] + "'},'rat','" + pars[5] + "','pos'," + CommandUtil.cellArrayOfStrings(pos)
        + ",'axis'," + CommandUtil.cellArrayOfStrings(axis) + ");";
  }
}
