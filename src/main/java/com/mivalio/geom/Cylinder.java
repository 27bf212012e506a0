/*
 * Describes a cylinder as a Cone, passing "0" for the parameter that follows the height. When
 * defaults are filled from properties, the angle is set to 0. Serialization stores only a version
 * number. The type chooses the class name and the description: 3 gives cylinder3 and any other
 * type gives cylinder2, while toString labels type 2 as a face and anything else as a solid.
 */
package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Cylinder
extends Cone {
  private static final long serialVersionUID = -3864882549776249430L;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.readInt();
  }

  protected Cylinder(int type) throws FlException {
    super(type);
  }

  public Cylinder(int type, String r, String h, String[] position, String[] axis, String angle, EvalConst ec, Geom baseGeom) throws FlException {
    super(type, r, h, "0", position, axis, angle, ec, baseGeom);
  }

  public Cylinder(int type, Prop p) throws FlException {
    super(type, p);
  }

  protected void setDefaults(int type, Prop p, EvalConst ec) throws FlException {
    // Set before the inherited defaults are filled.
    p.setJDouble("angle", 0.0);
    super.setDefaults(type, p, ec);
  }

  protected Geom newInstance(int type) throws FlException {
    return new Cylinder(type);
  }

  public String getClassName() {
    if (this.getType() == 3) {
      return "cylinder3";
    }
    return "cylinder2";
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (this.getType() == 2) {
      sb.append("Face cylinder object\n");
    } else {
      sb.append("Solid cylinder object\n");
    }
    sb.append(new StringBuffer().append("radius: ").append(this.getRadius()).append("\n").toString());
    sb.append(new StringBuffer().append("height: ").append(this.getHeight()).append("\n").toString());
    sb.append(new StringBuffer().append("rotational angle: ").append(this.rot).append("\n").toString());
    // Printed as the line through pos in the direction given by the x, y and z axis components.
    sb.append(new StringBuffer().append("axis: (").append(this.pos[0]).append(",").append(this.pos[1]).append(",").append(this.pos[2]).append(")+t*").append("(").append(this.getXAxis()).append(",").append(this.getYAxis()).append(",").append(this.getZAxis()).append(")\n").toString());
    return sb.toString();
  }
}
