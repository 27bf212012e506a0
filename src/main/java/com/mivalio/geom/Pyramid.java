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
 * Pyramid object in 2D or 3D
 */
public class Pyramid extends GenCyl {

    private static final long serialVersionUID = 4688362278143930233L;

	// VERSIONS
	// version 0
	private void writeObject(ObjectOutputStream stream) throws IOException {
	    // Only the version int is written; no pyramid-specific state goes into the stream.
	    final int ver = 0;
	    stream.writeInt(ver);
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
	    // The version is read and discarded, so any number is accepted.
	    stream.readInt();
	}

    protected Pyramid(int type) throws FlException {
        super(type);
    }

    /**
     * Creates a new Pyramid object.
     * 
     * @param type The type of the pyramid object.
     * @param a A string which evaluates to the length of the base.
     * @param b A string which evaluates to the width of the base.
     */
    public Pyramid(int type, String a, String b,
                   String h,
                   String f,
                   String s,
                   String fc,
                   String p[],
                   String ax[],
                   String r,
                   EvalConst vars) throws FlException {
        // Passes null as previous, so no associations are inherited.
        this(type, a, b, h, f, s, fc, p, ax, r, vars, null);
    }

    public Pyramid(int type, String a, String b,
                   String h,
                   String f,
                   String s,
                   String fc,
                   String p[],
                   String ax[],
                   String r,
                   EvalConst vars, Geom previous) throws FlException {
        // The base rectangle must exist before the superclass constructor runs, because it is
        // passed in as an argument.
        super(type, makeBaseRect(type, a, b, vars), h, f, s, fc, p, ax, r, vars);
        inheritGeomAssoc(previous);
    }

    public Pyramid(int type, Prop prop) throws FlException {
        super(type, prop);
    }

    protected void initFromProperties(int type, Prop prop, EvalConst vars) throws FlException {
        // a and b default to "1" when missing or neither string nor double. Doubles become strings
        // so the base is always built from expressions.
        String a = "1";
        if (prop.isJString("a")) {
            a = prop.getJString("a");
        } else if (prop.isJDouble("a")) {
            a = FlStringUtil.valueOf(prop.getJDouble("a"));
        }
        String b = "1";
        if (prop.isJString("b")) {
            b = prop.getJString("b");
        } else if (prop.isJDouble("b")) {
            b = FlStringUtil.valueOf(prop.getJDouble("b"));
        }
        // Must come before super.initFromProperties so the props it receives already hold the
        // base geometry.
        prop.setJObject("basegeom", makeBaseRect(type, a, b, vars));
        super.initFromProperties(type, prop, vars);
    }

    /**
     * The base is one dimension lower than the pyramid, centred, with lx = a and ly = b. For
     * example, type 3 with a "2" and b "1" gives a 2-by-1 rectangle.
     */
    private static Geom2 makeBaseRect(int type, String a, String b, EvalConst vars) throws FlException {
        Prop rectProps = new Prop();
        rectProps.setJString("lx", a);
        rectProps.setJString("ly", b);
        rectProps.initString("base", "center");
        
        return new Rect(type - 1, rectProps);
    }
    
  protected Geom newInstance(int type) throws FlException {
    return new Pyramid(type);
  }
  
  /** Get the class name, pyramid3 or pyramid2.
   * 
   */
  public String getClassName() {
    // Any type other than 3 is reported as pyramid2.
    if (getType() == 3) return "pyramid3";
    return "pyramid2";
  }
  
  public void addProperties(HashMap props, EvalConst ec) throws FlException {
      super.addProperties(props, ec);
      props.put("a", getALengthStr(ec));
      props.put("b", getBLengthStr(ec));   
  }
  
  /**
   * Get the length parameter of the object.
   * 
   * @return the length parameter in units
   */
  public double getALength() {
       // The base geometry must be a Rect; otherwise the cast throws ClassCastException. The same
       // holds for the other three getters.
       return ((Rect)this.getBaseGeom()).getXLength();
  }

  /**
   * Get the length parameter of the object as a string.
   * 
   * @return the length parameter as a string in units
   */
  public String getALengthStr(EvalConst ec) {
       return ((Rect)this.getBaseGeom()).getXLengthStr(ec);
  }

  /**
   * Get the width parameter of the object.
   * 
   * @return the width parameter in units
   */
  public double getBLength() {
      return ((Rect)this.getBaseGeom()).getYLength();
  }

  /**
   * Get the width parameter of the object as a string.
   * 
   * @return the width parameter as a string in units
   */
  public String getBLengthStr(EvalConst ec) {
      return ((Rect)this.getBaseGeom()).getYLengthStr(ec);
  }

  public double getDefaultRatio() {
      return 0.5;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    // Type 2 prints as a face; every other type prints as a solid.
    if (getType() == 2)
      sb.append("Face pyramid object\n");
    else
      sb.append("Solid pyramid object\n");
    sb.append("length : " + this.getALength() + "\n");
    sb.append("width : " +  this.getBLength() + "\n");
    sb.append("height: " + this.getHeight() + "\n");
    sb.append("rotational angle: " + rot + "\n");
    sb.append("axis: (" + pos[0] + "," + pos[1] + "," + pos[2] + ")+t*(" +
            this.getXAxis() + "," + this.getYAxis() + "," + this.getZAxis() + ")\n");
    return sb.toString();
  }
  
}
