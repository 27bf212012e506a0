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
 * <b>SHORT</b> 2D spline curve.
 * <p> A spline curve consists of NP control points which are connected by
 * non-uniform, rational B-splines.
 */

public class BSplineCurve2 extends Geom2 {

    /**
     * Serialized form is written by hand in writeObject and readObject below, so a field change
     * needs matching edits in both, not just here.
     */
    private static final long serialVersionUID = -1849113877868908265L;
    private int degree;
    private double[] knots;
    private double[] x;
    private double[] y;
    private double[] weight;

	/**
	 * Writes this object to the output stream.
	 * @param out The output stream. 
	 * @throws IOException If there is an IO error while writing to the
	 * stream.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException {

		// The version number goes first so readObject can pick the field layout. A new layout
		// needs a new case here and in readObject.
		final int vers = 0;
		out.writeInt(vers);
		switch (vers) {
			case 0:
				out.writeInt(this.degree);
				out.writeObject(this.knots);
				out.writeObject(this.x);
				out.writeObject(this.y);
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

		// Fields must be read in exactly the order writeObject wrote them: degree, knots, x, y,
		// weight.
		final int vers = in.readInt();
		switch (vers) {
			case 0:
				this.degree = in.readInt();
				this.knots = (double[]) in.readObject();
				this.x = (double[]) in.readObject();
				this.y = (double[]) in.readObject();
				this.weight = (double[]) in.readObject();
				break;
			default:
				throw new IOException("Unsupported version ("+vers+").");
		}
	}

    /**
     * Leaves every array null. Used by newInstance, so the fields must be filled, for example by
     * copyTo, before the object is used.
     */
    protected BSplineCurve2() throws FlException {
			super(1);
    }

    /**
     * Create a 2D spline curve object defined by knots and control points.
     * 
     * @param degree The polynomial degree in each (local) parameter direction.
     * @param knots The knots.
     * @param x The x-coordinates of the Points.
     * @param y The y-coordinates of the Points.
     * @param weight The weigths associated with the Points.
     * @param assoc A reference to a Geom object.
     * @throws FlException
     * @see Geom2
     */
    public BSplineCurve2(int degree, double[] knots,
                                   double[]x, double[] y, double[] weight,
                                   Geom assoc) throws FlException {
        super(1, true);
				this.degree = degree;
				// The caller's arrays are stored as given, not copied, so later changes by the
				// caller show up in this curve.
				this.knots = knots;
				this.x = x;
				this.y = y;
				this.weight = weight;
				inheritGeomAssoc(assoc);
        validate();
    }
    

    /**
     * Create a 2D spline curve object from
     * a user specification. 
     * @param prop Property object.
     * @throws FlException
     * @see Prop
     * @see Geom2
     */
    public BSplineCurve2(Prop prop) throws FlException {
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
		    	// The defaults fit degree 1 with two points: 2 + 1 + 1 = 4 knots, giving a
		    	// straight segment from (0,0) to (1,0). Overriding only some of degree, knots or
		    	// points must keep this count.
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
		    	this.y = new double[] {0, 0}; // default
				}			

				// Weight
				if (prop.isJVectorDouble("weight")) {
		    	this.weight  = prop.getJVectorDouble("weight");
				} else {
		    	// Unit weights, sized from x, so a missing weight vector always has the right
		    	// length.
		    	this.weight = new double[this.x.length]; // default
		    	for (int i = 0; i < this.weight.length; i++) {
		    		this.weight[i] = 1.0;
		    	}
				}				
				validate();
				
				inheritGeomAssoc((Geom)prop.getJObject("assoc"));
    }
    
    /**
     * Enforces the curve rules and then builds and attaches the curve manifold. It must therefore
     * run only after every field is set.
     */
    private void validate() throws FlException {
    	
    	if (this.x.length != this.y.length || this.x.length != this.weight.length) {
    	    throw new FlException("Mismatch_in_input_parameters_for_B_spline");
    	}
    	
    	// For example, degree 2 with 4 control points needs 4 + 2 + 1 = 7 knots.
    	if (this.knots.length != this.x.length + this.degree + 1) {
    	    throw new FlException("Mismatch_in_input_parameters_for_B_spline");
    	}
    	
    	// Given the previous check, this means at least degree + 1 control points. Degree 2 needs
    	// at least 3 points and 6 knots.
    	if (this.knots.length < (2*(this.degree+1))) {
    	    throw new FlException("Mismatch_in_input_parameters_for_B_spline");
    	}
    	
    	final int kl = this.knots.length;
    	// The first and last degree + 1 knots must each be equal. For degree 2 the knots
    	// {0,0,0,0.5,1,1,1} pass.
    	for (int i=0;i<this.degree;i++) {
    		if ( !((this.knots[i] == this.knots[i+1]) && 
    			(this.knots[kl-1-i] == this.knots[kl-2-i]))) {
    	    		throw new FlException("Mismatch_in_input_parameters_for_B_spline");    	    	
    		}
    	}
    	
    	// The end multiplicity must be exactly degree + 1, so the knot after the opening run and
    	// the one before the closing run must differ. For degree 0 the loop above is empty, and
    	// only this check applies.
    	if ( (this.knots[this.degree] == this.knots[this.degree+1]) || 
    			(this.knots[kl-1-this.degree] == 
				this.knots[kl-2-this.degree])) {
	    		throw new FlException("Mismatch_in_input_parameters_for_B_spline");    	    	
    	}
			// Check weights
			checkCurveWeights(this.x, this.y, this.weight);

			final int np = this.x.length;
    
			// Packs the coordinates into one row per control point.
			double pts[][] = new double[np][2];
			for (int i=0;i<np;i++) {
				pts[i][0] = this.x[i];
				pts[i][1] = this.y[i];
			}
			MfdBSplineCurve ms = 
					new MfdBSplineCurve(this.degree, this.knots, pts, this.weight);
  		initNativeCurve(ms);
    }

    protected void updateMfd() throws FlException {
    	// Rebuilds the spline from the primary manifold and copies its arrays back, so degree,
    	// knots, points and weights follow the transformed geometry.
    	BSplineCurve2 nspl = (BSplineCurve2)getPrimMfd().createGeom(this);
    	nspl.copyTo(this);
    }

	/**
	 * Ignores type and always returns an empty spline of this class.
	 */
	protected Geom newInstance(int type) 
		throws FlException {
		return new BSplineCurve2();
   	}
	
	protected Geom createCoerceTarget(int type)
		throws FlException {
		// Calls the inherited newInstance, not the override above, so the coercion target is not
		// created as a BSplineCurve2.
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
	  // the moved manifold. Reversing the order would read the old shape.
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
    protected void copyTo(BSplineCurve2 nb) {
       	nb.degree = this.degree;
       	nb.knots = new double[this.knots.length];
       	System.arraycopy(this.knots, 0, nb.knots, 0, this.knots.length);
    		nb.x = new double[this.x.length];
    		System.arraycopy(this.x, 0, nb.x, 0, this.x.length);
    		nb.y = new double[this.y.length];
    		System.arraycopy(this.y, 0, nb.y, 0, this.y.length);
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
      map.put("weight", getWeightStr(ec));
    }

    public String getClassName() {
        return "bsplinecurve2";
    }

  /**
   * Returns the internal array, and the getters below do the same. Writing into it changes this
   * object without rebuilding the attached manifold.
   */
  public double[] getCtrlX() {
      return x;
  }
  
  public String[] getCtrlXStr(EvalConst ec) {
      return FlStringUtil.valueOf(x);
  }  
  
  public double[] getCtrlY() {
      return y;
  }
  
  public String[] getCtrlYStr(EvalConst ec) {
      return FlStringUtil.valueOf(y);
  }  

  public double[] getWeight() {
      return weight;
  }
  
  public String[] getWeightStr(EvalConst ec) {
      return FlStringUtil.valueOf(weight);
  }  
    
    public String toString() {
        StringBuffer text = new StringBuffer();
     		text.append("2D spline curve object")
     				.append("\n");
     		text.append("degree: ").append(this.degree).append("\n");
     		text.append("control points: ").append(this.x.length).append("\n");
        return text.toString();
    }
}
