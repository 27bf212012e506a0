/*
 * Models a square as a Rect whose x and y lengths both come from one side value. It adds a check
 * that property-built squares have equal sides, square-specific class names, and side accessors
 * that delegate to the x length. When a shape is rebuilt from points, makeFromPoints decides
 * whether the result is still a square, a general rectangle or a plain Geom2.
 */
package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Square extends Rect
{
  private static final long serialVersionUID = -8288724714193059323L;

  /**
   * Writes only a version marker of 0, leaving all geometric state to the superclass
   * serialization.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.writeInt(0);
  }
  
  /**
   * Reads and discards the version marker written by writeObject, so the two methods must stay in
   * step.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.readInt();
  }
  
  protected Square(int dim) throws FlException
  {
    super(dim);
  }
  
  public Square(int dim, String side, String basePos, String[] pos, String base, EvalConst ec, Geom parent) throws FlException
  {
    super(dim, side, side, basePos, pos, base, ec, parent);
  }
  
  public Square(int dim, double s, String basePos, double[] pos, double rot, Geom parent) throws FlException
  {
    super(dim, s, s, basePos, pos, rot, parent);
  }
  
  /**
   * Rect reads both lengths from the properties, so the equality check can only run afterwards; it
   * compares lx and ly exactly.
   */
  public Square(int dim, Prop prop) throws FlException
  {
    super(dim, prop);
    if (lx != ly) {
      throw new FlException("Square_with_unequal_sides");
    }
  }
  

  protected Geom newInstance(int dim)
    throws FlException
  {
    return new Square(dim);
  }
  

  /**
   * Type 2 gives "square2"; any other type, such as 1, gives "square1".
   */
  public String getClassName()
  {
    return getType() == 2 ? "square2" : "square1";
  }
  

  public double getSideLength()
  {
    return getXLength();
  }
  

  public String getSideLengthStr(EvalConst ec)
  {
    return getXLengthStr(ec);
  }
  
  protected Geom makeFromPoints(double[] pvec, double tol)
    throws FlException
  {
    // A point set that fails the rectangle test becomes a general Geom2 of the same type.
    if (isRectShape(pvec, tol))
    {
      // Equal side lengths within tolerance keep it a square
      return Math.abs(pvec[0] - pvec[1]) < tol ? new Square(getType()) : new Rect(getType());
    }
    
    return new Geom2(getType());
  }
  

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    if (getType() == 1) {
      sb.append("Square curve object\n");
    } else
      sb.append("Square solid object\n");
    sb.append("l: " + lx + "\n");
    sb.append("p:  (" + pos[0] + "," + pos[1] + ")\n");
    if (rot != 0.0)
      sb.append(new StringBuffer().append("rotation: ").append(rot).append("\n").toString());
    sb.append(new StringBuffer().append("base: ").append(base).append("\n").toString());
    return sb.toString();
  }
}
