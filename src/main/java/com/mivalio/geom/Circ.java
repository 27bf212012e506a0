/*
 * Describes a circle as an ellipse whose two semi-axes are equal: the radius is passed for both to
 * the Ellip constructors and read back through the first semi-axis. Serialization stores only a
 * version number, since the class adds no fields. classifyShape uses the parameters in P to decide
 * whether the result stays a circle, becomes an ellipse or falls back to a general two-dimensional
 * geometry.
 */
package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Circ
extends Ellip {
  private static final long serialVersionUID = -4016681245516724326L;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.readInt();
  }

  protected Circ(int tp) throws FlException {
    super(tp);
  }

  public Circ(int tp, String r, String base, String[] position, String rot, EvalConst ec) throws FlException {
    this(tp, r, base, position, rot, ec, null);
  }

  public Circ(int tp, String r, String base, String[] position, String rot, EvalConst ec, Geom baseGeom) throws FlException {
    super(tp, r, r, base, position, rot, ec, baseGeom);
  }

  public Circ(int tp, double r, String base, double[] position, double rot, Geom baseGeom) throws FlException {
    super(tp, r, r, base, position, rot, baseGeom);
  }

  /**
   * When built from properties, the two semi-axes must match exactly or construction fails.
   */
  public Circ(int tp, Prop p) throws FlException {
    super(tp, p);
    if (this.aSemi != this.bSemi) {
      throw new FlException("Square_with_unequal_sides");
    }
  }

  protected Geom newInstance(int tp) throws FlException {
    return new Circ(tp);
  }

  public String getClassName() {
    // Type 2 maps to circ2 and every other type to circ1.
    if (this.getType() == 2) {
      return "circ2";
    }
    return "circ1";
  }

  public double getRadius() {
    return this.getASemi();
  }

  public String getRadiusStr(EvalConst ec) {
    return this.getASemiStr(ec);
  }

  /**
   * P[0] and P[1] are compared within geoTol; for example, 1.0 and 1.0000001 with geoTol 1e-6 stay
   * a circle. The result is an empty instance of this object's type.
   */
  protected Geom classifyShape(double[] P, double geoTol) throws FlException {
    if (this.isEllipse(P, geoTol)) {
      if (Math.abs(P[0] - P[1]) < geoTol) {
        return new Circ(this.getType());
      }
      return new Ellip(this.getType());
    }
    return new Geom2(this.getType());
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (this.getType() == 1) {
      sb.append("Circle curve object\n");
    } else {
      sb.append("Circle solid object\n");
    }
    sb.append(new StringBuffer().append("r: ").append(this.getRadius()).append("\n").toString());
    sb.append(new StringBuffer().append("p:  (").append(this.pos[0]).append(",").append(this.pos[1]).append(")\n").toString());
    // The rotation line is included only when the rotation is nonzero.
    if (this.rot != 0.0) {
      sb.append(new StringBuffer().append("rotation: ").append(this.rot).append("\n").toString());
    }
    sb.append(new StringBuffer().append("base: ").append(this.base).append("\n").toString());
    return sb.toString();
  }
}
