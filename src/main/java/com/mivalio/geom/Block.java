/*
 * A box primitive with sides lx, ly and lz. The public constructor evaluates the side expressions
 * with the given constants, checks them, sets the placement, builds the native shape with
 * initBlock and ends with finish(parent). The side expressions are kept for addProperties until
 * scaleSize turns them into plain numbers. Serialization writes a version tag and then the fields.
 */
package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * A block with sides lx, ly and lz, placed at pos by its corner or its center (base); type 3 is a
 * solid, type 2 its faces.
 */
public class Block extends Primitive3 {

  private static final long serialVersionUID = 8046409093725734207L;

  protected double lx;
  protected double ly;
  protected double lz;
  protected String base;
  /** The expressions the sides were given as, or null when they are plain numbers. */
  private String[] sideExpr;

  /**
   * Writes a leading version 0 before the fields; readObject reads them back in the same order, so
   * the two must change together.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
    out.writeDouble(lx);
    out.writeDouble(ly);
    out.writeDouble(lz);
    out.writeObject(base);
    out.writeObject(sideExpr);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    // Any version other than 0 is refused rather than read with a field layout that may not match.
    if (version != 0)
      throw new IOException("Unsupported version (" + version + ").");
    lx = in.readDouble();
    ly = in.readDouble();
    lz = in.readDouble();
    base = (String) in.readObject();
    sideExpr = (String[]) in.readObject();
  }

  /**
   * Builds an empty instance for newInstance; its values arrive later through copyShape.
   */
  protected Block(int type) throws FlException {
    super(type);
  }

  public Block(int type, String lx, String ly, String lz, String base, String[] pos,
               String[] axis, String rot, EvalConst ec, Geom parent) throws FlException {
    super(type, false);
    this.lx = ec.eval(lx);
    this.ly = ec.eval(ly);
    this.lz = ec.eval(lz);
    // The negated test also rejects NaN sides, since every comparison with NaN is false.
    if (!(this.lx > 0 && this.ly > 0 && this.lz > 0))
      throw new FlException("Side_length_must_be_positive");
    if (!"corner".equals(base) && !"center".equals(base))
      throw new FlException("Base_must_be_corner_or_center");
    this.base = base;
    // The raw strings are kept so addProperties reports a side as given, e.g. "2*a" rather than
    // its value.
    sideExpr = new String[] {lx, ly, lz};
    setPlacement(pos, axis, rot, ec);
    initBlock(type, base, this.lx, this.ly, this.lz);
    finish(parent);
  }

  protected Geom newInstance(int type) throws FlException {
    return new Block(type);
  }

  public String getClassName() {
    return getType() == 3 ? GeomClassNames.BLOCK3 : GeomClassNames.BLOCK2;
  }

  public void addProperties(HashMap props, EvalConst ec) throws FlException {
    super.addProperties(props, ec);
    // With no expressions left, as after scaleSize, the numeric sides are formatted instead.
    String[] sides = sideExpr != null ? sideExpr : FlStringUtil.valueOf(new double[] {lx, ly, lz});
    props.put("lx", sides[0]);
    props.put("ly", sides[1]);
    props.put("lz", sides[2]);
    props.put("base", base);
  }

  void scaleSize(double f) {
    lx *= f;
    ly *= f;
    lz *= f;
    // Scaled sides no longer match their expressions, so those are dropped; e.g. lx given as "2"
    // and scaled by 3 becomes 6 and is reported as a number.
    sideExpr = null;
  }

  protected void copyShape(Primitive3 source) {
    super.copyShape(source);
    Block b = (Block) source;
    lx = b.lx;
    ly = b.ly;
    lz = b.lz;
    base = b.base;
    sideExpr = b.sideExpr;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getType() == 2 ? "Face block object\n" : "Solid block object\n");
    sb.append("lengths: (" + lx + "," + ly + "," + lz + ")\n");
    sb.append("base: " + base + "\n");
    sb.append("rotational angle: " + rot + "\n");
    // The axis line is pos plus t times the direction (getXAxis, getYAxis, getZAxis).
    sb.append("axis: (" + pos[0] + "," + pos[1] + "," + pos[2] + ")+t*(" +
              getXAxis() + "," + getYAxis() + "," + getZAxis() + ")\n");
    return sb.toString();
  }
}
