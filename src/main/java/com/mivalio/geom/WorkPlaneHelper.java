/*
 * Turns a WorkPlane's inputs into numbers: evalWorkPlane evaluates the parameter expression in the
 * workspace, resolves the selected geometry tags and dispatches on the type to one evaluator per
 * kind. Each evaluator ends with a 3x3 matrix of three plane points (one per column, rows x, y, z)
 * and a 3x4 local frame (origin, e1, e2, e3), packed into a new default WorkPlane by makePlane.
 * buildFrame derives an orthonormal frame from three points, and adjustFrame rescales the drawn
 * points, applies the z direction and shifts by the offset. Degenerate input ends in an
 * FlException.
 */
package com.mivalio.geom;

import com.mivalio.server.FL;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;

/**
 * Helper used when creating and evaluating work planes.
 * 
 */
public class WorkPlaneHelper {

  /**
   * The offset expression is evaluated for every type, even QUICK and ADVANCED. For EDGEANGLE the
   * same string is evaluated again as an angle in degrees and turned into radians, so 90 gives
   * pi/2. The returned plane carries only the matrix and frame, not the argument's input fields.
   */
  public static WorkPlane evalWorkPlane(WorkPlane plane) throws FlException {
    WorkSpace ws = FL.getWorkSpace();
    double offset = ws.getEvalConst().eval(plane.getOffset());
    int[] domIdx = plane.getSelectedDomains();
    String[] geomTag = plane.getSelectedGeomTags();

    Geom[] geom = null;
    if (geomTag != null && geomTag.length != 0) {
      geom = new Geom[geomTag.length];
      for (int k = 0; k < geomTag.length; ++k) {
        geom[k] = ws.getJGeom(geomTag[k]).getGeom();
      }
    }

    int type = plane.getType();
    double[][] dPlane = new double[3][3];
    switch (type) {
      case WorkPlane.QUICK:
        return evalQuickWorkPlane(plane.getQuickType(), offset);

      case WorkPlane.FACEPARALLEL:
        if (geom == null || geom.length != 1 || domIdx == null || domIdx.length != 1) {
          throw new FlException("Internal_error_Invalid_workplane_parameters");
        }
        // The cast throws ClassCastException when the selected geometry is not a Geom3.
        Geom3 g3 = (Geom3) geom[0];
        return evalFaceParallelWorkPlane(g3, domIdx[0], plane.getIsUpwardZDir(), offset);

      case WorkPlane.EDGEANGLE:
        // Both selections must name the same Geom object, compared by reference, with domIdx[0] as
        // the edge and domIdx[1] as the face.
        if (geom == null
            || geom.length != 2
            || domIdx == null
            || domIdx.length != 2
            || geom[0] != geom[1]) {
          throw new FlException("Internal_error_Invalid_workplane_parameters");
        }
        g3 = (Geom3) geom[0];
        double angle = Math.PI * ws.getEvalConst().eval(plane.getAngle()) / 180;
        int faceNo = domIdx[1];
        int edgeNo = domIdx[0];
        boolean isUp = plane.getIsUpwardZDir();
        return evalEdgeParallelWorkPlane(g3, edgeNo, angle, faceNo, isUp);

      case WorkPlane.VERTICES:
        if (geom == null || geom.length != 3 || domIdx == null || domIdx.length != 3) {
          throw new FlException("Internal_error_Invalid_workplane_parameters");
        }
        // Each vertex may come from a different geometry; the coordinates of vertex k fill column
        // k of dPlane.
        for (int vtx = 0; vtx < 3; vtx++) {
          g3 = (Geom3) geom[vtx];
          double[] coord = g3.getVtxCoord(domIdx[vtx]);
          for (int it = 0; it < 3; it++) {
            dPlane[it][vtx] = coord[it];
          }
        }
        return evalVerticesWorkPlane(dPlane, plane.getIsUpwardZDir(), offset);

      case WorkPlane.ADVANCED:
        for (int i = 0; i < 3; ++i) {
          for (int j = 0; j < 3; ++j) {
            // Uses the expression strings directly, with no offset or z-direction handling.
            dPlane[i][j] = ws.getEvalConst().eval((plane.getMatrixStrings())[i][j]);
          }
        }
        return evalAdvancedWorkPlane(dPlane);

      default:
        throw new FlException("Bad_workplane_type");
    }
  }

  public static WorkPlane evalQuickWorkPlane(int type, double offset) {
    // p is the coordinate held at the offset: 2 (z) for XYPLANE, 0 (x) for YZPLANE and 1 (y)
    // otherwise. The axes are unit vectors cycled from p+1, so XYPLANE gets e1=x, e2=y, e3=z,
    // YZPLANE gets y, z, x and ZXPLANE gets z, x, y.
    int p = (type == WorkPlane.XYPLANE ? 2 : (type == WorkPlane.YZPLANE ? 0 : 1));
    double[][] lOut = new double[3][4];
    double[][] mOut = new double[3][3];

    // clear lOut
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 4; j++) {
        lOut[i][j] = 0;
      }
    }
    // define lOut:
    lOut[p][0] = offset; // point in plane
    for (int i = 0; i < 3; i++) {
      lOut[(p + i + 1) % 3][i + 1] = 1;
    }

    // map lOut on mOut
    double len = offset == 0 ? 1 : Math.abs(offset); // length of edges
    for (int i = 0; i < 3; i++) {
      mOut[i][0] = lOut[i][0];
      for (int j = 1; j < 3; j++) {
        mOut[i][j] = lOut[i][0] + len * lOut[i][j];
      }
    }
    return makePlane(mOut, lOut);
  }

  public static WorkPlane evalAdvancedWorkPlane(double[][] matrix) throws FlException {
    double[][] lOut = new double[3][4]; // local coordinate system
    double[][] mOut = matrix; // work plane matrix
    // The matrix is stored as given; only the frame is derived from it.
    return makePlane(mOut, buildFrame(matrix));
  }

  public static WorkPlane evalFaceParallelWorkPlane(Geom3 g3, int faceNo,
      boolean isUpwardZDir, double offset) throws FlException {
    // The geometry supplies the three points; the frame is built from them before adjustFrame
    // rescales and offsets both.
    double[][] matrix = g3.faceParallelWorkPlane(faceNo);
    double[][] lOut = buildFrame(matrix);
    adjustFrame(matrix, lOut, isUpwardZDir, offset);
    return makePlane(matrix, lOut);
  }

  public static WorkPlane evalEdgeParallelWorkPlane(Geom3 g3, int edgeNo, double angle,
      int faceNo, boolean isUpwardZDir) throws FlException {
    double[][] matrix = g3.edgeFaceWorkPlane(edgeNo, faceNo, angle, isUpwardZDir);
    double[][] lOut = buildFrame(matrix);

    // maxDist is the largest absolute coordinate of any vertex of the whole geometry and becomes
    // the drawn edge length. Angle and direction go to edgeFaceWorkPlane, so no offset or flip
    // follows.
    double maxDist = 0.0;
    for (int it = 0; it < g3.getNumVtx(); it++) {
      double[] vtxCoord = g3.getVtxCoord(it);
      for (int i = 0; i < 3; ++i) {
        maxDist = Math.max(maxDist, Math.abs(vtxCoord[i]));
      }
    }

    for (int i = 0; i < 3; ++i) {
      matrix[i][0] = lOut[i][0];
      for (int k = 1; k < 3; ++k) {
        matrix[i][k] = lOut[i][0] + maxDist * lOut[i][k];
      }
    }
    return makePlane(matrix, lOut);
  }

  public static WorkPlane evalVerticesWorkPlane(double[][] mIn, boolean isUpwardZDir,
      double offset) throws FlException {
    double[][] mOut = mIn;
    double[][] lOut = buildFrame(mIn);
    adjustFrame(mOut, lOut, isUpwardZDir, offset);
    return makePlane(mOut, lOut);
  }

  private static WorkPlane makePlane(double[][] mIn, double[][] lOut) {
    // Returns a default WorkPlane, type QUICK, holding both arrays by reference.
    WorkPlane plane = new WorkPlane();
    plane.setLocalSys(lOut);
    plane.setMatrix(mIn);
    return plane;
  }

  /**
   * Build local coordinate system frame, an orthonormal 4x3 matrix lOut, from the
   * work plane specified by the 3x3 matrix mIn.
   */
  private static double[][] buildFrame(double[][] mIn) throws FlException {
    double[][] lOut = new double[3][4]; // local coordinate system
    double[] e1 = new double[3]; // edge vector
    double[] e2 = new double[3]; // edge vector

    int i = 0;
    {
      // Determine the largest side of the bounding box.
      double xmin;
      double xmax = 0.0;
      // scale is the largest extent of the points' bounding box over x, y and z, so the
      // edge-length test below is relative to the size of the input.
      double scale = 0.0;
      for (i = 0; i < 3; i++) {
        xmin = mIn[i][0];
        xmax = mIn[i][0];
        for (int k = 1; k < 3; k++) {
          xmin = Math.min(xmin, mIn[i][k]);
          xmax = Math.max(xmax, mIn[i][k]);
        }
        scale = Math.max(scale, xmax - xmin);
      }

      // Build a local coordinate system with the Gram-Schmidt method.
      for (i = 0; i < 3; i++) {
        e1[i] = mIn[i][1] - mIn[i][0];
        e2[i] = mIn[i][2] - mIn[i][0];
      }
      double norm1 = FlArrayUtil.norm(e1);
      double norm2 = FlArrayUtil.norm(e2);
      // Rejects coincident points: either edge that is zero or shorter than 1e-10 times scale
      // counts as degenerate.
      if (norm1 == 0 || norm2 == 0 || norm1 < 1.0E-10 * scale || norm2 < 1.0E-10 * scale)
        throw new FlException("Degenerate_work_plane");

      e1 = FlArrayUtil.mul(e1, 1.0 / norm1);
      e2 = FlArrayUtil.mul(e2, 1.0 / norm2);

      // Removes e2's component along e1. For the points (0,0,0), (2,0,0) and (1,1,0) this gives
      // e1=(1,0,0), e2=(1,1,0)/sqrt 2 and factor 1/sqrt 2, and after renormalising e2=(0,1,0).
      double factor = FlArrayUtil.dot(e1, e2);
      for (i = 0; i < 3; i++) {
        e2[i] -= factor * e1[i];
      }

      norm2 = FlArrayUtil.norm(e2);
      // Both vectors are unit length here, so this threshold is absolute; it catches three
      // collinear points, whose e2 vanishes after the projection.
      if (norm2 == 0 || norm2 < 1.0E-10)
        throw new FlException("Degenerate_work_plane");
      e2 = FlArrayUtil.mul(e2, 1.0 / norm2);
      // compute e3 not to get the work plane upside down:
      double[] e3 = new double[3];
      FlArrayUtil.cross(e1, e2, e3, true);

      for (i = 0; i < 3; i++) {
        lOut[i][0] = mIn[i][0]; // point in plane
        lOut[i][1] = e1[i]; // vector e1
        lOut[i][2] = e2[i]; // vector e2
        lOut[i][3] = e3[i]; // vector e3
      }
    }
    return lOut;
  }

  /**
   * Drawing lengths according to the largest absolute coordinate of the plane points.
   * Modifies lOut and mOut.
   */
  private static void adjustFrame(double[][] mOut, double[][] lOut,
      boolean isUpwardZDir, double offset) {
    // maxDist is the largest absolute coordinate among the three input points and must be read
    // before those points are overwritten below.
    double maxDist = 0.0;
    for (int i = 0; i < 3; ++i) {
      for (int k = 0; k < 3; ++k) {
        maxDist = Math.max(maxDist, Math.abs(mOut[k][i]));
      }
    }
    for (int i = 0; i < 3; ++i) {
      mOut[i][0] = lOut[i][0]; // point in plane
      for (int k = 1; k < 3; ++k) {
        mOut[i][k] = lOut[i][0] + maxDist * lOut[i][k];
      }
    }
    // Take care of upward/downward z-axis of new work plane:
    if (!isUpwardZDir) {
      // Negates e2 (column 2) and e3 (column 3). Column 2 is already negated when k is 2, so the
      // second drawn point moves to the mirrored side while e1 and the first point stay. Negating
      // two axes keeps the handedness of the frame.
      for (int i = 0; i < 3; ++i) {
        for (int k = 1; k < 3; ++k) {
          lOut[i][k + 1] = -lOut[i][k + 1];
          mOut[i][k] = mOut[i][0] + maxDist * lOut[i][k];
        }
      }
    }

    // Offset the plane by displacing points along e3.
    for (int i = 0; i < 3; ++i) {
      for (int k = 0; k < 3; ++k) {
        mOut[i][k] += offset * lOut[i][3];
      }
      lOut[i][0] += offset * lOut[i][3];
    }
  }
}
