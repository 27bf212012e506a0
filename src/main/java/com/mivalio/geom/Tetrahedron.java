/*
 * Builds a tetrahedron from a 3 by 4 matrix whose columns are its four vertices. The matrix is
 * either read from properties or is the default tetrahedron, with one vertex at the origin and one
 * on each unit axis. initFromMatrix lays out the vertex, edge and face tables, buildPatches fills
 * the patch and curve arrays from them, and initFromArrays stores the result in the Geom3 base.
 * Only the coordinate expressions are serialized here, behind a version number.
 */
package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Tetrahedron extends Geom3
{
  private static final long serialVersionUID = -6495743016200322326L;
  private Geom.Expression[][] coordExpr = new Geom.Expression[3][4];
  

  /**
   * Version 0 writes coordExpr alone, and readObject must accept every version written here.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    int version = 0;
    out.writeInt(version);
    

    switch (version) {
    case 0: 
      out.writeObject(coordExpr);
      break;
    default: 
      throw new IOException("Unsupported version.");
    }
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    switch (version) {
    case 0: 
      coordExpr = ((Geom.Expression[][])in.readObject());
      break;
    default: 
      throw new IOException(new StringBuffer().append("Unsupported version (").append(version).append(").").toString());
    }
  }
  

  protected Tetrahedron(int dim)
    throws FlException
  {
    super(dim);
  }
  
  /**
   * The "const" vector becomes the EvalConst passed to initFromProp, and the association is copied
   * from the "assoc" object after the shape is built.
   */
  public Tetrahedron(int dim, Prop prop)
    throws FlException
  {
    super(dim, false);
    prop.check("const");
    prop.check("polres");
    prop.assertChecked();
    EvalConst ec = new EvalConst(prop.getVectorString("const"));
    initFromProp(dim, prop, ec);
    inheritGeomAssoc((Geom)prop.getJObject("assoc"));
  }
  
  protected void initFromProp(int dim, Prop prop, EvalConst ec)
    throws FlException
  {
    int resolution = prop.getInt("polres");
    double[][] pmatrix;
    // Without a numeric "pmatrix" property, the default tetrahedron at the origin and unit axes is
    // used.
    if (prop.isJMatrixDouble("pmatrix")) {
      pmatrix = prop.getJMatrixDouble("pmatrix");
    }
    else {
      pmatrix = new double[][] { { 0.0, 0.0, 1.0, 0.0 }, { 0.0, 1.0, 0.0, 0.0 }, { 0.0, 0.0, 0.0, 1.0 } };
    }
    

    initFromMatrix(dim, resolution, pmatrix);
  }
  


  protected void initFromMatrix(int dim, int resolution, double[][] pmatrix)
    throws FlException
  {
    // Each column holds the coordinates of one vertex
    double[][] points;
    if (pmatrix == null) {
      points = new double[][] { { 0.0, 0.0, 1.0, 0.0 }, { 0.0, 1.0, 0.0, 0.0 }, { 0.0, 0.0, 0.0, 1.0 } };
    }
    else {
      points = pmatrix;
    }
    
    // Any other shape, including ragged rows, is rejected before the tables are built.
    if ((points.length != 3) || (points[0].length != 4) || (points[1].length != 4) || (points[2].length != 4))
    {
      throw new FlException("Tetrahedron_point_matrix_must_be_3_by_4");
    }
    
    int nEdgeSlots = 24;
    int[] vertexVpls = { -1, -1, -1, -1 };
    int[][] edgeVpls = new int[2][nEdgeSlots];
    double[][] edgeSignedCoeffs = new double[2][nEdgeSlots];
    int[][] edgeCandidates = new int[1][nEdgeSlots];
    // Each column names the two vertices of one edge, giving the six pairs 0-1, 0-2, 1-2, 0-3, 1-3
    // and 2-3.
    int[][] edgeDefinition = { { 0, 0, 1, 0, 1, 2 }, { 1, 2, 2, 3, 3, 3 }, { -1, -1, -1, -1, -1, -1 } };
    
    double[][] vertexCoeffs = { { 0.0, 1.0, 0.0 }, { 0.0, 0.0, 1.0 } };
    
    // Each column lists three vertex indices, giving the four triples 012, 013, 023 and 123,
    // matching nFaces.
    int[][] edgeIdentifiers = { { 0, 0, 0, 1 }, { 1, 1, 2, 2 }, { 2, 3, 3, 3 } };
    int nEdges = 6;
    int nFaces = 4;
    int nDim = 3;
    // The patch arrays have room for three entries per edge, which is 18 here, and curveCoeffs has
    // one slot per face and per edge, which is 10 here.
    int[][] patchIdentifiers = new int[5][3 * nEdges];
    int[][] patchDefinition = new int[3][nFaces];
    Manifold[] patchCoeffs = new Manifold[3 * nEdges];
    
    Manifold[] curveCoeffs = new Manifold[nFaces + nEdges];
    

    buildPatches(points, vertexVpls, edgeVpls, edgeSignedCoeffs, edgeCandidates, edgeDefinition, patchIdentifiers, patchDefinition, patchCoeffs, curveCoeffs, vertexCoeffs, edgeIdentifiers, nEdges, nFaces, nDim, resolution, dim);
    



    initFromArrays(dim, points, vertexVpls, edgeVpls, edgeSignedCoeffs, edgeCandidates, edgeDefinition, patchIdentifiers, patchDefinition, patchCoeffs, curveCoeffs);
  }
  

  /**
   * A null pmatrix falls back to the default tetrahedron inside initFromMatrix.
   */
  public Tetrahedron(int dim, double[][] pmatrix)
    throws FlException
  {
    super(dim, false);
    // The polygon resolution is the kernel's default, as for a prop without "polres".
    Prop prop = new Prop();
    prop.check("polres");
    initFromMatrix(dim, prop.getInt("polres"), pmatrix);
  }
  



  /**
   * Type 3 gives "tetrahedron3"; every other type gives "tetrahedron2".
   */
  public String getClassName()
  {
    return getType() == 3 ? "tetrahedron3" : "tetrahedron2";
  }
  

  protected Geom newInstance(int dim)
    throws FlException
  {
    return new Tetrahedron(dim);
  }
  

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    if (getType() == 2) {
      sb.append("Face tetrahedron object\n");
    } else
      sb.append("Solid tetrahedron object\n");
    return sb.toString();
  }
}
