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
 * A rectangle with sides lx and ly, placed at pos by its corner or center and turned by rot
 * radians about pos; type 2 is a solid, type 1 its boundary curve.
 */
public class Rect extends Primitive2 {

  private static final long serialVersionUID = -2457296426208312374L;

  protected double lx;
  protected double ly;
  /** The expressions the sides were given as, or null when they are plain numbers. */
  private String lxExpr;
  private String lyExpr;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
    out.writeDouble(lx);
    out.writeDouble(ly);
    out.writeObject(lxExpr);
    out.writeObject(lyExpr);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    if (version != 0)
      throw new IOException("Unsupported version (" + version + ").");
    lx = in.readDouble();
    ly = in.readDouble();
    lxExpr = (String) in.readObject();
    lyExpr = (String) in.readObject();
  }

  protected Rect(int type) throws FlException {
    super(type);
  }

  public Rect(int type, String lx, String ly, String base, String[] pos, String rot,
              EvalConst ec, Geom parent) throws FlException {
    super(type, false);
    setSides(ec.eval(lx), ec.eval(ly));
    lxExpr = lx;
    lyExpr = ly;
    setPlacement(base, pos, rot, ec);
    create(type, parent);
  }

  public Rect(int type, double lx, double ly, String base, double[] pos, double rot, Geom parent)
      throws FlException {
    super(type, false);
    setSides(lx, ly);
    setPlacement(base, pos, rot);
    create(type, parent);
  }

  /**
   * From the props lx and ly (default 1), base (default corner), pos (default the origin), rot
   * (default 0), const and assoc.
   */
  public Rect(int type, Prop prop) throws FlException {
    super(type, false);
    prop.check("const");
    if (!prop.got("base"))
      prop.initString("base", "corner");
    prop.assertChecked();
    EvalConst ec = new EvalConst(prop.getVectorString("const"));
    lxExpr = propExpr(prop, "lx", "1");
    lyExpr = propExpr(prop, "ly", "1");
    setSides(ec.eval(lxExpr), ec.eval(lyExpr));
    setPlacement(prop.getString("base"), propExprs(prop, "pos", new String[] {"0", "0"}),
                 propExpr(prop, "rot", "0"), ec);
    create(type, (Geom) prop.getJObject("assoc"));
  }

  private void setSides(double lx, double ly) throws FlException {
    if (!(lx > 0 && ly > 0))
      throw new FlException("Side_length_must_be_positive");
    this.lx = lx;
    this.ly = ly;
  }

  private void create(int type, Geom parent) throws FlException {
    initRect(type, base, pos[0], pos[1], lx, ly);
    finish(parent);
  }

  protected Geom newInstance(int type) throws FlException {
    return new Rect(type);
  }

  public String getClassName() {
    return getType() == 2 ? GeomClassNames.RECT2 : GeomClassNames.RECT1;
  }

  public double getXLength() {
    return lx;
  }

  public String getXLengthStr(EvalConst ec) {
    return lxExpr != null ? lxExpr : FlStringUtil.valueOf(lx);
  }

  public double getYLength() {
    return ly;
  }

  public String getYLengthStr(EvalConst ec) {
    return lyExpr != null ? lyExpr : FlStringUtil.valueOf(ly);
  }

  public void addProperties(HashMap props, EvalConst ec) throws FlException {
    super.addProperties(props, ec);
    props.put("lx", getXLengthStr(ec));
    props.put("ly", getYLengthStr(ec));
  }

  /**
   * Whether this rectangle scaled by the factors pvec is still a rectangle: the factors are equal
   * in magnitude, or the rectangle is turned by quarter turns.
   */
  protected boolean isRectShape(double[] pvec, double tol) {
    return isUniform(pvec, tol) || isAligned(tol);
  }

  /** The empty object that receives this rectangle scaled by pvec. */
  protected Geom makeFromPoints(double[] pvec, double tol) throws FlException {
    return isRectShape(pvec, tol) ? new Rect(getType()) : new Geom2(getType());
  }

  protected Geom createScaleTarget(double[] s, double gTolSubDom) throws FlException {
    return makeFromPoints(s, gTolSubDom);
  }

  double[] halfSize() {
    return new double[] {lx / 2, ly / 2};
  }

  void scaleSize(double fx, double fy) {
    lx *= fx;
    ly *= fy;
    lxExpr = null;
    lyExpr = null;
  }

  protected void copyShape(Primitive2 source) {
    super.copyShape(source);
    Rect r = (Rect) source;
    lx = r.lx;
    ly = r.ly;
    lxExpr = r.lxExpr;
    lyExpr = r.lyExpr;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getType() == 1 ? "Rectangle curve object\n" : "Rectangle solid object\n");
    sb.append("lx: " + lx + "\n");
    sb.append("ly: " + ly + "\n");
    sb.append("p:  (" + pos[0] + "," + pos[1] + ")\n");
    if (rot != 0.0)
      sb.append("rotation: " + rot + "\n");
    sb.append("base: " + base + "\n");
    return sb.toString();
  }
}
