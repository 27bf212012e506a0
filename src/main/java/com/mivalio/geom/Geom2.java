/*
 * Wraps a native two-dimensional geometry object reached through the inherited cPointer handle,
 * and hands nearly all work to native methods. Constructors and the factories createPoint and
 * createCurve build that native object in one of four ways: from vertex, parameter and manifold
 * arrays, from a file, from manifolds with a Prop, or empty by type. createPoint and createCurve
 * pack their input into arrays indexed by level 0 to 3, which initFromSubArrays splits before
 * createGeom2m runs. edgeCurvature, revolve and getTangent add Java-side arithmetic or checks
 * around native results. embed, extrude and revolve lift the geometry into a Geom3 and delegate to
 * it.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The type code held by the native object is read back by getClassName and toString: 0 is a point,
 * 1 a curve, 2 a solid, and any other value, including the -1 used by the no-argument and file
 * constructors, is a general geometry.
 */
public class Geom2 extends Geom {
 

	private static final long serialVersionUID = -1849113877868761265L;

	/**
	 * Tolerance passed to createGeom2s when a geometry is read from a file by name.
	 */
	public static final double DEFAULT_GTOL = 1e-10;

	// -----------------------------------------------------------------

	// Serialization
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The version written is fixed at 2, so the switch takes the empty case 2 branch and this
		// int is all that this method writes.
		out.writeInt(2); // version
		try {
			switch (2) { // version
				case 0: {
					out.writeInt(getType());
					out.writeDouble(getGTol());
					out.writeDouble(getGScale());
					out.writeObject(getVtxCoord());
					out.writeObject(getVtxSub());
					out.writeObject(getEdgVtx());
					out.writeObject(getEdgParam());
					out.writeObject(getEdgMfd());
					out.writeObject(getUpDown());
					out.writeObject(getMfd());
				}
				case 2: // version
				case 1: {
					break;
				}
				default: {
					throw new IOException("Unsupported version.");
				}
			}
		} catch (FlException ex) {
			// A FlException from a native getter is logged and wrapped in IOException, the only
			// checked exception this method declares.
			FlLogger.printStackTrace(ex);
			throw new IOException(ex.getMessage());
		}
	}

	// Deserialization
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The first int selects the layout: 0 carries type, tolerance, scale and all arrays; 1
		// carries a type followed by native data; 2 carries nothing more; any other value fails.
		int version = in.readInt();
		try {
			switch (version) {
				case 0: {
					int type = in.readInt();
					double gtol = in.readDouble();
					double gscale = in.readDouble();
					double[][] vtxCoord = (double[][])in.readObject();
					int[] vtxSub = (int[])in.readObject();
					int[][] edgVtx = (int[][])in.readObject();
					double[][] edgParam = (double[][])in.readObject();
					int[] edgMfd = (int[])in.readObject();
					int[][] upDown = (int[][])in.readObject();
					Manifold[] manifold = (Manifold[])in.readObject();
					// The stored manifolds become native handles so that createGeom2f can attach
					// them, and the stored tolerance and scale are passed back exactly as they
					// were read.
					CPointer[] oldObjects = Manifold.toPointers(manifold);
					createGeom2f(cPointer, type, vtxCoord, vtxSub, edgVtx, edgParam, edgMfd, upDown, oldObjects, gtol, gscale);
					restoreAssoc(); 
					break;
				}
				case 1: {
					int type = in.readInt();
					// The native geometry of the stored type is created empty first; readNativeData
					// then fills it from the rest of the stream.
					createGeom2(getCPointer(), type);
					readNativeData(in);
					restoreAssoc(); 
					break;
				}
				case 2: {
					// A version 2 stream holds only the version int, which matches what
					// writeObject produces, so no native create call is made.
					break;
				}
				default: {
					throw new IOException("Unsupported version (" + version + ").");
				}
			}
		} catch (FlException ex) {
			FlLogger.printStackTrace(ex);
			throw new IOException(ex.getMessage());
		}
	}

	public Geom2() throws FlException {
		// Type -1 matches none of the point, curve or solid codes, so getClassName reports the
		// general geom2 name.
		this(-1);
	}
  

	public Geom2(int type) throws FlException {
		this(type, true);
	}

	// Empty geometry object.
	protected Geom2(int type, boolean chk) throws FlException {
		this(type, chk, false);
	}

	/** 
	 * Empty geometry object.
	 * @param chk Creates the native object if true.
	 * @param asf Creates an assembly instead of a geometry if true.
	 */
	public Geom2(int type, boolean chk, boolean asf) throws FlException {
		// asf has an effect only when chk is true; with chk false no native create call is made
		// here.
		if (chk) {
			if (asf) {
				createAssembly2(cPointer, type);
			} else {
				createGeom2(cPointer, type);
			}
		}
	}




	/**
	 * vtx holds one row per coordinate, and edgs, params and mfdi are each indexed first by level;
	 * each needs at least four entries because initFromSubArrays reads indices 0 to 3 directly.
	 */
	public Geom2(int d, double[][] vtx, int[][][] edgs, double[][][] params, int[][][] mfdi) throws FlException {

		initFromSubArrays(d, vtx, edgs, params, mfdi);

	}


	/** 
	 * Creates a new 2D geometry object from vertices, edges and manifolds.
	 * 
	 */
	public Geom2(int type, double[][] vtx, int[][] evtx, double[][] params, int[][] euv,
                Manifold[] mfdl, Prop pg) throws FlException {

		// pg must be non-null, since its handle is fetched here; the manifolds are passed as an
		// array of native handles.
		createGeom2a(cPointer, type, vtx, evtx, params, euv, getCPointers(mfdl), pg.getCPointer());

	}



	public Geom2(int type,
				 double[][] vtxCoord,
				 int[][] vtxRegMfd, 
				 int[][] edgVtx,
				 int[][] edgParamMfd,
				 int[][] edgRegMfd,
				 double[][] vtxC1, 
				 double[][] vtxC2, 
				 double[][] vtxC3, 
				 double[][] vtxC4, 
				 int[][] upDown1,
				 int[][] upDown2,
				 int[][] upDown3,
				 int[][] upDown4) throws FlException {

        // Here the four levels already arrive as separate arguments, so they go straight to
        // createGeom2m without the splitting step of initFromSubArrays.
        initFromMeshArrays(type, vtxCoord, vtxRegMfd, edgVtx, edgParamMfd,
                     edgRegMfd, vtxC1, vtxC2, vtxC3, vtxC4, upDown1, upDown2, upDown3, upDown4);

    }





    public Geom2(int type,
            double[][] vtx,
            int[] vtxc,
            int[][] evtx, 
            double[][] params, 
            int[] euv,
            int[][] updn, 
            Manifold[] rguv) throws FlException {

        // Tolerance and scale are passed as 0.0 here, whereas version-0 deserialization gives
        // createGeom2f the values it read from the stream.
        createGeom2f(cPointer, type, vtx, vtxc, evtx, params, euv, updn, Manifold.toPointers(rguv), 0.0, 0.0);
        
    }



    // Constructs a geometry object from a file.
    public Geom2(String filename) throws FlException {
        // The type argument is -1, the same code the no-argument constructor uses, and
        // DEFAULT_GTOL (1e-10) is the tolerance passed along.
        createGeom2s(cPointer, -1, filename, DEFAULT_GTOL);
    }


	// Constructs a geometry object from a file.
	public static Geom2 forMFile(String filename) throws FlException {
		return new Geom2(filename);
	}


	/** 
	 * A point at (x,y)
	 */
	public static Geom2 createPoint(double x, double y) throws FlException {
		// Passes null as the geometry whose associativity is inherited.
		return createPoint(x, y, null);
	}


  /**
   * A point at (x,y).
   * 
   * @param p Geometry whose associativity is inherited
   */
	public static Geom2 createPoint(double x, double y, 
								    Geom p) throws FlException {
		// Coordinates are stored as one row per axis and one column per vertex, so the single
		// vertex sits at column 0 of the x row and of the y row.
		double[][] vtxc = new double[][]{new double[1], new double[1]};
		vtxc[0][0] = x;
		vtxc[1][0] = y;
		// Only level 0 has content, listing vertex 0. The other levels exist but are empty because
		// initFromSubArrays reads all four.
		int[][][] vtxs = new int[][][]{
				new int[][]{{0}},
				new int[][]{new int[0], new int[0]},
				new int[][]{new int[0], new int[0], new int[0]},
				new int[][]{new int[0], new int[0], new int[0], new int[0]}, 
				};
		double[][][] eds = new double[][][]{
				new double[][]{new double[0]},
				new double[][]{new double[0], new double[0]},
				new double[][]{new double[0], new double[0], new double[0]},
				new double[][]{new double[0], new double[0], new double[0], new double[0]},
				};
		int[][][] edms = new int[][][]{
  				new int[][]{{0}},
				new int[][]{new int[0], new int[0]},
                new int[][]{new int[0], new int[0]},
                new int[][]{new int[0], new int[0]},
				};
		// Type 0 is the point code, which getClassName maps to point2.
		Geom2 geom = new Geom2(0, vtxc, vtxs, eds, edms);
		geom.inheritGeomAssoc(p);
		return geom;
	}

  
    /**
     * A curve with control points (x_i,y_i,w_i)
     * 
     */
    public static Geom2 createCurve(double x[], 
                                    double y[], 
                                    double w[]) throws FlException {
        int num = x.length;
        if (num != y.length)
            throw new FlException("Length_of_x_and_y_must_be_the_same");
        if (num != w.length)
            throw new FlException("Length_of_x_and_w_must_be_the_same");
        // The count num also picks which level, num-1, receives the control data in the arrays
        // below.
        if (num < 2 || num > 4)
            throw new FlException("Length_of_x_y_and_z_must_be_between_2_and_4");

        checkCurveWeights(x, y, w);

        double[][] vtx = new double[][] {
                           x, y
                         };
        // Level 0 holds the indices of the first and last control points, 0 and num-1. Level num-1
        // gets one entry per control point in the loop below.
        int[][][] vtxSub = new int[][][] {
                               {{0, num-1}},
                               {new int[0], new int[0]},
                               {new int[0], new int[0], new int[0]},
                               {new int[0], new int[0], new int[0], new int[0]}
                           };
        double[][][] eParams = new double[][][] {
                                 {new double[0]},
                                 {new double[0], new double[0]},
                                 {new double[0], new double[0], new double[0]},
                                 {new double[0], new double[0], new double[0], new double[0]}
                               };
        // Level 0 holds -1 for both entries; level num-1 is given manifold index 0 in both entries
        // just below.
        int[][][] eMfd = new int[][][] {
                           {{-1, -1}},
                           {{},{}},
                           {{},{}},
                           {{},{}}
                         };
        eMfd[num-1][0] = new int[]{0};
        eMfd[num-1][1] = new int[]{0};

        // For example, with num 3 and w {1, 0.7, 1}, vtxSub[2] becomes {{0},{1},{2}} and
        // eParams[2] becomes {{1},{0.7},{1}}. vtxSub[0] stays {{0,2}}, and levels 1 and 3 stay
        // empty.
        for (int i = 0; i < num; i++) {
            vtxSub[num-1][i] = new int[] {i};
            eParams[num-1][i] = new double[] {w[i]};
        }

        // Type 1 is the curve code, which getClassName maps to curve2.
        Geom2 curve = new Geom2(1, vtx, vtxSub, eParams, eMfd);
        return curve;
    }


    protected static void checkCurveWeights(double x[], double y[], double w[]) throws FlException {
        // Any weight below 1e-10, including zero or a negative value, rejects the whole curve; x
        // and y are not examined.
        for (int i=0; i < w.length; i++)
            if (w[i] < 1e-10)
                throw new FlException("Curve_control_point_weight_must_be_positive");

    }
  
  	/** 
   	 * Splits the per-dimension arrays and creates the native geometry.
   	 */
	protected void initFromSubArrays(int d, double[][] vtx, int[][][] vtxSub, double[][][] eParams, int[][][] eMfd) throws FlException {
		// The first index of each argument is the level. Entries 0 to 3 are spread into separate
		// arguments, so every array needs at least four entries.
		initFromMeshArrays(d, vtx, vtxSub[0], vtxSub[1], vtxSub[2], vtxSub[3],
								eParams[0], eParams[1], eParams[2], eParams[3], 
								eMfd[0], eMfd[1], eMfd[2], eMfd[3]);
	}   


	// From mesh arrays.
	private void initFromMeshArrays(int d, double[][] vtx, int[][] vtxSub0, 
								int[][] vtxSub1, int[][] vtxSub2, int[][] vtxSub3,
								double [][] params0, double [][] params1, 
								double [][] params2, double [][] params3,
								int[][] eMfd0, int[][] eMfd1, int[][] eMfd2, int[][] eMfd3) throws FlException {
	
		// Create a geometry object based on given geometry data.
		createGeom2m(cPointer, d, vtx, vtxSub0, vtxSub1, vtxSub2, vtxSub3,
 						params0, params1, params2, params3, eMfd0, eMfd1, eMfd2, eMfd3);
	}
    


  
	/** 
	 * Creates a native rectangle.
	 */
	protected void initRect(int d, String name, double x, double y, double a, double b) throws FlException{
		createNativeRect(cPointer, d, name, x, y, a, b);
	}
  
  
	/** 
	 * Creates a native ellipse.
	 */
	protected void initEllipse(int d, String name, double x, double y, double a, double b) throws FlException{
		createNativeEllip(cPointer, d, name, x, y, a, b);
	}

	protected Geom newInstance(int type) throws FlException {
		// The single-argument constructor calls the native create routine, so the returned
		// instance is backed by a new empty native geometry of the given type.
		return new Geom2(type);
	}

	/** 
	 * Returns geom2, point2, curve2 or solid2.
	 */
	public String getClassName() {
		switch (getType()) {
			case 0: return GeomClassNames.POINT2;
			case 1: return GeomClassNames.CURVE2;
			case 2: return GeomClassNames.SOLID2;
			default: return GeomClassNames.GEOM2;
		}
	}


	public String toString() {
		try {
			StringBuffer s = new StringBuffer();
			// Each getter may call native code. If any of them throws, the text built so far is
			// dropped and the inherited toString is returned.
			if (getType() == 2) {
				s.append("2D solid object\n");
			} else if (getType() == 1) {
				s.append("2D curve object\n");
			} else if (getType() == 0) {
				s.append("2D point object\n");
			} else {	
				s.append("2D geometry object\n");
			}
			s.append("subdomains: "+getNumSub())
			.append("\n");
			s.append("boundary segments: "+getNumEdg())
			.append("\n");
			s.append("points: "+getNumVtx());
			return s.toString();
		} catch (FlException e) {
			return super.toString();
		}
	}



	public void addProperties(HashMap h, EvalConst ec) throws FlException {
		super.addProperties(h, ec);
		// Entries are added only for a point-type geometry whose getNDom(0) is 1. xnum and ynum
		// receive the whole coordinate rows, while x and y receive the first vertex formatted as
		// strings.
		if (getType() == 0 && getNDom(0) == 1) {
			double[][] v = getVtxCoord();
			h.put("xnum", v[0]);
			h.put("ynum", v[1]);
			h.put("x", FlStringUtil.valueOf(v[0][0]));
			h.put("y", FlStringUtil.valueOf(v[1][0]));
		}
	}



	public double[][] getSnapPoints() throws FlException {
		return getVtxCoord();
	}



	public Manifold getPrimMfd() throws FlException {
		Manifold[] mfds = getMfd();
		// A defining manifold is returned only for a curve-type geometry with exactly one
		// manifold; a point, a solid or a curve with several manifolds throws.
		if (getType() == 1 && mfds.length == 1) {
			return mfds[0];
		} else throw new FlException("Geometry_does_not_have_defining_manifold");
	}


  	// Curvature |x'y''-x''y'| / (x'^2+y'^2)^1.5 at the given edge parameters.
  	public double[] edgeCurvature(int[] edges, double[] t) throws FlException {
  	    // Reads d[0] as x and d[1] as y, with index 1 the first and index 2 the second derivative.
  	    // For a circle x=2cos t, y=2sin t at t=0: x'=0, y'=2, x''=-2, y''=0, giving
  	    // |0*0-(-2)*2|/4^1.5 = 4/8 = 0.5.
  	    double[][][] d = edgeDeriv(edges,t,2);
  	    double[] f = new double[edges.length];
  	    // The loop runs over edges.length while d is sized by t.length, so the two arrays are
  	    // expected to match. When both first derivatives are zero the denominator is 0 and the
  	    // double result is infinite or NaN.
  	    for (int i=0; i<edges.length; i++) 
  	        f[i] = Math.abs(d[0][i][1]*d[1][i][2]-d[0][i][2]*d[1][i][1]) 
  	                / Math.pow(d[0][i][1]*d[0][i][1]+d[1][i][1]*d[1][i][1],1.5);
  	    return f;
  	}


	public int getNumBnd() throws FlException {
		return getNumEdg();
	}



	public int getSDim() {
		return 2;
	}
	
	



                              

    public Prop defastget() throws FlException {
        Prop prop = new Prop();
        defastget(cPointer, prop.getCPointer());
        return prop;
    }
  
    public Geom3 embed(Prop prop) throws FlException {
        // The 3D object keeps the same type code and assembly flag, and the native embed then
        // fills it under prop.
        Geom3 embedGeom = new Geom3(getType(), true, isAssembly());
        embed(getCPointer(),embedGeom.getCPointer(),prop.getCPointer());
        return embedGeom;
    }

    public Geom3 extrude(Prop prop) throws FlException {
        // Extrusion happens in 3D: the geometry is first embedded with an empty Prop, and only
        // Geom3.extrude sees the caller's prop.
        Geom3 embedgeom = embed(new Prop());
        return embedgeom.extrude(prop);
    }

    public Geom revolve(Prop prop) throws FlException {
        int nE = getNumEdg();
        if (nE > 0) {
            prop.check("revaxis");
            // revaxis is stored by coordinate: row 0 is {x0, dx} and row 1 is {y0, dy}, giving a
            // point on the axis and its direction. The default is the y-axis through the origin.
            double[][] revaxis = new double[][]{new double[]{0, 0}, new double[]{0, 1}};
            if (prop.got("revaxis")) {
                revaxis = prop.getArray2DDouble("revaxis");
            }
            // An axis that is not 2 by 2 skips the crossing check and is passed on unchanged to
            // Geom3.revolve.
            boolean proper = revaxis.length == 2;
            for (int i = 0; i < revaxis.length; i++) {
                proper = proper && revaxis[i].length == 2;
            }
            if (proper) {
                // Check for the revolution axis to lie outside the object.
                double[][] v = getVtxCoord();
                int[][] ev = getEdgVtx();
                // (nx, ny) = (-dy, dx) is normal to the axis, so p is a vertex's signed distance
                // from it, scaled by the direction length. With the default axis p = -x: vertices
                // with x from 1 to 3 give p from -3 to -1 and pass, while x from -1 to 2 gives -2
                // and 1, which straddle zero and throw.
                double nx = -revaxis[1][1];
                double ny = revaxis[0][1];
                double minDist = Double.POSITIVE_INFINITY;
                double maxDist = Double.NEGATIVE_INFINITY;
                double p;
                // Both end vertices of each edge, ev[0][i] and ev[1][i], are projected, and the
                // loop keeps the smallest and largest values.
                for (int i = 0; i < nE; ++i) {
                    for (int j = 0; j < 2; ++j) {
                        p = nx * (v[0][ev[j][i]] - revaxis[0][0]) +
                                ny * (v[1][ev[j][i]] - revaxis[1][0]);
                        minDist = Math.min(p, minDist);
                        maxDist = Math.max(p, maxDist);
                    }
                }
                // The tolerance is scaled by the geometry scale. Vertices within gt of the axis
                // count as touching, and the check throws only when points lie beyond gt on both
                // sides.
                double gt = getGTol() * getGScale();
                if (minDist < -gt && maxDist > gt)
                    throw new FlException("Geometry_to_revolve_may_not_cross_axis_of_revolution");
            }
        }
        // After the check, the actual revolution happens in 3D on an embedded copy, and the
        // caller's prop goes to Geom3.revolve.
        Geom3 g = embed(new Prop());
        return g.revolve(prop);
    }



    public double[][][] edgeDeriv(int[] edges, double[] t, int n) throws FlException {
        // The array has room for two coordinates, one row per parameter value and n+1 entries per
        // row; edgeCurvature reads those entries as derivative orders.
        double[][][] d = new double[2][t.length][n + 1];
        edgeDeriv(cPointer, edges, t, n, d);
        return d;
    }


    protected native void edgeDeriv(CPointer c, int[] edges, double[] t, int n, double[][][] d)
      throws FlNativeException;


    private native void getEdgMfd(CPointer c, int[] edgMfd)
      throws FlNativeException;



	public int[] getEdgMfd() throws FlException {
    	// Sized by getNumEdg, so the native call writes one manifold index per edge.
    	int[] edgMfd = new int[getNumEdg()];
    	getEdgMfd(cPointer, edgMfd);
    	return edgMfd;
    }



	public Geom2 getTangent(Geom2 geom, double[] gAt, Prop in, Prop out) throws FlException {
		// With neither geom nor gAt given, the native result stays in out and null is returned.
		if (geom == null && gAt == null) {
			calcTangent(cPointer, null, null, in.getCPointer(), out.getCPointer());
			return null;
		} else {
			// Makes sure out lists coord1 and coord2, merged without duplicates with any names the
			// caller already requested, because the segment below reads both.
			in.setChkVectorString("out", null);
			in.check("out");
			if (!FlStringUtil.contains(in.getPropNames(),"out"))
				in.init("out", new String[] {"coord1","coord2"});
		    else
		    	in.init("out", FlStringUtil.unique(new String[][] {in.getVectorString("out"),{"coord1","coord2"}}));

		    // When both geom and gAt are non-null, geom is used and gAt is ignored.
		    if (geom == null)
		    	calcTangent(cPointer,null, gAt, in.getCPointer(), out.getCPointer());
		    else 
		    	calcTangent(cPointer,geom.getCPointer(),null, in.getCPointer(), out.getCPointer());

		    // Create a curve object to return.
		    double[] c1 = out.getVectorDouble("coord1");
		    double[] c2 = out.getVectorDouble("coord2");
		    // The returned segment runs from coord1 (c1[0], c1[1]) to coord2 (c2[0], c2[1]) with
		    // unit weights.
		    return Geom2.createCurve(new double[] {c1[0], c2[0]}, new double[] {c1[1], c2[1]}, new double[] {1,1});
		}
	}

    public double[][] edgeInvert(int edge, double[][][] deriv) throws FlException {
        // An empty deriv returns two empty arrays without a native call; otherwise each result
        // array gets one slot per entry of deriv[0].
        if (deriv.length > 0) {
            double[] invParam1 = new double[deriv[0].length];
            double[] invParam2 = new double[deriv[0].length];
            edgeInvert(cPointer, edge, deriv, invParam1, invParam2);
            return new double[][] {invParam1, invParam2};
        } else {
        	return new double[][] {new double[0], new double[0]};
        }
    }


    public void getCopyMapping(Prop in, Prop out) throws FlException {
        getCopyMapping(cPointer, in.getCPointer(), out.getCPointer());
    }
    
    ///////////////////// NATIVE METHODS ////////////////////////////////////////////
	///////////////////// NATIVE METHODS ////////////////////////////////////////////
	///////////////////// NATIVE METHODS ////////////////////////////////////////////
	///////////////////// NATIVE METHODS ////////////////////////////////////////////
	


    

    private native void createGeom2(CPointer c, int d) throws FlNativeException;
 
    private native void createAssembly2(CPointer c, int d) throws FlNativeException;

    /**
     * Used by the filename constructor.
     */
    private native void createGeom2s(CPointer c, int d, String s, double tol) throws FlNativeException;
  
  
  	/**
  	 * Receives the four per-level groups of arrays from initFromMeshArrays.
  	 */
  	private native void createGeom2m(CPointer c, int d, double[][] vtx, int[][] vtxSub0, int[][] vtxSub1, int[][] vtxSub2, int[][] vtxSub3,
    							 double[][] params0, double[][] params1, double[][] params2, double[][] params3, 
    							 int[][] eMfd0, int[][] eMfd1, int[][] eMfd2, int[][] eMfd3) throws FlNativeException;

    private native void createGeom2a(CPointer c, 
                     int d, 
                     double[][] vtx, 
                     int[][] evtx, 
                     double[][] params, 
                     int[][] euv,
                     CPointer[] mfdl,
                     CPointer pg) throws FlNativeException;



    /**
     * Used by the flat-array constructor and by version-0 deserialization.
     */
    private native void createGeom2f(CPointer c, 
	    				int d, 
	                    double[][] vtx, 
	                    int[] vtxc, 
	                    int[][] evtx, 
	                    double[][] params, 
	                    int[] euv,
	                    int[][] updn, 
	                    CPointer[] mfdl, 
	                    double gtol, 
	                    double gscale) throws FlNativeException;



    private native void createNativeRect(CPointer c, int d, String s, double x, double y, double a, double b)
      throws FlNativeException;
  
  
    private native void createNativeEllip(CPointer c, int d, String s, double x, double y, double a, double b)
      throws FlNativeException;
  

    private native void defastget(CPointer c1, CPointer c2)
      throws FlNativeException;

    private native void getCopyMapping(CPointer c, CPointer c1, CPointer c2)
      throws FlNativeException;
  

    protected native void embed(CPointer c,
    							CPointer c3,
                                CPointer c2) throws FlNativeException;

    protected native void calcTangent(CPointer c1,
    						  CPointer c2,
                              double[] gAt,
                              CPointer c3,
                              CPointer c4) throws FlNativeException;
                              
	protected native void edgeInvert(CPointer c, int edge, double[][][] deriv, double[] par1, double[] par2) throws FlNativeException;
    

}
