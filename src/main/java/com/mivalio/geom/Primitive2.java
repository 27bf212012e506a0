package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Base of the 2D primitives, rectangles and ellipses: a shape of two sizes placed at pos by its
 * corner or its center (base) and turned by rot radians about pos. The values are kept in step
 * with the moves, rotations and scalings of the native geometry; each keeps the expression it was
 * given as until an operation changes it.
 */
abstract class Primitive2 extends Geom2 {

  private static final long serialVersionUID = 5236077614315318431L;

  protected double[] pos;
  protected double rot;
  protected String base;
  /** The expressions pos and rot were given as, or null when they are plain numbers. */
  private String[] posExpr;
  private String rotExpr;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
    out.writeObject(pos);
    out.writeDouble(rot);
    out.writeObject(base);
    out.writeObject(posExpr);
    out.writeObject(rotExpr);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    if (version != 0)
      throw new IOException("Unsupported version (" + version + ").");
    pos = (double[]) in.readObject();
    rot = in.readDouble();
    base = (String) in.readObject();
    posExpr = (String[]) in.readObject();
    rotExpr = (String) in.readObject();
  }

  /** An empty primitive whose native data and values an operation copies in. */
  protected Primitive2(int type) throws FlException {
    super(type);
  }

  protected Primitive2(int type, boolean create) throws FlException {
    super(type, create);
  }

  /** The vector from the center to the base corner of the unturned shape, e.g. (lx/2, ly/2). */
  abstract double[] halfSize();

  /** Multiplies the two sizes, along the shape's own axes. */
  abstract void scaleSize(double fx, double fy);

  protected void setPlacement(String base, String[] pos, String rot, EvalConst ec)
      throws FlException {
    setPlacement(base, eval(pos, ec), ec.eval(rot));
    posExpr = pos;
    rotExpr = rot;
  }

  protected void setPlacement(String base, double[] pos, double rot) throws FlException {
    if (!"corner".equals(base) && !"center".equals(base))
      throw new FlException("Base_must_be_corner_or_center");
    if (pos.length != 2)
      throw new FlException("Position_vector_of_illegal_size");
    this.base = base;
    this.pos = pos.clone();
    this.rot = rot;
  }

  /**
   * Turns the native shape, made unturned at pos, by rot about pos, and inherits the association
   * of parent (may be null).
   */
  protected void finish(Geom parent) throws FlException {
    if (rot != 0)
      super.applyRotate(this, rot, null, pos, getEmptyInProp(), getOutProp());
    inheritGeomAssoc(parent);
  }

  /** Copies the values of the primitive whose native data this one received. */
  protected void copyShape(Primitive2 source) {
    pos = source.pos.clone();
    rot = source.rot;
    base = source.base;
    posExpr = source.posExpr;
    rotExpr = source.rotExpr;
  }

  public void addProperties(HashMap props, EvalConst ec) throws FlException {
    super.addProperties(props, ec);
    props.put("base", base);
    props.put("pos", posExpr != null ? posExpr : FlStringUtil.valueOf(pos));
    props.put("rot", rotExpr != null ? rotExpr : FlStringUtil.valueOf(rot));
  }

  /** True when the shape is turned by a whole number of quarter turns. */
  protected boolean isAligned(double tol) {
    return Math.abs(Math.IEEEremainder(rot, Math.PI / 2)) < tol;
  }

  /** True when the scale factors have equal magnitudes. */
  static boolean isUniform(double[] s, double tol) {
    return Math.abs(Math.abs(s[0]) - Math.abs(s[1])) < tol;
  }

  /** A coerced primitive is a general geometry. */
  protected Geom createCoerceTarget(int type) throws FlException {
    return new Geom2(type);
  }

  protected void applyMove(Geom source, double[] r, Prop in, Prop out) throws FlException {
    super.applyMove(source, r, in, out);
    copyShape((Primitive2) source);
    if (r[0] != 0 || r[1] != 0) {
      pos = new double[] {pos[0] + r[0], pos[1] + r[1]};
      posExpr = null;
    }
  }

  protected void applyRotate(Geom source, double alpha, double[] rn, double[] r0, Prop in,
                             Prop out) throws FlException {
    super.applyRotate(source, alpha, rn, r0, in, out);
    copyShape((Primitive2) source);
    if (alpha != 0) {
      double c = Math.cos(alpha);
      double s = Math.sin(alpha);
      double x = pos[0] - r0[0];
      double y = pos[1] - r0[1];
      pos = new double[] {r0[0] + c * x - s * y, r0[1] + s * x + c * y};
      rot += alpha;
      posExpr = null;
      rotExpr = null;
    }
  }

  /**
   * Only reached when the scaled shape is still of this kind (the scale target says so): the
   * factors are equal in magnitude, the shape is turned by quarter turns, or it is round.
   */
  protected void applyScale(Geom source, double[] s, double[] r0, Prop in, Prop out)
      throws FlException {
    super.applyScale(source, s, r0, in, out);
    copyShape((Primitive2) source);
    double[] c = center();
    double sx = Math.abs(s[0]);
    double sy = Math.abs(s[1]);
    double oldRot = rot;
    // a round shape scaled unevenly becomes one along the axes
    if (!isAligned(1e-10) && Math.abs(sx - sy) >= 1e-10)
      rot = 0;
    // a quarter-turned shape has its own x axis along y
    boolean swap = Math.abs(Math.IEEEremainder(rot, Math.PI)) > Math.PI / 4;
    scaleSize(swap ? sy : sx, swap ? sx : sy);
    // a reflection turns the shape the other way
    if (s[0] * s[1] < 0)
      rot = -rot;
    setCenter(new double[] {r0[0] + s[0] * (c[0] - r0[0]), r0[1] + s[1] * (c[1] - r0[1])});
    if (rot != oldRot)
      rotExpr = null;
  }

  private double[] center() {
    if ("center".equals(base))
      return pos.clone();
    double[] h = halfSize();
    double c = Math.cos(rot);
    double s = Math.sin(rot);
    return new double[] {pos[0] + c * h[0] - s * h[1], pos[1] + s * h[0] + c * h[1]};
  }

  private void setCenter(double[] center) {
    double[] h = "center".equals(base) ? new double[2] : halfSize();
    double c = Math.cos(rot);
    double s = Math.sin(rot);
    pos = new double[] {center[0] - c * h[0] + s * h[1], center[1] - s * h[0] - c * h[1]};
    posExpr = null;
  }

  static double[] eval(String[] exprs, EvalConst ec) throws FlException {
    double[] v = new double[exprs.length];
    for (int i = 0; i < v.length; i++)
      v[i] = ec.eval(exprs[i]);
    return v;
  }

  /** A scalar of a primitive's props, given as an expression or a number. */
  static String propExpr(Prop prop, String name, String def) throws FlException {
    if (prop.isJString(name))
      return prop.getJString(name);
    if (prop.isJDouble(name))
      return FlStringUtil.valueOf(prop.getJDouble(name));
    return def;
  }

  /** A vector of a primitive's props, given as expressions or numbers. */
  static String[] propExprs(Prop prop, String name, String[] def) throws FlException {
    if (prop.getJObject(name) instanceof String[])
      return (String[]) prop.getJObject(name);
    if (prop.isJVectorDouble(name))
      return FlStringUtil.valueOf(prop.getJVectorDouble(name));
    return def;
  }
}
