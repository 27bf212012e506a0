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
 * Base of the 3D primitives (blocks, ellipsoids, generalized cylinders and cones). Each is made
 * at the origin along the z axis and placed by positionPrimitive: turned by rot radians about z,
 * then its z axis turned onto axis (cartesian, or spherical angles theta and phi), then moved to
 * pos. The values are kept in step with the moves, rotations and uniform scalings of the native
 * geometry; each keeps the expression it was given as until an operation changes it.
 */
abstract class Primitive3 extends Geom3 {

  private static final long serialVersionUID = -4380527961839180470L;

  protected double[] pos;
  protected double[] axis;
  protected double rot;
  /** The expressions pos, axis and rot were given as, or null when they are plain numbers. */
  private String[] posExpr;
  private String[] axisExpr;
  private String rotExpr;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
    out.writeObject(pos);
    out.writeObject(axis);
    out.writeDouble(rot);
    out.writeObject(posExpr);
    out.writeObject(axisExpr);
    out.writeObject(rotExpr);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    if (version != 0)
      throw new IOException("Unsupported version (" + version + ").");
    pos = (double[]) in.readObject();
    axis = (double[]) in.readObject();
    rot = in.readDouble();
    posExpr = (String[]) in.readObject();
    axisExpr = (String[]) in.readObject();
    rotExpr = (String) in.readObject();
  }

  /** An empty primitive whose native data and values an operation copies in. */
  protected Primitive3(int type) throws FlException {
    super(type);
  }

  protected Primitive3(int type, boolean create) throws FlException {
    super(type, create);
  }

  /** Multiplies the sizes by the positive factor f. */
  abstract void scaleSize(double f) throws FlException;

  protected void setPlacement(String[] pos, String[] axis, String rot, EvalConst ec)
      throws FlException {
    this.pos = Primitive2.eval(pos, ec);
    this.axis = Primitive2.eval(axis, ec);
    this.rot = ec.eval(rot);
    posExpr = pos;
    axisExpr = axis;
    rotExpr = rot;
  }

  /** Places the native shape, made at the origin, and inherits the association of parent. */
  protected void finish(Geom parent) throws FlException {
    positionPrimitive(pos, axis, rot);
    inheritGeomAssoc(parent);
  }

  /** Scales the native shape about the origin, leaving the values as they are. */
  protected void scaleNative(double[] s) throws FlException {
    super.applyScale(this, s, new double[3], getEmptyInProp(), getOutProp());
  }

  /** Copies the values of the primitive whose native data this one received. */
  protected void copyShape(Primitive3 source) {
    pos = source.pos.clone();
    axis = source.axis.clone();
    rot = source.rot;
    posExpr = source.posExpr;
    axisExpr = source.axisExpr;
    rotExpr = source.rotExpr;
  }

  private double[] cartesianAxis() {
    return axis.length == 2 ? JGeom.sphereAxis2cartesianAxis(axis) : axis;
  }

  public double getXAxis() {
    return cartesianAxis()[0];
  }

  public double getYAxis() {
    return cartesianAxis()[1];
  }

  public double getZAxis() {
    return cartesianAxis()[2];
  }

  public void addProperties(HashMap props, EvalConst ec) throws FlException {
    super.addProperties(props, ec);
    props.put("pos", posExpr != null ? posExpr : FlStringUtil.valueOf(pos));
    props.put("axis", axisExpr != null ? axisExpr : FlStringUtil.valueOf(axis));
    props.put("rot", rotExpr != null ? rotExpr : FlStringUtil.valueOf(rot));
  }

  /** True when the scale factors are equal and positive. */
  static boolean isUniform(double[] s, double tol) {
    return s[0] > 0 && Math.abs(s[1] - s[0]) < tol && Math.abs(s[2] - s[0]) < tol;
  }

  /** Scaled equally in every direction, a primitive stays one of its kind. */
  protected Geom createScaleTarget(double[] s, double gTolSubDom) throws FlException {
    return isUniform(s, gTolSubDom) ? newInstance(getType()) : new Geom3(getType());
  }

  /** A coerced primitive is a general geometry. */
  protected Geom createCoerceTarget(int type) throws FlException {
    return new Geom3(type);
  }

  protected void applyMove(Geom source, double[] r, Prop in, Prop out) throws FlException {
    super.applyMove(source, r, in, out);
    copyShape((Primitive3) source);
    if (r[0] != 0 || r[1] != 0 || r[2] != 0) {
      pos = new double[] {pos[0] + r[0], pos[1] + r[1], pos[2] + r[2]};
      posExpr = null;
    }
  }

  /** Only reached for a uniform positive scaling (see createScaleTarget). */
  protected void applyScale(Geom source, double[] s, double[] r0, Prop in, Prop out)
      throws FlException {
    super.applyScale(source, s, r0, in, out);
    copyShape((Primitive3) source);
    double f = s[0];
    pos = new double[] {r0[0] + f * (pos[0] - r0[0]), r0[1] + f * (pos[1] - r0[1]),
                        r0[2] + f * (pos[2] - r0[2])};
    posExpr = null;
    scaleSize(f);
  }

  /**
   * The turned primitive's frame is the rotation R times its old one: the axis becomes R axis
   * and rot takes up the turn about the new axis that R adds.
   */
  protected void applyRotate(Geom source, double alpha, double[] rn, double[] r0, Prop in,
                             Prop out) throws FlException {
    super.applyRotate(source, alpha, rn, r0, in, out);
    copyShape((Primitive3) source);
    if (alpha == 0)
      return;
    double[] turnAxis = rn.length == 2 ? JGeom.sphereAxis2cartesianAxis(rn) : rn;
    double[][] r = rotation(unit(turnAxis), alpha);
    double[] n = unit(cartesianAxis());
    double[] n2 = times(r, n);
    double[][] a = alignZ(n);
    double[][] a2 = alignZ(n2);
    // a2^T r a keeps z, so it is a turn about z
    double[][] q = new double[3][3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        for (int k = 0; k < 3; k++)
          for (int l = 0; l < 3; l++)
            q[i][j] += a2[k][i] * r[k][l] * a[l][j];
    rot += Math.atan2(q[1][0], q[0][0]);
    double[] p = times(r, new double[] {pos[0] - r0[0], pos[1] - r0[1], pos[2] - r0[2]});
    pos = new double[] {r0[0] + p[0], r0[1] + p[1], r0[2] + p[2]};
    axis = n2;
    posExpr = null;
    axisExpr = null;
    rotExpr = null;
  }

  private static double[] unit(double[] v) {
    double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    return new double[] {v[0] / n, v[1] / n, v[2] / n};
  }

  private static double[] times(double[][] m, double[] v) {
    double[] r = new double[3];
    for (int i = 0; i < 3; i++)
      r[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
    return r;
  }

  /** The rotation by alpha about the unit vector k. */
  private static double[][] rotation(double[] k, double alpha) {
    double c = Math.cos(alpha);
    double s = Math.sin(alpha);
    double t = 1 - c;
    return new double[][] {
        {c + k[0] * k[0] * t, k[0] * k[1] * t - k[2] * s, k[0] * k[2] * t + k[1] * s},
        {k[1] * k[0] * t + k[2] * s, c + k[1] * k[1] * t, k[1] * k[2] * t - k[0] * s},
        {k[2] * k[0] * t - k[1] * s, k[2] * k[1] * t + k[0] * s, c + k[2] * k[2] * t}};
  }

  /** The shortest rotation taking the z axis onto the unit vector n (half a turn about x for -z) */
  private static double[][] alignZ(double[] n) {
    double s = Math.sqrt(n[0] * n[0] + n[1] * n[1]);
    if (s < 1e-12)
      return rotation(new double[] {1, 0, 0}, n[2] > 0 ? 0 : Math.PI);
    return rotation(new double[] {-n[1] / s, n[0] / s, 0}, Math.atan2(s, n[2]));
  }
}
