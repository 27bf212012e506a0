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
 * <b>SHORT</b> 3D spline curve.
 * <p> A spline curve consists of NP control points which are connected by
 * non-uniform, rational B-splines.
 */

public class BSplineCurve3 extends Geom3 {

    /**
     * Serialized form is written by hand in writeObject and readObject below. Any field change
     * must be mirrored in both.
     */
    private static final long serialVersionUID = 6752028513209090812L;
    private int degree;
    private double[] knots;
    private double[] x;
    private double[] y;
    private double[] z;
    private double[] weight;

	/**
	 * Writes this object to the output stream.
	 * @param out The output stream. 
	 * @throws IOException If there is an IO error while writing to the
	 * stream.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException {

		// The version number goes first so readObject can choose the layout. A new layout needs a
		// new case in both methods.
		final int vers = 0;
		out.writeInt(vers);
		switch (vers) {
			case 0:
				out.writeInt(this.degree);
				out.writeObject(this.knots);
				out.writeObject(this.x);
				out.writeObject(this.y);
				out.writeObject(this.z);
				out.writeObject(this.weight);
				break;
			default:
				throw new IOException("Unsupported version.");
		}
	}

	/**
	* Reads this object from the input stream 'in'.
	* 
	* @param in The input stream.
	* @throws IOException If IO fails while reading 'in'.
	* @throws ClassNotFoundException If the class of one of the serialized objects can not be found.
	*/
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {

		// Fields must be read in exactly the order writeObject wrote them: degree, knots, x, y, z,
		// weight.
		final int vers = in.readInt();
		switch (vers) {
			case 0:
				this.degree = in.readInt();
				this.knots = (double[]) in.readObject();
				this.x = (double[]) in.readObject();
				this.y = (double[]) in.readObject();
				this.z = (double[]) in.readObject();
				this.weight = (double[]) in.readObject();
				break;
			default:
				throw new IOException("Unsupported version ("+vers+").");
		}
	}

    /**
     * Leaves every array null. It is used by newInstance, and the fields must be filled, for
     * example by copyTo, before use.
     */
    protected BSplineCurve3() throws FlException {
			super(1);
    }

    /**
     * Create a 3D spline curve object defined by knots and control points.
     * 
     * @param degree The polynomial degree in each (local) parameter direction.
     * @param knots The knots.
     * @param x The x-coordinates of the Points.
     * @param y The y-coordinates of the Points.
     * @param z The z-coordinates of the Points.
     * @param weight The weigths associated with the Points.
     * @param assoc A reference to a Geom object.
     * @throws FlException
     * @see Geom3
     */
    public BSplineCurve3(int degree, double[] knots,
                                   double[]x, double[] y, double[] z, double[] weight,
                                   Geom assoc) throws FlException {
      super(1, true);
		  this.degree = degree;
		  // The caller's arrays are kept by reference. Later changes by the caller alter this
		  // curve.
		  this.knots = knots;
		  this.x = x;
		  this.y = y;
		  this.z = z;
		  this.weight = weight;
		  inheritGeomAssoc(assoc);
      validate();
    }
    

    /**
     * Create a 3D spline curve object from
     * a user specification. 
     * @param prop Property object.
     * @throws FlException
     * @see Prop
     * @see Geom3
     */
    public BSplineCurve3(Prop prop) throws FlException {
        super(1, true);
        
        prop.check("const");
        prop.assertChecked();

				EvalConst ec = new EvalConst(prop.getVectorString("const"));

				// Get degree
				if (prop.isJDouble("degree")) {
		    	// A fractional degree is truncated toward zero, so 2.7 becomes 2.
		    	this.degree  = (int)prop.getJDouble("degree");
				} else {
		    	this.degree  = 1;					
				}
				
				// Get knots
				if (prop.isJVectorDouble("knots")) {
		    	this.knots  = prop.getJVectorDouble("knots"); 
				} else {
		    	// The defaults fit degree 1 with two points: 2 + 1 + 1 = 4 knots, giving a segment
		    	// from (0,0,0) to (1,0,0). Supplying only some of these must keep the count
		    	// consistent.
		    	this.knots = new double[] {0, 0, 1, 1}; 
				}					
					
				// Coordinates
				if (prop.isJVectorDouble("x")) {
		    	this.x  = prop.getJVectorDouble("x");
				} else {
		    	this.x = new double[] {0, 1}; // default 
				}
				if (prop.isJVectorDouble("y")) {
		    	this.y  = prop.getJVectorDouble("y");
				} else {
		    	// Sized from x so a missing y always matches the point count.
		    	this.y = new double[this.x.length]; // default
		    	for (int i = 0; i < this.y.length; i++) {
		    		this.y[i] = 0.0;
		    	}
				}
				if (prop.isJVectorDouble("z")) {
		    	this.z  = prop.getJVectorDouble("z");
				} else {
		    	// Sized from x so a missing z always matches the point count.
		    	this.z = new double[this.x.length]; // default
		    	for (int i = 0; i < this.z.length; i++) {
		    		this.z[i] = 0.0;
		    	}
				}			

				// Weight
				if (prop.isJVectorDouble("weight")) {
		    	this.weight  = prop.getJVectorDouble("weight");
				} else {
		    	// Unit weights, sized from x, so the default is the right length.
		    	this.weight = new double[this.x.length]; // default
		    	for (int i = 0; i < this.weight.length; i++) {
		    		this.weight[i] = 1.0;
		    	}
				}				
				validate();
			
				inheritGeomAssoc((Geom)prop.getJObject("assoc"));
    }
    
    /**
     * Enforces the curve rules and then builds and attaches the curve manifold. It must run only
     * after every field is set.
     */
    private void validate() throws FlException {
    	
    	if (this.x.length != this.y.length || this.x.length != weight.length ||
    			this.x.length != z.length) {
    	    throw new FlException("Mismatch_in_input_parameters_for_B_spline");
    	}
    	
    	// For example, degree 3 with 5 control points needs 5 + 3 + 1 = 9 knots.
    	if (this.knots.length != this.x.length + this.degree + 1) {
    	    throw new FlException("Mismatch_in_input_parameters_for_B_spline");
    	}
    	
    	// Together with the previous check, this requires at least degree + 1 control points.
    	// Degree 3 needs 4 points and 8 knots.
    	if (this.knots.length < (2*(this.degree+1))) {
    	    throw new FlException("Mismatch_in_input_parameters_for_B_spline");
    	}
    	
    	final int kl = knots.length;
    	// The first and last degree + 1 knots must each be equal. For degree 2 the knots
    	// {0,0,0,0.5,1,1,1} pass.
    	for (int i = 0; i < this.degree; i++) {
    		if ( !((this.knots[i] == this.knots[i+1]) && 
    			(this.knots[kl-1-i] == this.knots[kl-2-i]))) {
    	    		throw new FlException("Mismatch_in_input_parameters_for_B_spline");    	    	
    		}
    	}
    	
    	// The end multiplicity must be exactly degree + 1. The knot just after the opening run and
    	// just before the closing run must differ. For degree 0 only this check applies.
    	if ( (this.knots[this.degree] == this.knots[this.degree+1]) || 
    			(this.knots[kl-1-this.degree] == 
				this.knots[kl-2-this.degree])) {
	    		throw new FlException("Mismatch_in_input_parameters_for_B_spline");    	    	
    	}
    	// Also requires at least two control points. This rejects a single point even when degree
    	// 0 would satisfy the knot checks.
    	if (x.length != y.length || x.length != z.length || x.length < 2) {
    		throw new FlException("Internal_geometry_");    				
    	}    	
			checkCurveWeights(this.x, this.y, this.z, weight);

			final int np = this.x.length;
    
			// Packs the coordinates into one row per control point.
			double pts[][] = new double[np][3];
			for (int i = 0; i < np; i++) {
				pts[i][0] = this.x[i];
				pts[i][1] = this.y[i];
				pts[i][2] = this.z[i];
			}
			MfdBSplineCurve ms = 
					new MfdBSplineCurve(this.degree, this.knots, pts, weight);
  		initNativeCurve(ms);
    }

    protected void updateMfd() throws FlException {
    	// Rebuilds the spline from the primary manifold and copies its arrays back, so all fields
    	// follow the transformed geometry.
    	BSplineCurve3 nspl = (BSplineCurve3)getPrimMfd().createGeom(this);
    	nspl.copyTo(this);
    }

	/**
	 * Ignores type and always returns an empty spline of this class.
	 */
	protected Geom newInstance(int type) 
		throws FlException {
		return new BSplineCurve3();
   	}
	
	protected Geom createCoerceTarget(int type)
		throws FlException {
		// Calls the inherited newInstance, not the override above, so the coercion target is not
		// created as a BSplineCurve3.
		return super.newInstance(type);
	}
   
	protected Geom createScaleTarget(double[] point, double scale) 
     	throws FlException {
       	return newInstance(1);
   	}

	protected Geom createMirrorTarget(double[] normal, double distance) 
	   	throws FlException {
	   return newInstance(1);
	}
	   
	protected final void applyMove(Geom dst, double[] dp, 
	  		Prop props, Prop subProps)
	  	 throws FlException { 
	  // The superclass moves the geometry first. updateMfd then refreshes the spline arrays from
	  // the moved manifold, so this order must be kept.
	  super.applyMove(dst, dp, props, subProps);
	  updateMfd();
	}
   
	protected void applyScale(Geom dst, double[] point, double[] s, 
	  		Prop props, Prop subProps) 
	  	throws FlException {
	  super.applyScale(dst,point, s, props, subProps);
	  updateMfd();
	}
   
	protected final void applyRotate(Geom dst, double angle, double[] origin,
			double[] direction, Prop props, Prop subProps)
			throws FlException {
		super.applyRotate(dst, angle, origin, direction, props, subProps);
		updateMfd();
	}

	protected void applyMirror(Geom dst, double[] normal, double[] distance, 
	  		Prop props, Prop subProps) 
	  	throws FlException {
	  super.applyMirror(dst, normal, distance, props, subProps);
	  updateMfd();
	}
    
    /**
     * Copies each array, so nb shares no storage with this object.
     */
    protected void copyTo(BSplineCurve3 nb) {
       	nb.degree = this.degree;
       	nb.knots = new double[this.knots.length];
       	System.arraycopy(this.knots, 0, nb.knots, 0, this.knots.length);
    	nb.x = new double[this.x.length];
    	System.arraycopy(this.x, 0, nb.x, 0, this.x.length);
    	nb.y = new double[this.y.length];
    	System.arraycopy(this.y, 0, nb.y, 0, this.y.length);
    	nb.z = new double[this.z.length];
    	System.arraycopy(this.z, 0, nb.z, 0, this.z.length);
    	nb.weight = new double[this.weight.length];
    	System.arraycopy(this.weight, 0, nb.weight, 0, this.weight.length);
    }

  
  public void addProperties(HashMap map, EvalConst ec) 
  	throws FlException {
  	super.addProperties(map, ec);
  	map.put("xnum", getCtrlX());
  	map.put("ynum", getCtrlY());
  	map.put("weightnum", getWeight());
    map.put("x", getCtrlXStr(ec));
    map.put("y", getCtrlYStr(ec));
    map.put("z", getCtrlZStr(ec));
    map.put("weight", getWeightStr(ec));
  }
    
    public String getClassName() {
        return "bsplinecurve3";
    }
  
  /**
   * Returns the internal array, and the getters below do the same. Writing into it changes this
   * object without rebuilding the manifold.
   */
  public double[] getCtrlX() {
      return this.x;
  }
    
  public String[] getCtrlXStr(EvalConst ec) {
      return FlStringUtil.valueOf(this.x);
  }

  public double[] getCtrlY() {
      return this.y;
  }
    
  public String[] getCtrlYStr(EvalConst ec) {
      return FlStringUtil.valueOf(this.y);
  }

  public double[] getCtrlZ() {
      return this.z;
  }
    
  public String[] getCtrlZStr(EvalConst ec) {
      return FlStringUtil.valueOf(this.z);
  }

  public double[] getWeight() {
      return weight;
  }
    
  public String[] getWeightStr(EvalConst ec) {
      return FlStringUtil.valueOf(weight);
  }
    
  public String toString() {
  	StringBuffer text = new StringBuffer();
  	text.append("3D spline curve")
 			.append("\n");
 		text.append("degree: ").append(this.degree).append("\n");
 		text.append("control points: ").append(this.x.length).append("\n");
      return text.toString();
  }    

}
