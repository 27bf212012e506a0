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
 * A right circular cone of base radius r and height h whose side leans in by the semi-angle
 * angle (radians), so the top radius is r - h tan(angle); its base is centered at pos. Built as a
 * generalized cylinder of a circle.
 */
public class Cone extends GenCyl {

  private static final long serialVersionUID = 4515860437569346712L;

  /** The expression the semi-angle was given as, or null when it is a plain number. */
  private String angleExpr;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
    out.writeObject(angleExpr);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    if (version != 0)
      throw new IOException("Unsupported version (" + version + ").");
    angleExpr = (String) in.readObject();
  }

  protected Cone(int type) throws FlException {
    super(type);
  }

  public Cone(int type, String r, String h, String angle, String[] pos, String[] axis,
              String rot, EvalConst ec, Geom parent) throws FlException {
    super(type, makeBase(type, r, ec), h, "0", "0", ratio(r, h, angle, ec), pos, axis, rot, ec);
    angleExpr = angle;
    inheritGeomAssoc(parent);
  }

  /** From the props r, h (default 1) and angle (default 0), and those of GenCyl. */
  public Cone(int type, Prop p) throws FlException {
    super(type, p);
  }

  protected void initFromProperties(int type, Prop p, EvalConst ec) throws FlException {
    setDefaults(type, p, ec);
    String r = Primitive2.propExpr(p, "r", "1");
    String h = Primitive2.propExpr(p, "h", "1");
    angleExpr = Primitive2.propExpr(p, "angle", "0");
    p.setJObject("basegeom", makeBase(type, r, ec));
    p.setJString("rat", ratio(r, h, angleExpr, ec));
    super.initFromProperties(type, p, ec);
  }

  /** Puts the defaults of r, h and angle into p where it has none. */
  protected void setDefaults(int type, Prop p, EvalConst ec) throws FlException {
    String[] names = {"r", "h", "angle"};
    double[] values = {1, 1, 0};
    for (int i = 0; i < names.length; i++)
      if (!p.got(names[i]))
        p.setJDouble(names[i], values[i]);
  }

  /** The base circle, one dimension lower and centered at the origin. */
  private static Geom2 makeBase(int type, String r, EvalConst ec) throws FlException {
    return new Circ(type - 1, r, "center", new String[] {"0", "0"}, "0", ec);
  }

  /** The top ratio 1 - h tan(angle) / r, which must not be negative. */
  private static String ratio(String r, String h, String angle, EvalConst ec)
      throws FlException {
    double rat = 1 - ec.eval(h) * Math.tan(ec.eval(angle)) / ec.eval(r);
    if (rat < 0)
      throw new FlException("Cone_semi-angle_too_large_for_its_height");
    return FlStringUtil.valueOf(rat);
  }

  protected Geom newInstance(int type) throws FlException {
    return new Cone(type);
  }

  public String getClassName() {
    return getType() == 3 ? GeomClassNames.CONE3 : GeomClassNames.CONE2;
  }

  public double getRadius() {
    return ((Ellip) getBaseGeom()).getASemi();
  }

  /** The semi-angle, from the top ratio. */
  private double getAngle() {
    return Math.atan((1 - rat) * getRadius() / h);
  }

  public void addProperties(HashMap props, EvalConst ec) throws FlException {
    super.addProperties(props, ec);
    props.put("r", ((Ellip) getBaseGeom()).getASemiStr(ec));
    props.put("angle", angleExpr != null ? angleExpr : FlStringUtil.valueOf(getAngle()));
  }

  protected void copyShape(Primitive3 source) {
    super.copyShape(source);
    angleExpr = ((Cone) source).angleExpr;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getType() == 2 ? "Face cone object\n" : "Solid cone object\n");
    sb.append("radius: " + getRadius() + "\n");
    sb.append("height: " + getHeight() + "\n");
    sb.append("semi-angle: " + getAngle() + "\n");
    sb.append("rotational angle: " + rot + "\n");
    sb.append("axis: (" + pos[0] + "," + pos[1] + "," + pos[2] + ")+t*(" +
              getXAxis() + "," + getYAxis() + "," + getZAxis() + ")\n");
    return sb.toString();
  }
}
