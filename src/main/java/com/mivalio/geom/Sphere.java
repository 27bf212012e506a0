package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sphere object in 2D or 3D
 */
public class Sphere extends Ellipsoid {

    private static final long serialVersionUID = -7640780006710922613L;

	// VERSIONS
	// version 0
  private void writeObject(ObjectOutputStream stream) throws IOException {
      // Only the version int is written. Reading discards it, so any number is accepted.
      final int ver = 0;
      stream.writeInt(ver);
  }
  
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
      stream.readInt();
  }

    protected Sphere(int type) throws FlException {
        super(type);
    }

    /**
     * Creates a new Sphere object.
     * 
     * @param type The type of the sphere object.
     * @param r A string which evaluates to the radius.
     */
    public Sphere(int type, String r, 
            String[] p, String[] ax, String rot, EvalConst vars) throws FlException {
        this(type, r, p, ax, rot, vars, null);
    }

    /**
     * Creates a new Sphere object.
     * 
     * @param type The type of the sphere object.
     * @param r A string which evaluates to the radius.
     * @param previous Old geometry used for inheriting association
     * properties. May be null.
     */
    public Sphere(int type, String r, 
                  String[] p, String[] ax, String rot, EvalConst vars, Geom previous) throws FlException {
        // The same string r is used for all three semi-axes, so they evaluate equal.
        super(type, r, r, r, p, ax, rot, vars, previous);
    }

    public Sphere(int type, Prop geomProps) throws FlException {
        super(type, geomProps);
        // The comparison is exact on doubles. Semi-axes of 1.0 and 1.0000001 are rejected however
        // close they are.
        if (getASemi() != getBSemi() || getASemi() != getCSemi()) {
            throw new FlException("Sphere_with_unequal_semi-axes");
        }
    }
    
  protected Geom newInstance(int type) throws FlException {
    return new Sphere(type);
  }
  
  /** Get the class name, sphere3 or sphere2.
   * 
   */
  public String getClassName() {
    if (getType() == 3) return "sphere3";
    return "sphere2";
  }
  
  /**
   * Get the radius of the sphere.
   * 
   * @return the radius in units.
   */
  public double getRadius() {
      // Returns the a semi-axis; b and c equal it by construction.
      return getASemi();
  }

  /**
   * Get the radius of the sphere as a string.
   * 
   * @return the radius as a string in units.
   */
  public String getRadiusStr(EvalConst ec) {
      return getASemiStr(ec);
  }

  /**
   * Picks the empty instance type from the axes. If isSphere holds and ax[0], ax[1] differ by less
   * than tol, it returns a Sphere, otherwise an Ellipsoid; if isSphere fails, a plain Geom3. With
   * tol 1e-6, ax {2, 2.0000001} still gives a Sphere.
   */
  protected Geom simplifyGeom(double[] ax, double tol) throws FlException {
      if (isSphere(ax, tol)) {
          if (Math.abs(ax[0] - ax[1]) < tol) { // Also sphere.
              return new Sphere(getType());
          }
              return new Ellipsoid(getType());
      }
      return new Geom3(getType());
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    if (getType() == 2)
      sb.append("Face sphere object\n");
    else
      sb.append("Solid sphere object\n");
    // pos serves both as the centre and as the base point of the axis line below.
    sb.append("center: (" + pos[0] + "," + pos[1] + "," + pos[2] + ")\n");
    sb.append("radius: " + this.getRadius() + "\n");
    sb.append("rotational angle: " + rot + "\n");
    sb.append("axis: (" + pos[0] + "," + pos[1] + "," + pos[2] + ")+t*(" +
            this.getXAxis() + "," + this.getYAxis() + "," + this.getZAxis() + ")\n");
    return sb.toString();
  }
  
}
