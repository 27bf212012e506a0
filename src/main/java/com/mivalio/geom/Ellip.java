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
 * An ellipse with semi-axes aSemi (along its own x axis) and bSemi, placed at pos by its center or
 * by the corner of its bounding box, and turned by rot radians about pos; type 2 is a solid,
 * type 1 its boundary curve.
 */
public class Ellip extends Primitive2 {

  private static final long serialVersionUID = 3127606113460255407L;

  protected double aSemi;
  protected double bSemi;
  /** The expressions the semi-axes were given as, or null when they are plain numbers. */
  private String aExpr;
  private String bExpr;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
    out.writeDouble(aSemi);
    out.writeDouble(bSemi);
    out.writeObject(aExpr);
    out.writeObject(bExpr);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    if (version != 0)
      throw new IOException("Unsupported version (" + version + ").");
    aSemi = in.readDouble();
    bSemi = in.readDouble();
    aExpr = (String) in.readObject();
    bExpr = (String) in.readObject();
  }

  protected Ellip(int type) throws FlException {
    super(type);
  }

  public Ellip(int type, String a, String b, String base, String[] pos, String rot,
               EvalConst ec, Geom parent) throws FlException {
    super(type, false);
    setSemiAxes(ec.eval(a), ec.eval(b));
    aExpr = a;
    bExpr = b;
    setPlacement(base, pos, rot, ec);
    create(type, parent);
  }

  public Ellip(int type, double a, double b, String base, double[] pos, double rot, Geom parent)
      throws FlException {
    super(type, false);
    setSemiAxes(a, b);
    setPlacement(base, pos, rot);
    create(type, parent);
  }

  /**
   * From the props a and b (default 1), base (default center), pos (default the origin), rot
   * (default 0), const, geomrep and assoc.
   */
  public Ellip(int type, Prop prop) throws FlException {
    super(type, false);
    prop.check("const");
    prop.check("geomrep", false);
    if (!prop.got("base"))
      prop.initString("base", "center");
    prop.assertChecked();
    EvalConst ec = new EvalConst(prop.getVectorString("const"));
    aExpr = propExpr(prop, "a", "1");
    bExpr = propExpr(prop, "b", "1");
    setSemiAxes(ec.eval(aExpr), ec.eval(bExpr));
    setPlacement(prop.getString("base"), propExprs(prop, "pos", new String[] {"0", "0"}),
                 propExpr(prop, "rot", "0"), ec);
    create(type, (Geom) prop.getJObject("assoc"));
  }

  private void setSemiAxes(double a, double b) throws FlException {
    if (!(a > 0 && b > 0))
      throw new FlException("Semi-axis_must_be_positive");
    aSemi = a;
    bSemi = b;
  }

  private void create(int type, Geom parent) throws FlException {
    initEllipse(type, base, pos[0], pos[1], aSemi, bSemi);
    finish(parent);
  }

  protected Geom newInstance(int type) throws FlException {
    return new Ellip(type);
  }

  public String getClassName() {
    return getType() == 2 ? GeomClassNames.ELLIP2 : GeomClassNames.ELLIP1;
  }

  public double getASemi() {
    return aSemi;
  }

  public String getASemiStr(EvalConst ec) {
    return aExpr != null ? aExpr : FlStringUtil.valueOf(aSemi);
  }

  public double getBSemi() {
    return bSemi;
  }

  public String getBSemiStr(EvalConst ec) {
    return bExpr != null ? bExpr : FlStringUtil.valueOf(bSemi);
  }

  public void addProperties(HashMap props, EvalConst ec) throws FlException {
    super.addProperties(props, ec);
    props.put("a", getASemiStr(ec));
    props.put("b", getBSemiStr(ec));
  }

  /**
   * Whether this ellipse scaled by the factors P is an ellipse along its own axes: the factors are
   * equal in magnitude, the ellipse is turned by quarter turns, or it is a circle.
   */
  protected boolean isEllipse(double[] P, double geoTol) {
    return isUniform(P, geoTol) || isAligned(geoTol) || aSemi == bSemi;
  }

  /** The empty object that receives this ellipse scaled by P. */
  protected Geom classifyShape(double[] P, double geoTol) throws FlException {
    return isEllipse(P, geoTol) ? new Ellip(getType()) : new Geom2(getType());
  }

  protected Geom createScaleTarget(double[] s, double gTolSubDom) throws FlException {
    return classifyShape(s, gTolSubDom);
  }

  double[] halfSize() {
    return new double[] {aSemi, bSemi};
  }

  void scaleSize(double fx, double fy) {
    aSemi *= fx;
    bSemi *= fy;
    aExpr = null;
    bExpr = null;
  }

  protected void copyShape(Primitive2 source) {
    super.copyShape(source);
    Ellip e = (Ellip) source;
    aSemi = e.aSemi;
    bSemi = e.bSemi;
    aExpr = e.aExpr;
    bExpr = e.bExpr;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getType() == 1 ? "Ellipse curve object\n" : "Ellipse solid object\n");
    sb.append("a: " + aSemi + "\n");
    sb.append("b: " + bSemi + "\n");
    sb.append("p:  (" + pos[0] + "," + pos[1] + ")\n");
    if (rot != 0.0)
      sb.append("rotation: " + rot + "\n");
    sb.append("base: " + base + "\n");
    return sb.toString();
  }
}
