/*
 * Builds a hexahedron from a 3-by-8 matrix of corner coordinates, with the unit cube as the
 * default. The Prop constructor reads "polres" and "pmatrix" through initFromProp. buildGeometry
 * then checks the matrix and sets up the edge, face and descriptor arrays, which the inherited
 * buildPatches fills and initFromArrays consumes, in that order. Serialization writes only the
 * corner expressions, behind a version number.
 */
package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Geom3 Hexahedron class
 * <p>
 * A hexahedron is defined by coordinates of its 8 corners.
 */
public class Hexahedron extends Geom3 {

  // - Serialization ------------------------------------------------------

  private static final long serialVersionUID = -6120052816203453217L;

  /**
   * Writes version 0 and then coordExpr; readObject reads them back in the same order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);                // writeObjectVersion

    switch (0) {
      case 0:
        out.writeObject(coordExpr);
        return;
      default:
        throw new IOException("Unsupported version.");
    }
  }

  /**
   * Only version 0 can be read; any other version throws an IOException that includes the number.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();

    switch (version) {
      case 0:
        coordExpr = (Geom.Expression[][]) in.readObject();
        return;
      default:
        throw new IOException("Unsupported version (" + version + ").");
    }
  }

  /**
   * Has the same 3-by-8 shape as the point matrix.
   */
  private Geom.Expression[][] coordExpr;

  /**
   * Used by newInstance; it only allocates coordExpr and builds no geometry.
   */
  protected Hexahedron(int type) throws FlException {
    super(type);
    coordExpr = new Geom.Expression[3][8];
  }

  /**
   * Constructor for object generation.
   */
  public Hexahedron(int type, Prop prop)
      throws FlException {

    super(type, false);
    coordExpr = new Geom.Expression[3][8];

    prop.check("const");
    prop.check("polres");

    prop.assertChecked();

    // The "const" property is read as a vector string and wrapped in an EvalConst before the
    // geometry is built.
    EvalConst ct = new EvalConst(prop.getVectorString("const"));

    initFromProp(type, prop, ct);

    // assoc
    inheritGeomAssoc((Geom) prop.getJObject("assoc"));
  }

  protected void initFromProp(int type, Prop prop, EvalConst ct)
      throws FlException {

    int polRes = prop.getInt("polres");

    double[][] pointMatrix;
    // Without "pmatrix" the unit cube is used: corners 0 to 3 lie at z = 0, corners 4 to 7 at z =
    // 1, and corner 2 is (1,1,0).
    if (prop.isJMatrixDouble("pmatrix"))
      pointMatrix = prop.getJMatrixDouble("pmatrix");
    else // Default unit cube
      pointMatrix = new double[][]
          {{0, 0, 1, 1, 0, 0, 1, 1},
          {0, 1, 1, 0, 0, 1, 1, 0},
          {0, 0, 0, 0, 1, 1, 1, 1}};

    buildGeometry(type, polRes, pointMatrix);
  }

  protected void buildGeometry(int type, int polRes, double[][] pointMatrix)
      throws FlException {

    // A null matrix falls back to the same unit cube, so callers of this method may pass null.
    if (pointMatrix == null)
      pointMatrix = new double[][]
          {{0, 0, 1, 1, 0, 0, 1, 1},
          {0, 1, 1, 0, 0, 1, 1, 0},
          {0, 0, 0, 0, 1, 1, 1, 1}};


    // For example, a 3-by-4 matrix throws here, before any arrays are built.
    if (pointMatrix.length != 3 || pointMatrix[0].length != 8 |
        pointMatrix[1].length != 8 || pointMatrix[2].length != 8)
      throw new FlException("Hexahedron_point_matrix_must_be_3_by_8");

    int nCOMP = 48;

    int[] surfins2sur = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
    int[][] insins2sur = new int[2][nCOMP];
    double[][] insext2sup = new double[2][nCOMP];
    int[][] insext2SUR = new int[1][nCOMP];

    // Vertex pairs per edge; the last row is unused
    int[][] surfSurfVtx = new int[][]{
        {0, 1, 2, 3, 0, 1, 2, 3, 4, 5, 6, 7},
        {1, 2, 3, 0, 4, 5, 6, 7, 5, 6, 7, 4},
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}
    };

    // The columns are the unit-square parameter corners (0,0), (1,0), (0,1) and (1,1).
    double[][] nodeNodeParam = new double[][]{
        {0, 1, 0, 1},
        {0, 0, 1, 1}};
    // Each column lists the four corners of one of the six faces. In the default cube, column 0
    // (corners 0,1,3,2) is the z = 0 face and column 1 (corners 0,3,4,7) is the y = 0 face.
    int[][] nodeSurfSurfNodeVtx = new int[][]{
        {0, 0, 4, 5, 2, 0},
        {1, 3, 7, 6, 6, 4},
        {3, 4, 5, 1, 3, 1},
        {2, 7, 6, 2, 7, 5},
    };

    // From these counts, elemDESC and mesh get 3 * 12 = 36 columns, and CADsurfMesh gets 6 + 12 =
    // 18 slots.
    int nSurf = 6 * 2;
    int nNode = 6;
    int nTens = 4;
    int[][] elemDESC = new int[5][3 * nSurf];
    int[][] nodeDESC = new int[3][nNode];

    Manifold[] mesh = new Manifold[3 * nSurf];
    Manifold[] CADsurfMesh = new Manifold[nNode + nSurf];

    // buildPatches fills the arrays in place, so it must run before initFromArrays reads them.
    buildPatches(pointMatrix, surfins2sur, insins2sur, insext2sup, insext2SUR, surfSurfVtx,
        elemDESC, nodeDESC, mesh, CADsurfMesh, nodeNodeParam,
        nodeSurfSurfNodeVtx, nSurf, nNode, nTens, polRes, type);

    initFromArrays(type, pointMatrix, surfins2sur, insins2sur, insext2sup, insext2SUR,
        surfSurfVtx, elemDESC, nodeDESC, mesh, CADsurfMesh);
  }

  /**
   * A type of 3 gives "hexahedron3", and any other type gives "hexahedron2".
   */
  public String getClassName() {
    if (getType() == 3)
      return "hexahedron3";
    else
      return "hexahedron2";
  }

  /**
   * Create a new instance of this class.
   */
  protected Geom newInstance(int type) throws FlException {
    return new Hexahedron(type);
  }


  /**
   * Unlike getClassName, this checks for type 2; any other type is reported as a solid.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (getType() == 2)
      sb.append("Face hexahedron object\n");
    else
      sb.append("Solid hexahedron object\n");
    return sb.toString();
  }

}
