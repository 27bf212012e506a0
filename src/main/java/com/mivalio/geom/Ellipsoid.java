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
 * An ellipsoid with semi-axes a, b and c along its own x, y and z axes, centered at pos; type 3 is
 * a solid, type 2 its surface.
 */
public class Ellipsoid extends Primitive3 {

  private static final long serialVersionUID = 2213498311045577925L;

  protected double aSemi;
  protected double bSemi;
  protected double cSemi;
  /** The expressions the semi-axes were given as, or null when they are plain numbers. */
  private String[] semiExpr;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
    out.writeDouble(aSemi);
    out.writeDouble(bSemi);
    out.writeDouble(cSemi);
    out.writeObject(semiExpr);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    if (version != 0)
      throw new IOException("Unsupported version (" + version + ").");
    aSemi = in.readDouble();
    bSemi = in.readDouble();
    cSemi = in.readDouble();
    semiExpr = (String[]) in.readObject();
  }

  protected Ellipsoid(int type) throws FlException {
    super(type);
  }

  public Ellipsoid(int type, String a, String b, String c, String[] pos, String[] axis,
                   String rot, EvalConst ec, Geom parent) throws FlException {
    super(type, false);
    init(type, a, b, c, pos, axis, rot, ec, parent);
  }

  /**
   * From the props a, b and c (default 1), pos (default the origin), axis (default z), rot
   * (default 0), const and assoc.
   */
  public Ellipsoid(int type, Prop prop) throws FlException {
    super(type, false);
    prop.check("const");
    prop.assertChecked();
    init(type, Primitive2.propExpr(prop, "a", "1"), Primitive2.propExpr(prop, "b", "1"),
         Primitive2.propExpr(prop, "c", "1"),
         Primitive2.propExprs(prop, "pos", new String[] {"0", "0", "0"}),
         Primitive2.propExprs(prop, "axis", new String[] {"0", "0", "1"}),
         Primitive2.propExpr(prop, "rot", "0"),
         new EvalConst(prop.getVectorString("const")), (Geom) prop.getJObject("assoc"));
  }

  private void init(int type, String a, String b, String c, String[] pos, String[] axis,
                    String rot, EvalConst ec, Geom parent) throws FlException {
    aSemi = ec.eval(a);
    bSemi = ec.eval(b);
    cSemi = ec.eval(c);
    if (!(aSemi > 0 && bSemi > 0 && cSemi > 0))
      throw new FlException("Semi-axis_must_be_positive");
    semiExpr = new String[] {a, b, c};
    setPlacement(pos, axis, rot, ec);
    // the unit sphere stretched to the semi-axes
    initSphere(type, "center");
    scaleNative(new double[] {aSemi, bSemi, cSemi});
    finish(parent);
  }

  protected Geom newInstance(int type) throws FlException {
    return new Ellipsoid(type);
  }

  public String getClassName() {
    return getType() == 3 ? GeomClassNames.ELLIPSOID3 : GeomClassNames.ELLIPSOID2;
  }

  public double getASemi() {
    return aSemi;
  }

  public double getBSemi() {
    return bSemi;
  }

  public double getCSemi() {
    return cSemi;
  }

  public String getASemiStr(EvalConst ec) {
    return semiExpr != null ? semiExpr[0] : FlStringUtil.valueOf(aSemi);
  }

  public void addProperties(HashMap props, EvalConst ec) throws FlException {
    super.addProperties(props, ec);
    String[] semi = semiExpr != null ? semiExpr
                                     : FlStringUtil.valueOf(new double[] {aSemi, bSemi, cSemi});
    props.put("a", semi[0]);
    props.put("b", semi[1]);
    props.put("c", semi[2]);
  }

  /**
   * Whether this ellipsoid scaled by the factors ax is still one along its own axes, which holds
   * when the factors are equal and positive.
   */
  protected boolean isSphere(double[] ax, double tol) {
    return isUniform(ax, tol);
  }

  /** The empty object that receives this ellipsoid scaled by ax. */
  protected Geom simplifyGeom(double[] ax, double tol) throws FlException {
    return isSphere(ax, tol) ? new Ellipsoid(getType()) : new Geom3(getType());
  }

  protected Geom createScaleTarget(double[] s, double gTolSubDom) throws FlException {
    return simplifyGeom(s, gTolSubDom);
  }

  void scaleSize(double f) {
    aSemi *= f;
    bSemi *= f;
    cSemi *= f;
    semiExpr = null;
  }

  protected void copyShape(Primitive3 source) {
    super.copyShape(source);
    Ellipsoid e = (Ellipsoid) source;
    aSemi = e.aSemi;
    bSemi = e.bSemi;
    cSemi = e.cSemi;
    semiExpr = e.semiExpr;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getType() == 2 ? "Face ellipsoid object\n" : "Solid ellipsoid object\n");
    sb.append("center: (" + pos[0] + "," + pos[1] + "," + pos[2] + ")\n");
    sb.append("semi-axes: (" + aSemi + "," + bSemi + "," + cSemi + ")\n");
    sb.append("rotational angle: " + rot + "\n");
    sb.append("axis: (" + pos[0] + "," + pos[1] + "," + pos[2] + ")+t*(" +
              getXAxis() + "," + getYAxis() + "," + getZAxis() + ")\n");
    return sb.toString();
  }
}
