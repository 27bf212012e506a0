/*
 * Wraps a three-dimensional geometry held by a native object, reached through the inherited
 * cPointer. Constructors and factory methods build topology tables (vertex coordinates,
 * vertex-to-manifold records, edges, edge-parameter records, face side data) along with Manifold
 * arrays. They turn the manifolds into CPointer arrays and hand everything to a native create
 * call, while most queries simply forward cPointer to a native getter. Some work happens in Java:
 * curvature from edge derivatives, sizing of face-derivative output, and the Bezier patch tables
 * built by buildPatches. Serialization writes a version tag, and readObject rebuilds the native
 * object according to that tag; type codes 0 to 3 stand for point, curve, face and solid.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The native object must exist before any getter runs, because every query passes cPointer or
 * getCPointer() to a native method.
 */
public class Geom3 extends Geom {

  private static final long serialVersionUID = 6752028513209868812L;
  /**
   * Has the same value as the 1.0E-10 literal used as the lower weight limit in the weight checks
   * and as the relative factor in the coplanarity test of buildPatches, although those places
   * write the literal directly.
   */
  public static final double DEFAULT_GTOL = 1.0E-10D;

  /**
   * The switch is on the constant 2, so the tag is the only data written. The case 0 branch writes
   * its fields in the same order that readObject's tag 0 reads them back.
   */
  private void writeObject(ObjectOutputStream stream) throws IOException {
    stream.writeInt(2);
    try {
      switch (2) {
        case 0: {
          stream.writeInt(getType());
          stream.writeDouble(getGTol());
          stream.writeDouble(getGScale());
          stream.writeObject(getVtxCoord());
          stream.writeObject(getVtxSub());
          stream.writeObject(getVtxPre());
          stream.writeObject(getVtxPar());
          stream.writeObject(getVtxBase());
          stream.writeObject(getEdgVtx());
          stream.writeObject(getEdgSub());
          stream.writeObject(getEdgPre());
          stream.writeObject(getUpDown());
          stream.writeObject(getFacMfd());
          stream.writeObject(getParCurves());
          stream.writeObject(getMfd());
          break;
        }
        case 1:
        case 2: {
          break;
        }
        default: {
          throw new IOException("Unsupported version.");
        }
      }
    } catch (FlException e) {
      // The FlException is logged, and only its message is carried into the IOException, so the
      // original exception type is not kept.
      FlLogger.printStackTrace(e);
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Tag 2 reads nothing further. Tag 0 rebuilds from the plain arrays. Tag 1 creates an empty
   * native geometry of the stored type and lets readNativeData fill it.
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    int version = stream.readInt();
    try {
      switch (version) {
        case 2: {
          break;
        }
        case 0: {
          // Tag 0 reads in the order type, gtol, gscale, the five vertex tables, the edge tables,
          // the side tables, then parCurves and mfds, which matches case 0 of writeObject.
          int type = stream.readInt();
          double gtol = stream.readDouble();
          double gscale = stream.readDouble();
          double[][] vtxCoord = (double[][]) stream.
              readObject();
          int[] vtxSub = (int[]) stream.
              readObject();
          int[][] vtxPre = (int[][]) stream.
              readObject();
          double[][] vtxPar = (double[][]) stream.
              readObject();
          int[][] vtxBase = (int[][]) stream.
              readObject();
          // Rows 0 and 1 come from the stored edge-vertex array. Row 2 is the next stored object,
          // which writeObject's case 0 fills with the edge-subdomain array.
          int[][] edgVtx = new int[3][0];
          int[][] edgVtxRows = (int[][]) stream.
              readObject();
          edgVtx[0] = edgVtxRows[0];
          edgVtx[1] = edgVtxRows[1];
          edgVtx[2] = (int[]) stream.readObject();
          int[][] edgPre = (int[][]) stream.
              readObject();
          // As with edgVtx, the first two rows come from the stored array. Row 2 is taken from the
          // following object, which writeObject's case 0 fills with the face-manifold indices.
          int[][] upDown = new int[3][0];
          int[][] upDownRows = (int[][]) stream.
              readObject();
          upDown[0] = upDownRows[0];
          upDown[1] = upDownRows[1];
          upDown[2] = (int[]) stream.readObject();
          Manifold[] parCurves = (Manifold[]) stream.
              readObject();
          Manifold[] mfds = (Manifold[]) stream.
              readObject();
          // Unlike the array constructor, which passes 0.0, this call passes on the stored gtol
          // and gscale.
          createGeom3f(cPointer, type, vtxCoord, vtxSub, vtxPre, vtxPar, vtxBase, edgVtx, edgPre, upDown, 
              getCPointers(parCurves), getCPointers(mfds), 
              gtol, gscale);
          // Runs only once the native geometry has been rebuilt; tag 2 skips it along with
          // everything else.
          restoreAssoc();
          break;
        }
        case 1: {
          int type = stream.readInt();
          // An empty native geometry of the stored type has to exist before readNativeData,
          // because that call fills it.
          createGeom3(getCPointer(), type);
          readNativeData(stream);
          restoreAssoc();
          break;
        }
        default: {
          // For example, a stored tag of 7 gives the message "Unsupported version (7).".
          throw new IOException(
              new StringBuffer().append("Unsupported version (").
                  append(version).append(").").toString());
        }
      }
    } catch (FlException e) {
      // Unlike writeObject, this path wraps the FlException without logging it.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * The native geometry of the given type is created right away through getCPointer().
   */
  public Geom3(int type) throws FlException {
    createGeom3(getCPointer(), type);
  }

  /** Takes over the native object of the given geometry. */
  public Geom3(Geom3 geom3) throws FlException {
    // Afterwards the source's cPointer is null, so the source must not be used for native calls.
    cPointer = geom3.cPointer;
    geom3.cPointer = null;
  }

  public Geom3(int type, boolean create) throws FlException {
    this(type, create, false);
  }

  /**
   * When create is false, no native call is made and cPointer stays as the superclass left it;
   * assembly only matters when create is true.
   */
  public Geom3(int type, boolean create, boolean assembly) throws FlException {
    if (create) {
      if (assembly) {
        createAssembly3(cPointer, type);
      } else {
        createGeom3(cPointer, type);
      }
    }
  }

  public Geom3(int type, double[][] vtxDbl, int[][] vtxInt,
      double[][] edgDbl, int[][] edgInt, double[][] facDbl, int[][] facInt,
      double[][] parVtxDbl, int[][] parVtxInt, double[][] parEdgDbl, int[][] parEdgInt,
      Manifold[] parCurves, Manifold[] mfds, Prop prop)
      throws FlException {
    // The manifolds and the Prop are turned into native pointers before the call, so prop must not
    // be null.
    CPointer[] parCurvePointers = getCPointers(parCurves);
    CPointer[] mfdPointers = getCPointers(mfds);
    CPointer propPointer = prop.getCPointer();
    createGeom3a(cPointer, type, vtxDbl, vtxInt, edgDbl, edgInt, facDbl, facInt, parVtxDbl, 
        parVtxInt, parEdgDbl, parEdgInt, parCurvePointers, mfdPointers, propPointer);
  }

  /**
   * Passes 0.0 as both gtol and gscale.
   */
  public Geom3(int type, double[][] vtxCoord, int[] vtxSub, int[][] vtxPre,
      double[][] vtxPar, int[][] vtxBase, int[][] edgVtx, int[][] edgPre,
      int[][] upDown, Manifold[] parCurves, Manifold[] mfds)
      throws FlException {
    CPointer[] parCurvePointers = getCPointers(parCurves);
    CPointer[] mfdPointers = getCPointers(mfds);
    createGeom3f(cPointer, type, vtxCoord, vtxSub, vtxPre, vtxPar, vtxBase, edgVtx, edgPre, upDown, 
        parCurvePointers, mfdPointers, 0.0D, 0.0D);
  }

  /**
   * Does the same work as the matching constructor, but fills the native object of an instance
   * that already exists.
   */
  protected void initFromArrays(int type, double[][] vtxCoord, int[] vtxSub, int[][] vtxPre,
      double[][] vtxPar, int[][] vtxBase, int[][] edgVtx, int[][] edgPre,
      int[][] upDown, Manifold[] parCurves, Manifold[] mfds)
      throws FlException {
    CPointer[] parCurvePointers = getCPointers(parCurves);
    CPointer[] mfdPointers = getCPointers(mfds);
    createGeom3f(cPointer, type, vtxCoord, vtxSub, vtxPre, vtxPar, vtxBase, edgVtx, edgPre, upDown, 
        parCurvePointers, mfdPointers, 0.0D, 0.0D);
  }

  /**
   * Block, sphere and torus each hand type, base and, where present, three doubles straight to
   * their native creators.
   */
  protected void initBlock(int type, String base, double x, double y,
      double z) throws FlException {
    createNativeBlock(cPointer, type, base, x, y, z);
  }

  protected void initSphere(int type, String base) throws FlException {
    createNativeSphere(cPointer, type, base);
  }

  protected void initTorus(int type, String base, double x, double y,
      double z) throws FlException {
    createNativeTorus(cPointer, type, base, x, y, z);
  }

  protected void initCone(int type, String base, Geom2 geom2, double height,
      double topScale) throws FlException {
    // The cone is built over the native object of the given 2D geometry, using height and
    // topScale.
    CPointer basePointer = geom2.getCPointer();
    createNativeCone(cPointer, type, base, basePointer, height, topScale);
  }

  /**
   * Builds a type-0 geometry with one vertex in column 0 of vtxCoord, vertex subdomain 0, and no
   * edges, parameter records or manifolds.
   */
  public static Geom3 createPoint(double x, double y, double z)
      throws FlException {
    double[][] vtxCoord = {
        {
            x
        }, {
            y
        }, {
            z
        }
    };
    int[] vtxSub = {
        0
    };
    // The empty tables still keep the row counts seen in the other builders: two rows for vtxPre
    // and vtxPar, one for vtxBase, three for edgVtx and upDown, five for edgPre.
    int[][] vtxPre = {
        new int[0], new int[0]
    };
    double[][] vtxPar = {
        new double[0], new double[0]
    };
    int[][] vtxBase = {
        new int[0]
    };
    int[][] edgVtx = {
        new int[0], new int[0], new int[0]
    };
    int[][] edgPre = {
        new int[0], new int[0], new int[0], new int[0], new int[0]
    };
    int[][] upDown = {
        new int[0], new int[0], new int[0]
    };
    Manifold[] parCurves = new Manifold[0];
    Manifold[] mfds = new Manifold[0];
    return new Geom3(0, vtxCoord, vtxSub, vtxPre, vtxPar, vtxBase, edgVtx, edgPre, upDown, 
                     parCurves, mfds);
  }

  /**
   * Builds a type-1 straight segment from (x[0],y[0],z[0]) to (x[1],y[1],z[1]), carried by one
   * edge whose manifold is a linear Bezier curve.
   */
  public static Geom3 createLine1(double[] x, double[] y,
      double[] z) throws FlException {
    int numPts = 20;
    // Only arrays of length exactly 2 are accepted, since each column of vtxCoord is one endpoint.
    if (x.length != 2 || y.length != 2 || z.length != 2) {
      throw new FlException("Length_of_x_y_and_z_must_be_2");
    }
    double[][] vtxCoord = {
        x, y, z
    };
    int[] vtxSub = {
        -1, -1
    };
    // Parameter records: vertex 0 sits at parameter 0.0 and vertex 1 at parameter 1.0 on manifold
    // 0 (vtxBase). The second parameter row is NaN because a curve has a single parameter.
    int[][] vtxPre = {
        {
            0, 1
        }, {
            -1, -1
        }
    };
    double[][] vtxPar = {
        {
            0.0D, 1.0D
        }, {
            Double.NaN, Double.NaN
        }
    };
    int[][] vtxBase = {
        {
            0, 0
        }
    };
    // Edge 0 runs from vertex 0 (row 0) to vertex 1 (row 1); row 2 holds 0.
    int[][] edgVtx = {
        {
            0
        }, {
            1
        }, {
            0
        }
    };
    // A single edge record whose rows all point at edge, parameter curve and manifold index 0.
    int[][] edgPre = {
        {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }
    };
    int[][] upDown = {
        new int[0], new int[0], new int[0]
    };
    // The parameter curve is the polygonal chain FlArrayUtil.uniform(0.0, 1.0, numPts), with
    // numPts fixed at 20.
    double[][] parPoints = {
        FlArrayUtil.uniform(0.0D, 1.0D, numPts)
    };
    Manifold[] parCurves = {
        new MfdPolChain(parPoints)
    };
    // Homogeneous control points with weight 1.0, so the Bezier curve is the straight line between
    // the two endpoints.
    double[][] ctrlPts = {
        {
            x[0], y[0], z[0], 1.0D
        }, {
            x[1], y[1], z[1], 1.0D
        }
    };
    Manifold[] mfds = {
        new MfdBezierCurve(ctrlPts)
    };
    return new Geom3(1, vtxCoord, vtxSub, vtxPre, vtxPar, vtxBase, edgVtx, edgPre, upDown, 
                     parCurves, mfds);
  }

  /**
   * Only weights is inspected. Any entry below 1.0E-10, zero and negatives included, raises
   * FlException; an empty array passes.
   */
  protected static void checkCurveWeights(double[] x, double[] y, double[] z,
      double[] weights) throws FlException {
    for (int i = 0; i < weights.length; i++) {
      if (weights[i] < 1.0E-10D) {
        throw new FlException("Curve_control_point_weight_must_be_positive");
      }
    }
  }

  /**
   * weights must have at least one row. The column count comes from row 0 and is applied to every
   * row, so the rows are expected to share that length.
   */
  protected static void checkSurfaceWeights(double[][] x, double[][] y,
      double[][] z, double[][] weights) throws FlException {
    int rows = weights.length;
    int cols = weights[0].length;
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        if (weights[i][j] < 1.0E-10D) {
          throw new FlException("Surface_control_point_weight_must_be_positive");
        }
      }
    }
  }

  /**
   * Returns a fresh Geom3 whose native geometry of the given type is created by the one-argument
   * constructor.
   */
  protected Geom newInstance(int type) throws FlException {
    return new Geom3(type);
  }

  /**
   * Maps type codes 0 to 3 to point3, curve3, face3 and solid3; any other code gives geom3.
   */
  public String getClassName() {
    switch (getType()) {
      case 0:
        return "point3";
      case 1:
        return "curve3";
      case 2:
        return "face3";
      case 3:
        return "solid3";
      default:
        return "geom3";
    }
  }

  /**
   * A header line from the type code, followed by counts of subdomains, faces, edges and vertices,
   * one per line.
   */
  public String toString() {
    try {
      StringBuffer buffer = new StringBuffer();
      switch (getType()) {
        case 0:
          buffer.append("3D point object\n");
          break;
        case 1:
          buffer.append("3D curve object\n");
          break;
        case 2:
          buffer.append("3D face object\n");
          break;
        case 3:
          buffer.append("3D solid object\n");
          break;
        default:
          buffer.append("3D geometry object\n");
          break;
      }
      buffer.append(new StringBuffer().append("subdomains: ").
          append(getNumSub()).append("\n").toString());
      buffer.append(new StringBuffer().append("faces: ").
          append(getNumFac()).append("\n").toString());
      buffer.append(new StringBuffer().append("edges: ").
          append(getNumEdg()).append("\n").toString());
      buffer.append(new StringBuffer().append("vertices: ").
          append(getNumVtx()).append("\n").toString());
      return buffer.toString();
    } catch (FlException e) {
      // If any count query fails, the result falls back to the superclass text instead of
      // throwing.
      return super.toString();
    }
  }

  /**
   * The snap points are the full vertex-coordinate table.
   */
  public double[][] getSnapPoints() throws FlException {
    return getVtxCoord();
  }

  /**
   * A single-edge curve whose manifold list has exactly one entry returns that entry. A
   * single-face face returns the manifold named by its face-manifold index. Every other case
   * throws.
   */
  public Manifold getPrimMfd() throws FlException {
    if (getType() == 1 && getNumEdg() == 1) {
      Manifold[] mfd = getMfd();
      if (mfd.length == 1) {
        return mfd[0];
      }
    } else if (getType() == 2 && getNumFac() == 1) {
      Manifold[] mfd = getMfd();
      int[] facMfd = getFacMfd();
      if (facMfd.length == 1) {
        // facMfd[0] picks the manifold, so a single face may use any slot of the manifold list.
        return mfd[facMfd[0]];
      }
    }
    throw new FlException("Geometry_does_not_have_defining_manifold");
  }

  public int getSDim() {
    return 3;
  }

  /**
   * In three dimensions the boundary entities counted here are the faces.
   */
  public int getNumBnd() throws FlException {
    return getNumFac();
  }

  public int getNumFac() throws FlException {
    return getNumFac(getCPointer());
  }

  public int[][] getVtxFac() throws FlException {
    return getVtxFac(getCPointer());
  }

  public double[][] getVtxFacPar() throws FlException {
    return getVtxFacPar(getCPointer());
  }

  public int[][] getVtxPre() throws FlException {
    return getVtxPre(getCPointer());
  }

  public double[][] getVtxPar() throws FlException {
    return getVtxPar(getCPointer());
  }

  public int[][] getVtxBase() throws FlException {
    return getVtxBase(getCPointer());
  }

  public double[] getVtxCoord(int vtx) throws FlException {
    return getVtxCoord(getCPointer(), vtx);
  }

  /**
   * The array is sized from getNumEdg() before the native call fills it, so the edge count must
   * agree with the native object.
   */
  public int[] getEdgSub() throws FlException {
    int[] edgSub = new int[getNumEdg()];
    getEdgSub(cPointer, edgSub);
    return edgSub;
  }

  public int[][] getFacInt() throws FlException {
    return getFacInt(getCPointer());
  }

  public double[][] getFacDbl() throws FlException {
    return getFacDbl(getCPointer());
  }

  public int[][] getParVtxInt() throws FlException {
    return getParVtxInt(getCPointer());
  }

  public double[][] getParVtxDbl() throws FlException {
    return getParVtxDbl(getCPointer());
  }

  public int[][] getParEdgInt() throws FlException {
    return getParEdgInt(getCPointer());
  }

  public double[][] getParEdgDbl() throws FlException {
    return getParEdgDbl(getCPointer());
  }

  public double[][] getFacParBox(int face) throws FlException {
    return getFacParBox(getCPointer(), face);
  }

  public int[][][] getEdgFac() throws FlException {
    return getEdgFac(getCPointer());
  }

  public double[][] getEdgFacPar() throws FlException {
    return getEdgFacPar(getCPointer());
  }

  public int[][] getEdgPre() throws FlException {
    return getEdgPre(getCPointer());
  }

  /**
   * Sized by getNumFac(), then filled natively with one manifold index per face.
   */
  public int[] getFacMfd() throws FlException {
    int[] facMfd = new int[getNumFac()];
    getFacMfd(cPointer, facMfd);
    return facMfd;
  }

  /**
   * Empty Manifold objects are created from the native type names first. Their pointers are then
   * handed to the native call, which fills the parameter-curve data.
   */
  public Manifold[] getParCurves() throws FlException {
    String[] types = getParCurveTypes(cPointer);
    Manifold[] curves = new Manifold[types.length];
    createManifolds(types, curves);
    CPointer[] curvePointers = Manifold.toPointers(curves);
    getParCurves(cPointer, curvePointers);
    return curves;
  }

  /**
   * The result is a new type-1 geometry, and the native call writes the iso curve into its
   * pointer.
   */
  public Geom3 getIsoCurve(int face, int dir, double param)
      throws FlException {
    Geom3 geom3 = new Geom3(1);
    CPointer curvePointer = geom3.getCPointer();
    getIsoCurve(cPointer, face, dir, param, curvePointer);
    return geom3;
  }

  /**
   * Copies into a new geometry of this object's type and subdivides there; the subdivision acts on
   * the copy's pointer.
   */
  public Geom3 subDivideParMfd() throws FlException {
    Geom3 geom3 = new Geom3(getType());
    geom3.copyInto(this);
    geom3.subDivideInPlace();
    return geom3;
  }

  protected void subDivideInPlace() throws FlException {
    subDivideParMfd(getCPointer());
  }

  /**
   * move must have three components. axis may have three Cartesian components or two, and the
   * two-component form is converted before the native transform.
   */
  public final void positionPrimitive(double[] move, double[] axis,
      double angle) throws FlException {
    if (move.length != getSDim()) {
      throw new FlException("Move_vector_of_illegal_size");
    }
    if (axis.length == 2) {
      // two components are given as spherical angles
      double[] cartesianAxis = JGeom.sphereAxis2cartesianAxis(axis);
      transform(getCPointer(), move, cartesianAxis, angle);
    } else if (axis.length == 3) {
      transform(getCPointer(), move, axis, angle);
    } else {
      throw new FlException("Axis_vector_of_illegal_size");
    }
  }

  /**
   * The native extrusion runs on a new geometry filled by copyInto. Only that object's pointer
   * reaches the native call, and it is the one returned.
   */
  public final Geom3 extrude(Prop prop) throws FlException {
    Geom3 geom3 = new Geom3(-1);
    geom3.copyInto(this);
    extrude(geom3.getCPointer(), 
            prop.getCPointer());
    return geom3;
  }

  /**
   * Same pattern as extrude, but with the native revolve call.
   */
  public final Geom revolve(Prop prop) throws FlException {
    Geom3 geom3 = new Geom3(-1);
    geom3.copyInto(this);
    revolve(geom3.getCPointer(), 
            prop.getCPointer());
    return geom3;
  }

  /**
   * The output is indexed [coordinate][edge][derivative order], and params is passed as the single
   * row of a matrix. For example, order 2 with three edges gives a 3 x 3 x 3 array.
   */
  public double[][][] edgeDeriv(int[] edges, double[] params, int order)
      throws FlException {
    double[][][] deriv = new double[3][edges.length][order + 1];
    edgeDeriv(cPointer, edges, new double[][] {
      params
    }, order, deriv);
    return deriv;
  }

  /**
   * d[k][i][1] is coordinate k of r' for entry i, and d[k][i][2] is coordinate k of r''. If r' is
   * zero, the denominator is zero and Java double division gives NaN or infinity.
   */
  public double[] edgeCurvature(int[] edges, double[] params) throws FlException {
    double[][][] d = edgeDeriv(edges, params, 2);
    double[] curvature = new double[edges.length];
    // |r' x r''| / |r'|^3
    for (int i = 0; i < edges.length; i++) {
      // Example: r' = (1,0,0) and r'' = (0,2,0). The first two cross terms are 0 and the third is
      // 1*2 - 0 = 2, so sqrt(4) / 1^1.5 = 2.
      curvature[i] = Math.sqrt(Math.pow((d[1][i][1] * d[2][i][2] - 
          d[1][i][2] * d[2][i][1]), 2D) + 
                         Math.pow((d[2][i][1] * d[0][i][2] - 
          d[2][i][2] * d[0][i][1]), 2D) + 
                         Math.pow((d[0][i][1] * d[1][i][2] - 
          d[0][i][2] * d[1][i][1]), 2D)) / Math.pow((d[0][i][1] * d[0][i][1] + 
                                                         d[1][i][1] * d[1][i][1] + 
                                                         d[2][i][1] * d[2][i][1]), 1.5D);
    }
    return curvature;
  }

  public final double[][] faceParallelWorkPlane(int face) throws FlException {
    return faceParallelWorkPlane(cPointer, face);
  }

  public final double[][] edgeFaceWorkPlane(int edge, int face, double offset, boolean flag)
      throws FlException {
    return edgeFaceWorkPlane(cPointer, edge, face, offset, flag);
  }

  /**
   * Computes n(n-1)...(n-k+1) / k! using int products. For example, binomial(3,1): the numerator
   * loop runs once for 3, the denominator loop never runs, and the result is 3.
   */
  private int binomial(int n, int k) throws FlException {
    int numerator = 1;
    int denominator = 1;
    for (int f = n; f > n - k; f--) {
      numerator *= f;
    }
    for (int f = k; f > 1; f--) {
      denominator *= f;
    }
    return numerator / denominator;
  }

  /**
   * With two parameters, order o contributes binomial(o+1,1) = o+1 partial derivatives. For order
   * 2 that gives 1+2+3 = 6 slots per face and coordinate.
   */
  public double[][][] faceDeriv(int[] faces, double[][] params, int order)
      throws FlException {
    int sdim = 3;
    int numDerivs = 0;
    int pdim = 2;
    for (int o = 0; o <= order; o++) {
      numDerivs += binomial(pdim + o - 1, pdim - 1);
    }
    double[][][] deriv = new double[sdim][faces.length][numDerivs];
    faceDeriv(cPointer, faces, params, order, deriv);
    return deriv;
  }

  /**
   * For each face, builds a linear Bezier patch from its corner vertices: a triangle for 3
   * corners, a surface of degrees {1,1} for 4. It then finds the face's edges and writes their
   * parameter-space records. The first face that meets an edge also gives it a straight Bezier
   * curve and endpoint records. The caller must size every table to hold all records written here.
   */
  protected void buildPatches(double[][] vtxCoord, int[] vtxSub,
      int[][] vtxPre, double[][] vtxPar, int[][] vtxBase, int[][] edgVtx,
      int[][] edgPre, int[][] upDown, Manifold[] parCurves,
      Manifold[] mfds, double[][] cornerPar, int[][] faceVtx, int numEdg,
      int numFac, int numCorners, int numPts, int numSub) throws FlException {
    int sdim = 3;
    // The first numEdg slots of edgPre and parCurves hold the edges' own curves, indexed by edge;
    // parameter-space edge records go after them.
    int parEdg = numEdg;
    int parVtx = 0;
    double nan = Double.NaN;
    for (int face = 0; face < numFac; face++) {
      // Row c is corner c's position in homogeneous form with weight 1. faceVtx[c][face] is the
      // vertex at corner c of this face.
      double[][] ctrlPts = new double[numCorners][sdim + 1];
      for (int c = 0; c < numCorners; c++) {
        int dim;
        for (dim = 0; dim < sdim; dim++) {
          ctrlPts[c][dim] = vtxCoord[dim][faceVtx[c][face]];
        }
        ctrlPts[c][sdim] = 1.0D;
      }

      // For a corner count other than 3 or 4, mfds[face] is left unset.
      if (numCorners == 3) {
        mfds[face] = new MfdBezierTri(ctrlPts);
      } else if (numCorners == 4) {
        mfds[face] = new MfdBezierSurf(
            new int[] {
              1, 1
            }, ctrlPts);
      }
      // edges having both end vertices among the corners of this face
      int[] faceEdg = new int[numCorners];
      int found = 0;
      // An edge counts as on the face when two corners match its start or end vertex. Exactly
      // numCorners edges must qualify, because faceEdg has that many slots.
      for (int edg = 0; edg < numEdg; edg++) {
        int hits = 0;
        for (int c = 0; c < numCorners; c++) {
          if (faceVtx[c][face] == edgVtx[0][edg] || 
              faceVtx[c][face] == edgVtx[1][edg]) {
            hits++;
          }
        }

        if (hits == 2) {
          faceEdg[found++] = edg;
        }
      }

      for (int n = 0; n < numCorners; n++) {
        int edg = faceEdg[n];
        int vtx0 = edgVtx[0][edg];
        int vtx1 = edgVtx[1][edg];
        int corner0 = -1;
        int corner1 = -1;
        // Finds which corners hold the edge's start vertex (corner0) and end vertex (corner1).
        for (int c = 0; c < numCorners; c++) {
          if (vtx0 == faceVtx[c][face])
            corner0 = c;
          if (vtx1 == faceVtx[c][face]) {
            corner1 = c;
          }
        }

        // Rows: 0 the edge, 1 and 2 the side slots holding face+1 or 0, 3 the parameter curve
        // slot, 4 the face's manifold index.
        edgPre[0][parEdg] = edg;
        // Compares the first parameter of corner0 with the second parameter of corner1. For
        // example, corner0 at (0,0) and corner1 at (1,0) give 0 == 0, so forward. Corner0 at (1,0)
        // and corner1 at (0,0) give 1 vs 0, so reversed.
        boolean forward = cornerPar[0][corner0] == cornerPar[1][corner1];
        if (forward) {
          edgPre[1][parEdg] = face + 1;
          edgPre[2][parEdg] = 0;
        } else {
          edgPre[1][parEdg] = 0;
          edgPre[2][parEdg] = face + 1;
        }
        edgPre[3][parEdg] = parEdg;
        edgPre[4][parEdg] = face;
        // The parameter curve is a polygonal chain from corner0's to corner1's (s,t) on the patch,
        // with numPts samples per coordinate.
        parCurves[parEdg] = new MfdPolChain(new double[][] {
              FlArrayUtil.uniform(cornerPar[0][corner0], cornerPar[0][corner1], numPts), 
              FlArrayUtil.uniform(cornerPar[1][corner0], cornerPar[1][corner1], numPts)
            });
        parEdg++;
        // One vertex record per face edge, for the start vertex in parameter order. It stores that
        // vertex's (s,t) on manifold face.
        if (forward) {
          vtxPre[0][parVtx] = vtx0;
          vtxPre[1][parVtx] = -1;
          vtxPar[0][parVtx] = cornerPar[0][corner0];
          vtxPar[1][parVtx] = cornerPar[1][corner0];
          vtxBase[0][parVtx] = face;
          parVtx++;
        } else {
          vtxPre[0][parVtx] = vtx1;
          vtxPre[1][parVtx] = -1;
          vtxPar[0][parVtx] = cornerPar[0][corner1];
          vtxPar[1][parVtx] = cornerPar[1][corner1];
          vtxBase[0][parVtx] = face;
          parVtx++;
        }
        // mfds[numFac + edg] being null marks an edge that has no curve yet, so an edge shared by
        // several faces gets only one curve and one pair of endpoint records.
        if (mfds[numFac + edg] == null) {
          edgPre[0][edg] = edg;
          edgPre[1][edg] = 0;
          edgPre[2][edg] = 0;
          edgPre[3][edg] = edg;
          edgPre[4][edg] = numFac + edg;
          parCurves[edg] = new MfdPolChain(
              new double[][] {
                FlArrayUtil.uniform(0.0D, 1.0D, numPts)
              });
          // A straight Bezier segment between the edge's end vertices. Corner0 and corner1 hold
          // vtx0 and vtx1, so these are the edge's own coordinates.
          double[][] edgCtrlPts = new double[2][4];
          for (int dim = 0; dim < 3; dim++) {
            edgCtrlPts[0][dim] = vtxCoord[dim][faceVtx[corner0][face]];
          }

          edgCtrlPts[0][3] = 1.0D;
          for (int dim = 0; dim < 3; dim++) {
            edgCtrlPts[1][dim] = vtxCoord[dim][faceVtx[corner1][face]];
          }

          edgCtrlPts[1][3] = 1.0D;
          // The two endpoint records sit at parameters 0.0 and 1.0 on manifold numFac + edg. NaN
          // fills the unused second parameter.
          vtxPre[0][parVtx] = vtx0;
          vtxPre[1][parVtx] = -1;
          vtxPar[0][parVtx] = 0.0D;
          vtxPar[1][parVtx] = nan;
          vtxBase[0][parVtx] = numFac + edg;
          parVtx++;
          vtxPre[0][parVtx] = vtx1;
          vtxPre[1][parVtx] = -1;
          vtxPar[0][parVtx] = 1.0D;
          vtxPar[1][parVtx] = nan;
          vtxBase[0][parVtx] = numFac + edg;
          parVtx++;
          mfds[numFac + edg] = new MfdBezierCurve(edgCtrlPts);
        }
      }

      if (numCorners == 3) {
        // orientation from the sign of the triple product of the edge vectors
        double[][] vec = new double[3][3];
        // Column 0 runs from the start of the first face edge to the end of the second, and column
        // 1 is the first face edge's own vector.
        vec[0][0] = vtxCoord[0][edgVtx[1][faceEdg[1]]] - vtxCoord[0][edgVtx[0][faceEdg[0]]];
        vec[1][0] = vtxCoord[1][edgVtx[1][faceEdg[1]]] - vtxCoord[1][edgVtx[0][faceEdg[0]]];
        vec[2][0] = vtxCoord[2][edgVtx[1][faceEdg[1]]] - vtxCoord[2][edgVtx[0][faceEdg[0]]];
        vec[0][1] = vtxCoord[0][edgVtx[1][faceEdg[0]]] - vtxCoord[0][edgVtx[0][faceEdg[0]]];
        vec[1][1] = vtxCoord[1][edgVtx[1][faceEdg[0]]] - vtxCoord[1][edgVtx[0][faceEdg[0]]];
        vec[2][1] = vtxCoord[2][edgVtx[1][faceEdg[0]]] - vtxCoord[2][edgVtx[0][faceEdg[0]]];
        // Column 2 points to vertex 3 - face, so face 0 uses vertex 3 and face 3 uses vertex 0. At
        // least four vertices and face at most 3 are required.
        vec[0][2] = vtxCoord[0][3 - face] - vtxCoord[0][faceVtx[0][face]];
        vec[1][2] = vtxCoord[1][3 - face] - vtxCoord[1][faceVtx[0][face]];
        vec[2][2] = vtxCoord[2][3 - face] - vtxCoord[2][faceVtx[0][face]];
        double det = vec[0][0] * (vec[1][1] * vec[2][2] - 
            vec[1][2] * vec[2][1]) - vec[0][1] * (vec[1][0] * vec[2][2] - 
            vec[1][2] * vec[2][0]) + vec[0][2] * (vec[1][0] * vec[2][1] - 
            vec[1][1] * vec[2][0]);
        // scale is the largest absolute component of the three vectors, which makes the
        // coplanarity tolerance relative. For example, scale 2 gives a threshold of 8 * 1.0E-10 =
        // 8.0E-10.
        double scale = 0.0D;
        for (int r = 0; r < 3; r++) {
          for (int c = 0; c < 3; c++) {
            scale = Math.max(scale, Math.abs(vec[r][c]));
          }

        }

        if (Math.abs(det) < scale * scale * scale * 1.0E-10D) {
          throw new FlException("The_points_are_coplanar");
        }
        // The sign of det decides which of rows 0 and 1 gets max(numSub - 2, 0). For example,
        // numSub = 3 with det > 0 gives row 0 = 0 and row 1 = 1.
        if (det > 0.0D) {
          upDown[0][face] = 0;
          upDown[1][face] = Math.max(numSub - 2, 0);
        } else {
          upDown[0][face] = Math.max(numSub - 2, 0);
          upDown[1][face] = 0;
        }
      } else if (numCorners == 4) {
        // Quadrilateral faces get the det > 0 layout without any orientation test.
        upDown[0][face] = 0;
        upDown[1][face] = Math.max(numSub - 2, 0);
      }
      // Row 2 is the face's manifold index; mfds[face] holds the patch built above.
      upDown[2][face] = face;
    }

  }

  /**
   * The native call receives this geometry together with both Prop objects' pointers.
   */
  public void getCopyMapping(Prop prop, Prop mapping) throws FlException {
    CPointer propPointer = prop.getCPointer();
    CPointer mappingPointer = mapping.getCPointer();
    getCopyMapping(cPointer, propPointer, mappingPointer);
  }

  /**
   * getEdgFac()[edge] has two rows of face+1 entries. A match in row 0 returns 1 and a match in
   * row 1 returns -1. If row 0 matches and rows have length 2 with row 1 matching at the same
   * position, the result is 0; a face not found also gives 0.
   */
  public int getEdgeFaceSense(int edge, int face) throws FlException {
    int[][] edgFac = getEdgFac()[edge];
    // Converts to the 1-based face numbering held in the edge-face table, where 0 means no face.
    face++;
    for (int k = 0; k < edgFac[0].length; k++) {
      if (edgFac[0][k] == face) {
        if (edgFac[0].length == 2 && edgFac[1][k] == face) {
          return 0;
        }
        return 1;
      }
      if (edgFac[1][k] == face) {
        return -1;
      }
    }

    return 0;
  }

  /**
   * Native entry points. Each acts on the geometry behind the given pointer, either creating it,
   * filling caller-sized arrays, or returning new arrays.
   */
  private native void createGeom3(CPointer ptr, int type)
      throws FlNativeException;

  private native void createAssembly3(CPointer ptr, int type)
      throws FlNativeException;

  private native void createGeom3a(CPointer ptr, int type,
      double[][] vtxDbl, int[][] vtxInt, double[][] edgDbl, int[][] edgInt,
      double[][] facDbl, int[][] facInt, double[][] parVtxDbl, int[][] parVtxInt,
      double[][] parEdgDbl, int[][] parEdgInt, CPointer[] parCurves,
      CPointer[] mfds, CPointer prop) throws FlNativeException;

  /**
   * gtol and gscale are 0.0 from the array constructors and initFromArrays, and carry stored
   * values during deserialization.
   */
  private native void createGeom3f(CPointer ptr, int type,
      double[][] vtxCoord, int[] vtxSub, int[][] vtxPre, double[][] vtxPar,
      int[][] vtxBase, int[][] edgVtx, int[][] edgPre, int[][] upDown,
      CPointer[] parCurves, CPointer[] mfds, double gtol,
      double gscale) throws FlNativeException;

  private native void createNativeBlock(CPointer ptr, int type,
      String base, double x, double y, double z)
      throws FlNativeException;

  private native void createNativeSphere(CPointer ptr, int type,
      String base) throws FlNativeException;

  private native void createNativeTorus(CPointer ptr, int type,
      String base, double x, double y, double z)
      throws FlNativeException;

  private native void createNativeCone(CPointer ptr, int type,
      String base, CPointer basePtr, double height, double topScale)
      throws FlNativeException;

  private native int getNumFac(CPointer ptr)
      throws FlNativeException;

  private native int[][] getVtxFac(CPointer ptr)
      throws FlNativeException;

  private native double[][] getVtxFacPar(CPointer ptr)
      throws FlNativeException;

  private native int[][] getVtxPre(CPointer ptr)
      throws FlNativeException;

  private native int[][] getVtxBase(CPointer ptr)
      throws FlNativeException;

  private native double[][] getVtxPar(CPointer ptr)
      throws FlNativeException;

  private native double[] getVtxCoord(CPointer ptr, int vtx)
      throws FlNativeException;

  /**
   * Fills an array sized by the caller to the edge count.
   */
  private native void getEdgSub(CPointer ptr, int[] edgSub)
      throws FlNativeException;

  private native int[][][] getEdgFac(CPointer ptr)
      throws FlNativeException;

  private native double[][] getEdgFacPar(CPointer ptr)
      throws FlNativeException;

  private native int[][] getEdgPre(CPointer ptr)
      throws FlNativeException;

  private native int[][] getFacInt(CPointer ptr)
      throws FlNativeException;

  private native double[][] getFacDbl(CPointer ptr)
      throws FlNativeException;

  private native int[][] getParVtxInt(CPointer ptr)
      throws FlNativeException;

  private native double[][] getParVtxDbl(CPointer ptr)
      throws FlNativeException;

  private native int[][] getParEdgInt(CPointer ptr)
      throws FlNativeException;

  private native double[][] getParEdgDbl(CPointer ptr)
      throws FlNativeException;

  private native double[][] getFacParBox(CPointer ptr, int face)
      throws FlNativeException;

  private native void transform(CPointer ptr, double[] move,
      double[] axis, double angle) throws FlNativeException;

  private native void extrude(CPointer ptr, CPointer prop)
      throws FlNativeException;

  private native void revolve(CPointer ptr, CPointer prop)
      throws FlNativeException;

  /**
   * Fills an array sized by the caller to the face count.
   */
  private native void getFacMfd(CPointer ptr, int[] facMfd)
      throws FlNativeException;

  private native String[] getParCurveTypes(CPointer ptr)
      throws FlNativeException;

  /**
   * Writes into Manifold objects already created from getParCurveTypes.
   */
  private native void getParCurves(CPointer ptr,
      CPointer[] curves) throws FlNativeException;

  private native void getIsoCurve(CPointer ptr, int face, int dir,
      double param, CPointer curve) throws FlNativeException;

  private native void subDivideParMfd(CPointer ptr)
      throws FlNativeException;

  private native void getCopyMapping(CPointer ptr,
      CPointer prop, CPointer mapping)
      throws FlNativeException;

  /**
   * deriv must be allocated by the caller in the layout edgeDeriv sets up.
   */
  protected native void edgeDeriv(CPointer ptr, int[] edges,
      double[][] params, int order, double[][][] deriv)
      throws FlNativeException;

  /**
   * deriv is preallocated as [3][faces][number of partial derivatives up to order].
   */
  protected native void faceDeriv(CPointer ptr, int[] faces,
      double[][] params, int order, double[][][] deriv)
      throws FlNativeException;

  /**
   * Both work-plane methods return a new matrix computed for the given face, or for the given edge
   * and face.
   */
  protected native double[][] faceParallelWorkPlane(
      CPointer ptr, int face) throws FlNativeException;

  protected native double[][] edgeFaceWorkPlane(CPointer ptr,
      int edge, int face, double offset, boolean flag)
      throws FlNativeException;
}
