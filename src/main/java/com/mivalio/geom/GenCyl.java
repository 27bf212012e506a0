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
 * A generalized cylinder: a 2D base geometry swept a height h along its normal, with the top
 * scaled by the ratio rat about the base's origin and displaced by (dx, dy). The base's origin
 * lies at pos; type 3 is a solid, type 2 its faces.
 */
public class GenCyl extends Primitive3 {

  private static final long serialVersionUID = -6939460322581702867L;

  protected Geom2 baseGeom;
  protected double h;
  protected double dx;
  protected double dy;
  protected double rat;
  /** The expressions h, dx, dy and rat were given as, or null when they are plain numbers. */
  private String[] sizeExpr;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
    out.writeObject(baseGeom);
    out.writeDouble(h);
    out.writeDouble(dx);
    out.writeDouble(dy);
    out.writeDouble(rat);
    out.writeObject(sizeExpr);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    if (version != 0)
      throw new IOException("Unsupported version (" + version + ").");
    baseGeom = (Geom2) in.readObject();
    h = in.readDouble();
    dx = in.readDouble();
    dy = in.readDouble();
    rat = in.readDouble();
    sizeExpr = (String[]) in.readObject();
  }

  protected GenCyl(int type) throws FlException {
    super(type);
  }

  public GenCyl(int type, Geom2 base, String h, String dx, String dy, String rat, String[] pos,
                String[] axis, String rot, EvalConst ec) throws FlException {
    super(type, false);
    init(type, base, h, dx, dy, rat, pos, axis, rot, ec);
  }

  /**
   * From the props basegeom, h (default 1), dx and dy (default 0), rat (default
   * getDefaultRatio()), pos (default the origin), axis (default z), rot (default 0), const and
   * assoc; subclasses put their own base into basegeom in initFromProperties.
   */
  public GenCyl(int type, Prop p) throws FlException {
    super(type, false);
    p.check("const");
    p.check("geomrep", false);
    p.assertChecked();
    initFromProperties(type, p, new EvalConst(p.getVectorString("const")));
    inheritGeomAssoc((Geom) p.getJObject("assoc"));
  }

  protected void initFromProperties(int type, Prop p, EvalConst ec) throws FlException {
    if (!(p.getJObject("basegeom") instanceof Geom2))
      throw new FlException("The_property_X_is_missing#basegeom");
    init(type, (Geom2) p.getJObject("basegeom"), Primitive2.propExpr(p, "h", "1"),
         Primitive2.propExpr(p, "dx", "0"), Primitive2.propExpr(p, "dy", "0"),
         Primitive2.propExpr(p, "rat", FlStringUtil.valueOf(getDefaultRatio())),
         Primitive2.propExprs(p, "pos", new String[] {"0", "0", "0"}),
         Primitive2.propExprs(p, "axis", new String[] {"0", "0", "1"}),
         Primitive2.propExpr(p, "rot", "0"), ec);
  }

  private void init(int type, Geom2 base, String h, String dx, String dy, String rat,
                    String[] pos, String[] axis, String rot, EvalConst ec) throws FlException {
    baseGeom = base;
    this.h = ec.eval(h);
    this.dx = ec.eval(dx);
    this.dy = ec.eval(dy);
    this.rat = ec.eval(rat);
    if (!(this.h > 0))
      throw new FlException("Height_must_be_positive");
    if (this.rat < 0)
      throw new FlException("Ratio_must_not_be_negative");
    sizeExpr = new String[] {h, dx, dy, rat};
    setPlacement(pos, axis, rot, ec);
    initCone(type, "corner", base, this.h, this.rat);
    if (this.dx != 0 || this.dy != 0) {
      // the top displaced by (dx, dy): a shear growing with the height
      double[][] shear = {{1, 0, this.dx / this.h, 0}, {0, 1, this.dy / this.h, 0},
                          {0, 0, 1, 0}};
      cPointer = transform(shear, getEmptyInProp(), getOutProp()).getCPointer();
    }
    finish(null);
  }

  protected Geom newInstance(int type) throws FlException {
    return new GenCyl(type);
  }

  public String getClassName() {
    return getType() == 3 ? GeomClassNames.GENCYL3 : GeomClassNames.GENCYL2;
  }

  public Geom2 getBaseGeom() {
    return baseGeom;
  }

  public double getHeight() {
    return h;
  }

  /** The top ratio used when the props give none. */
  public double getDefaultRatio() {
    return 1.0;
  }

  public void addProperties(HashMap props, EvalConst ec) throws FlException {
    super.addProperties(props, ec);
    String[] s = sizeExpr != null ? sizeExpr : FlStringUtil.valueOf(new double[] {h, dx, dy, rat});
    props.put("h", s[0]);
    props.put("dx", s[1]);
    props.put("dy", s[2]);
    props.put("rat", s[3]);
  }

  void scaleSize(double f) throws FlException {
    h *= f;
    dx *= f;
    dy *= f;
    sizeExpr = null;
    baseGeom = (Geom2) baseGeom.scale(new double[] {f, f}, new double[2], getEmptyInProp(),
                                      getOutProp());
  }

  protected void copyShape(Primitive3 source) {
    super.copyShape(source);
    GenCyl g = (GenCyl) source;
    baseGeom = g.baseGeom;
    h = g.h;
    dx = g.dx;
    dy = g.dy;
    rat = g.rat;
    sizeExpr = g.sizeExpr;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getType() == 2 ? "Face generalized cylinder object\n"
                             : "Solid generalized cylinder object\n");
    sb.append("height: " + h + "\n");
    sb.append("ratio: " + rat + "\n");
    sb.append("displacement: (" + dx + "," + dy + ")\n");
    sb.append("rotational angle: " + rot + "\n");
    sb.append("axis: (" + pos[0] + "," + pos[1] + "," + pos[2] + ")+t*(" +
              getXAxis() + "," + getYAxis() + "," + getZAxis() + ")\n");
    return sb.toString();
  }
}
