package com.mivalio.geom;

import com.mivalio.mesh.GeomMeshUtil;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.util.DenseMatrix;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.util.VSparseExch;
import com.mivalio.util.Vector3;
import com.mivalio.view.GeomAdj;
import com.mivalio.view.GeomMesh;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is a wrapper for the Geom class.
 *
 */
public class JGeom implements Serializable {

  /**
   * The underlying Geom.
   */
  private transient Geom geom = null;

  /**
   * The underlying geometry information, either a Geom or a Mesh.
   */
  private transient GeomData geomData = null;

  /**
   * A temporary tag for holding the identity of a composite geometry formed by
   * a call to one of the csg or group methods.
   */
  private transient String assocTag = null;

  /**
   * An geometry to associate with this geometry.
   */
  private transient Geom assocGeom = null;

  /**
   * Describes whether this geometry is associated with all subparts of another geometry,
   * in which case the associations are in order of the other geometry's parts.
   */
  private transient boolean assocFullRange = false;

  /**
   * Adjacency pairs (from, to) for each object type.
   */
  private static final int[][][] objectTypeAdjPairs =
    {{{0,1}, {1,0}},
     {{0,0,1,1,2,2}, {1,2,0,2,0,1}},
     {{0,0,0,1,1,1,2,2,2,3,3,3}, {1,2,3,0,2,3,0,1,3,0,1,2}}};

  /**
   * Constructor that makes an geometry from nothing.
   *
   */
  public JGeom() {
    // null resolves to the JGeom(Geom) overload, the more specific one, which declares no
    // FlException; both fields stay null.
    this(null);
  }

  /**
   * Constructor that makes an geometry from a Geom.
   *
   * @param geom  A Geom object.
   */
  public JGeom(Geom geom) {
    this(geom, null, false);
  }


  /**
   * Constructor that makes an geometry from a Geom and an optional Mesh.
   * If a Geom is not specified, the method creates a base instance from the
   * Mesh.
   *
   * @param geom  A Geom object (may be null).
   * @param mesh  A Mesh (may be null if a Geom is given).
   */
  public JGeom(Geom geom, Mesh mesh) throws FlException {
    this.geom = geom;
    // With only a Mesh, a base Geom of the mesh's space dimension is created so Geom-based methods
    // have an object, while geomData points at the mesh and answers the data queries. A given Geom
    // makes the mesh ignored; with both null both fields stay null.
    if (geom == null && mesh != null) {
      this.geom = Geom.getBaseInstance(mesh.getSDim(), -1);
      geomData = mesh;
    } else {
      geomData = geom;
    }
  }

  /**
   * Constructor that makes an geometry from GeomData (Geom or Mesh).
   *
   * @param geomData  A GeomData object.
   */
  public JGeom(GeomData geomData) throws FlException {
    // GeomData that is neither a Geom nor a Mesh leaves both fields null.
    this(geomData instanceof Geom ? (Geom) geomData : null,
         geomData instanceof Mesh ? (Mesh) geomData : null);
  }

  /**
   * Secondary constructor which takes an extra assocGeom parameter.
   *
   * @param geom        The Geom to wrap.
   * @param assocGeom   A Geom to associate with this Geom.  Calls to
   * <code>getAssocInd</code> return indices into <code>assocGeom</code>.
   */
  public JGeom(Geom geom, Geom assocGeom) {
    this(geom, assocGeom, false);
  }

  /**
   * Secondary constructor which takes an extra assocGeom parameter.
   *
   * @param geom        The Geom to wrap.
   * @param assocGeom   A Geom to associate with this Geom.
   * @param fullRange   Flags this association as all the subparts of
   * <code>assocGeom</code> matching subparts of <code>geom</code> of the same
   * dimension, in that order.
   */
  public JGeom(Geom geom, Geom assocGeom, boolean fullRange) {
    this.geom = geom;
    this.geomData = geom;
    this.assocGeom = assocGeom;
    assocFullRange = fullRange;
  }

  /**
   * Update this JGeom from another JGeom.
   * May be overridden by subclasses.
   */
  public void init(JGeom g) throws FlException {
  }

  /**
   * Checks if the dimensions and, optionally, vertices are equal for a geometry.
   *
   * @param g    The other geometry, either an <code>JGeom</code> or a
   * <code>Geom</code>.
   * @param compareVertices  Whether to compare the coordinates for the
   * vertices or only the number of vertices.
   *
   * @return <code>true</code> if the two geometries have the same size and
   * vertices.
   */
  public boolean equals(Object g, boolean compareVertices) {
    int[] otherNDom = null;
    double[][] otherVtx = null;

    try {
      if (g instanceof JGeom) {
        otherNDom = ((JGeom) g).getNDom();
        otherVtx = ((JGeom) g).getVtxCoord();
      } else if (g instanceof Geom) {
        otherNDom = ((Geom) g).getNDom();
        otherVtx = ((Geom) g).getVtxCoord();
      }

      // An argument that is neither a JGeom nor a Geom leaves otherNDom null, so the result is
      // false. Vertex coordinates match within 1e-6 per value.
      return Arrays.equals(getNDom(), otherNDom) &&
        (!compareVertices || FlArrayUtil.equals(getVtxCoord(), otherVtx, 1e-6));
    } catch (FlException e) {
      // Wrapped so the one-argument equals keeps the unchecked signature of Object.equals.
      throw new RuntimeException("FlException: " + e);
    }
  }

  /**
   * Checks if the dimensions and vertices are equal for a geometry.
   *
   * @param g    The other geometry, either an <code>JGeom</code> or a
   * <code>Geom</code>.
   *
   * @return <code>true</code> if two JGeoms have the same size and vertices.
   */
  public boolean equals(Object g) {
    return equals(g, true);
  }

  /**
   * Returns the Geom part of this JGeom.
   *
   * @return the underlying Geom.
   */
  public Geom getGeom() {
    return geom;
  }

  /**
   * Returns an interface to the underlying geometry data, either a Geom or a
   * Mesh.
   *
   */
  public GeomData getGeomData() {
    return geomData;
  }

  /**
   * Gets this geometry's parts.
   *
   * @see Geom#getParts
   */
  public JGeom[] getParts() throws FlException {
    return getParts(Geom.getEmptyInProp());
  }

  /**
   * Gets the given parts of this JGeom.
   *
   * @param parts  The indices of the parts to return.
   * @return A geometry for each of these parts.
   * @see Geom#getParts
   */
  public JGeom[] getParts(int[] parts) throws FlException {
    Prop gp = Geom.getEmptyInProp();
    gp.initVectorInt("part", parts);
    return getParts(gp);
  }

  /**
   * Gets a geometry in terms of some of this JGeom's parts.
   *
   * @see Geom#getParts
   */
  public JGeom[] getParts(Prop gpin) throws FlException {
    // Each part is wrapped on its own, with no association.
    Geom[] gArr = geom.getParts(gpin, Geom.getOutProp(), true);
    JGeom[] out = new JGeom[gArr.length];
    for (int i = 0; i < gArr.length; i++)
      out[i] = new JGeom(gArr[i]);
    return out;
  }

  /**
   * Set the geometry that this wrapper contains.
   *
   * @param geom the geometry to wrap.
   */
  public void setGeom(Geom geom) {
    this.geom = geom;
    // Any Mesh data is replaced as well, so data queries afterwards go to the new Geom.
    this.geomData = geom;
  }

  /**
   * Sets the Geom type; see <code>Geom.setType<code>
   */
  public void setGeomType(int type) throws FlException {
    geom.setType(type);
  }

  /**
   * Gets the wrapped class name.
   */
  public String getClassName() {
    return geomData.getClassName();
  }

  /**
   * Return all the properties of a geometry in a HashMap.
   * @return the properties HashMap
   */
  public HashMap getProperties() throws FlException {
    HashMap geomProp = new HashMap();
    geom.addProperties(geomProp, FL.getWorkSpace().getEvalConst());
    return geomProp;
  }

  /**
   * Return the space dimension of the geometry.
   *
   * @see Geom#getSDim
   */
  public int getSDim() throws FlException {
    return geomData.getSDim();
  }

  /**
   * Return this geometry's object type.
   *
   * @see Geom#getObjectType
   */
  public int getObjectType() throws FlException {
    return geomData.getObjectType();
  }

  /**
   * Return the number of elements of this geometry, based on object type.
   * For instance, a 2-D geometry will return the number of points, then the
   * number of curves, then the number of surfaces.
   *
   * @see Geom#getNDom
   */
  public int[] getNDom() throws FlException {
    return geomData.getNDom();
  }

  /**
   * Return the number of parts of this JGeom.
   *
   * @see Geom#getNumParts
   */
  public int getNumParts() throws FlException {
    return geomData.getNumParts();
  }

  /**
   * Makes a GeomMesh from this geometry.
   *
   * @see GeomMeshUtil#geomMesh
   */
  public GeomMesh geomMesh(int quality) throws FlException {
    return GeomMeshUtil.geomMesh(geomData, quality);
  }

  /**
   * Return the adjacency of this geometry, using the adjacency pairs for its
   * object type.
   *
   * @return A geometry adjacency
   *
   * @see Geom#adj
   */
  public GeomAdj geomAdj() throws FlException {
    // Object types 1 to 3 select a row of objectTypeAdjPairs: every ordered pair of distinct forms
    // up to the object type. Any other type throws ArrayIndexOutOfBoundsException.
    return geomAdj(objectTypeAdjPairs[getObjectType()-1]);
  }

  /**
   * Return the adjacency of a subset of this geometry.
   *
   * @param pairs     The adjacency pairs; a 2 x # pairs array giving geometry form
   * indices from and to.
   *
   * @return A geometry adjacency
   *
   * @see Geom#adj
   */
  public GeomAdj geomAdj(int[][] pairs) throws FlException {
    int[] nDom = getNDom();
    int sDim = getSDim();
    VSparseExch adjVsp = geomData.adj(pairs).getVSparse("adj");

    // move the sparse adjacency info into the GeomAdj
    GeomAdj adj = new GeomAdj(nDom);
    // The i-th block of the sparse result belongs to the i-th (from, to) pair, so pairs[0] and
    // pairs[1] must have equal length and keep the order passed to adj.
    for (int i = 0; i < pairs[0].length; i++) {
      int fromInd = pairs[0][i], toInd = pairs[1][i];
      int[][] idx = adjVsp.getIdx(i);
      adj.setAdjacency(fromInd, toInd, nDom[fromInd], idx[0], idx[1], sDim);

      idx = null;
    }

    return adj;
  }

  /**
   * Return the snap points of this geometry.
   *
   * @see Geom#getSnapPoints
   */
  public double[][] getSnapPoints() throws FlException {
    return geomData.getSnapPoints();
  }

  /**
   * Return indices denoting the starting and ending vertex of all curves.
   *
   * @return 2 x #curves integer array.
   *
   * @see Geom#getEdgVtx
   */
  public int[][] startEndInfo() throws FlException {
    return geomData.getEdgVtx();
  }

  /**
   * Return the down and up information of the geometry.  Uses 0-based
   * indexing.
   *
   * @see Geom#getUpDown
   */
  public int[][] upDownInfo() throws FlException {
    int[][] upDown = geomData.getUpDown();

    // change to 0-based
    for (int i=0, len=upDown[0].length; i<len; i++) {
      // Only the first two rows are shifted, and the array returned by getUpDown is changed in
      // place. With no entries nothing changes.
      upDown[0][i]--;
      upDown[1][i]--;
    }

    return upDown;
  }

  /**
   * Return the vertex coordinates of the geometry.
   *
   * @see Geom#getVtxCoord
   */
  public double[][] getVtxCoord() throws FlException {
    return geomData.getVtxCoord();
  }

  /**
   * Return the dimension bounds of the geometry; for instance,
   * { bounds(1) bounds(3); bounds(2) bounds(4) } for 2D.
   *
   * @see Geom#getBounds
   */
  public double[][] getBounds() throws FlException {
    double[] bRaw = geomData.getBounds();
    // Raw bounds alternate per axis, so {1,2,3,4} becomes {{1,3},{2,4}}. An odd-length array loses
    // its last value.
    double[][] bounds = new double[2][bRaw.length/2];
    for (int i=0; i<bounds[0].length; i++) {
      bounds[0][i] = bRaw[2*i];
      bounds[1][i] = bRaw[2*i+1];
    }

    return bounds;
  }

  /**
   * Gives the parameterizations of the curves of this geometry.
   *
   * @see Geom#getEdgParam
   */
  public double[][] getEdgParam() throws FlException {
    return geom.getEdgParam();
  }

  /**
   * Evaluates the derivatives of the parametrizations of edges.
   *
   * @param edges    The edges to evaluate the derivatives of.
   * @param points   The points at which to evaluate the derivatives.
   * @param degree   The maximum degree of the derivatives.
   */
  public double[][][] edgeDeriv(int[] edges, double[] points, int degree)
    throws FlException
  {
    return geom.edgeDeriv(edges, points, degree);
  }

  /**
   * Evaluates the curvatures of the parametrizations of edges.
   *
   * @param edges   The edges at which to calculate the curvatures.
   * @param points  The points on the edges for which to calculate curvatures.
   */
  public double[] edgeCurvature(int[] edges, double[] points)
    throws FlException
  {
    return geom.edgeCurvature(edges, points);
  }

  /**
   * Returns which side of a face the traversal of an edge is on.
   *
   * @param edge  The edge of interest.
   * @param face  The face the edge is on.
   */
  public int getEdgeFaceSense(int edge, int face) throws FlException {
    return geom.getEdgeFaceSense(edge, face);
  }

  /**
   * Makes a copy of this JGeom.
   *
   * @see Geom#getCopy
   */
  public JGeom getCopy(boolean deep) throws FlException {
    return new JGeom(geom.getCopy(deep));
  }

  /**
   * Make a mirror image of this JGeom; see <code>Geom.mirror</code>.
   *
   * @param normal		The normal of the plane to mirror around.
   * @param point		The plane's--and object's--reference point.
   *
   * @return a new JGeom
   * @see Geom#mirror
   */
  public JGeom mirror(double[] normal, double[] point) throws FlException {
    return new JGeom(geom.mirror(
        normal, point, Geom.getEmptyInProp(), Geom.getOutProp()));
  }

  /**
   * Move this JGeom.
   *
   * @return a new JGeom (a copy of the old one).
   * @see Geom#move
   */
  public JGeom move(double[] dist) throws FlException {
    return new JGeom(geom.move(dist, Geom.getEmptyInProp(), Geom.getOutProp()));
  }

  /**
   * Scales this JGeom.
   *
   * @return a new JGeom (a copy of the old one).
   * @see Geom#scale
   */
  public JGeom scale(double[] point, double[] scalePoint) throws FlException {
    return new JGeom(geom.scale(
        point, scalePoint, Geom.getEmptyInProp(), Geom.getOutProp()));
  }

  /**
   * Rotates this JGeom.
   * Geom --> Geom
   *
   * @return a new JGeom (a copy of the old one).
   * @see Geom#rotate
   */
  public JGeom rotate(double angle, double[] center, double[] axis) throws FlException {
    return new JGeom(geom.rotate(angle, center, axis, Geom.getEmptyInProp(), Geom.getOutProp()));
  }

  /**
   * Fillets a Geom at a point.
   *
   * @return a new JGeom (a copy of the old geometry except for the point).
   * @see Geom2#fillet
   */
  public JGeom fillet(double r, int[] pt) throws FlException {
    // Fillet, chamfer, embed, extrude and revolve cast to Geom2; any other Geom throws
    // ClassCastException.
    Geom2 g = (Geom2) getGeom();
    Prop prop = new Prop();
    prop.setVectorDouble("radii", new double[]{r});
    prop.setVectorInt("point", pt);

    return new JGeom(g.fillet(prop, Geom.getOutProp()));
  }

  /**
   * Chamfers a Geom at a point.
   *
   * @return a new JGeom (a copy of the old geometry except for the point).
   *@see Geom2#chamfer
   */
  public JGeom chamfer(double len, int[] pt) throws FlException {
    Geom2 g = (Geom2) getGeom();
    Prop prop = new Prop();
    prop.setVectorDouble("dist1", new double[]{len});
    prop.setVectorInt("point", pt);

    return new JGeom(g.chamfer(prop, Geom.getOutProp()));
  }

  /**
   * Deletes the subgeometry(s) from this JGeom.
   *
   * @return a new JGeom (a copy of the old one).
   * @see Geom#del
   */
  public JGeom del() throws FlException {
    return new JGeom(geom.del(Geom.getEmptyInProp(), Geom.getOutProp()));
  }

  /**
   * Deletes the subgeometry(s) from this JGeom.
   *
   * @return a new JGeom (a copy of the old one).
   * @see Geom#del
   */
  public JGeom del(String key, int[] del) throws FlException {
    Prop prop = new Prop();
    prop.setVectorInt(key, del);

    return new JGeom(geom.del(prop, Geom.getOutProp()));
  }

  /**
   * Splits this JGeom into its parts.
   *
   * @return An array of JGeoms.
   * @see Geom#split
   */
  public JGeom[] split() throws FlException {
    Geom[] g = geom.split(Geom.getEmptyInProp(), Geom.getOutProp());
    JGeom[] output = new JGeom[g.length];
    for (int j=0; j<output.length; j++)
      output[j] = new JGeom(g[j]);
    return output;
  }

  /**
   * Splits this JGeom into its primitive elements.
   *
   * @return A two element Object[].  The first entry is an array of all of the
   * primitives, while the second entry is an int[] holding, for each
   * primitive, its associated index into <code>this</code>.
   *
   * @see Geom#splitToPrim
   */
  public Object[] splitToPrim() throws FlException {
    Geom g = getGeom();
    Geom[] gPrim = g.splitToPrim(
        Geom.getEmptyInProp(), Geom.getOutProp());
    int[] reduce = new int[gPrim.length];
    for (int i=0; i<gPrim.length; i++) {
      int[] assoc = gPrim[i].getAssocInd(g, gPrim[i].getObjectType());
      // Each primitive must map to exactly one entity of g in its own object type; reduce[i] holds
      // that index.
      if (assoc == null || assoc.length != 1)
        throw new RuntimeException("Invalid assoc length");
      reduce[i] = assoc[0];
    }
    return new Object[] {toJGeomArray(gPrim), reduce};
  }

  /**
   * Reconstructs this geometry from other geometries.
   *
   * @return a new JGeom
   * @see Geom#reconstruct
   */
  public JGeom reconstruct(JGeom[] other) throws FlException {
    Prop px = Geom.getEmptyInProp();
    Prop pout = Geom.getOutProp();

    Geom g = getGeom().reconstruct(toGeomArray(other), px, pout);
    return new JGeom(g);
  }

  /**
   * @see Geom#rectArray
   */
  public JGeom[] rectArray(double[] bounds, int[] repeats) throws FlException {
    return toJGeomArray(geom.rectArray(bounds, repeats));
  }

  /**
   * Translates the information of this geometry to a matlab script.
   *
   * @return the script information.
   */
  public String toMatlab(String varName) {
    throw new RuntimeException("toMatlab method not implemented.");
  }

  /**
   * Translates the information of this geometry to a matlab script.
   *
   * @return the script information.
   */
  public String toMatlab(String varName, String assocVarName) {
    return varName + "=" + toMatlab(assocVarName) + ";";
  }

  /**
   * Embed a Geom2 into a WorkPlane.
   *
   * @see Geom2#embed
   */
  public JGeom embed(WorkPlane wp) throws FlException {
    Prop p = new Prop();
    p.initArray2DDouble("wrkpln", wp.getMatrix());
    return new JGeom(((Geom2) geom).embed(p));
  }

  /**
   * Does various levels of extrusion on a Geom2.
   *
   * @see Geom2#extrude(Prop up)
   */
  public JGeom extrude(double[] d, double[] xs, double[] ys, double[] u, double[] v,
                        double[] twist, boolean respectFaces,
                        WorkPlane workplane) throws FlException {
    Prop p = extrudeProp(d, xs, ys, u, v, twist, respectFaces, workplane);
    return new JGeom(((Geom2) geom).extrude(p));
  }

  /**
   * Return the property list for <code>Geom2.extrude</code>.
   */
  public static Prop extrudeProp(double[] d, double[] xs, double[] ys, double[] u, double[] v,
                                 double[] twist, boolean respectFaces,
                                 WorkPlane workplane) throws FlException {
    Prop p = new Prop();
    int nLevels = d.length;
    // Only arrays of length one are expanded, to d.length copies; d = {1,2,3} with xs = {2} gives
    // xs = {2,2,2}. Other lengths pass through unchanged, and with a single level nothing is
    // expanded.
    if (nLevels > 1) { // expand single values to one per level
      xs = (xs.length == 1) ? FlArrayUtil.array(nLevels, xs[0]) : xs;
      ys = (ys.length == 1) ? FlArrayUtil.array(nLevels, ys[0]) : ys;
      u = (u.length == 1) ? FlArrayUtil.array(nLevels, u[0]) : u;
      v = (v.length == 1) ? FlArrayUtil.array(nLevels, v[0]) : v;
      twist = (twist.length == 1) ? FlArrayUtil.array(nLevels, twist[0]) : twist;
    }

    // the properties list
    p.setArray2DDouble("wrkpln", workplane.getMatrix());
    // u and v become the two rows of one matrix, as xs and ys do for scale, and d is a one-row
    // matrix, so column i describes level i.
    p.setArray2DDouble("displ", new double[][] {u, v});
    p.setArray2DDouble("distance", new double[][] {d});
    p.setArray2DDouble("scale", new double[][] {xs, ys});
    p.setVectorDouble("twist", twist);
    // respectFaces true gives "all", false gives "none".
    p.set("face", (respectFaces ? "all" : "none"));

    return p;
  }

  /**
   * Does various levels of revolution on a Geom2.
   *
   * @see Geom2#revolve
   */
  public JGeom revolve(double[] alpha, double[][] revaxis,
                       WorkPlane workplane) throws FlException {
    Prop p = revolveProp(alpha, revaxis, workplane);
    return new JGeom(((Geom2) geom).revolve(p));
  }

  /**
   * Return the property list for <code>Geom2.revolve</code>.
   */
  public static Prop revolveProp(double[] alpha, double[][] revaxis,
                                 WorkPlane workplane) throws FlException {
    Prop p = new Prop();

    // the properties list
    p.setArray2DDouble("wrkpln", workplane.getMatrix());
    p.setVectorDouble("angles", alpha);
    p.setArray2DDouble("revaxis", revaxis);

    return p;
  }

  /**
   * Returns the components of the associated geometry that are associated
   * with this geometry's parts, and clears the association.
   *
   * @return an array of associations, one per dimension.
   *
   * @see Geom#getAssocInd
   */
  public int[][] getAssocInd() throws FlException {
    // Returns sDim + 1 rows, one per dimension. Each row is null when no associated geometry was
    // set.
    int sDim = getSDim();
    int[][] assoc = new int[sDim + 1][];

    if (assocGeom != null) {
      // The full-range shortcut is used only when both geometries have the same entity counts in
      // every dimension. Otherwise each dimension is queried from the Geom.
      if (assocFullRange && Arrays.equals(geom.getNDom(), assocGeom.getNDom())) {
        int[] nDom = getNDom();
        for (int dim = 0; dim < assoc.length - 1; dim++) {
          assoc[dim] = FlArrayUtil.range(0, 1, nDom[dim] - 1);
        }
        // The top dimension gets a range one entry longer than the lower dimensions, because the
        // step below drops its first entry and subtracts one from the rest; for nDom[sDim] = 3 the
        // entries 0,1,2,3 become 0,1,2.
        assoc[sDim] = FlArrayUtil.range(0, 1, nDom[sDim]);
      } else {
        for (int i = 0; i < assoc.length; i++) {
          assoc[i] = geom.getAssocInd(assocGeom, i);
        }
      }
    }
    // The association is consumed: it is cleared even when none was set, so a second call returns
    // only null rows.
    assocGeom = null;
    assocFullRange = false;

    // drop the first entry of the top-dimension associations and lower the
    // remaining association numbers by one
    if (assoc[sDim] != null && assoc[sDim].length > 0) {
      int[] temp = new int[assoc[sDim].length - 1];
      for (int i = 0; i < temp.length; i++) {
        temp[i] = assoc[sDim][i + 1] - 1;
      }
      assoc[sDim] = temp;
    }

    return assoc;
  }

  /**
   * Returns the geometry components that are inverse-associated with the
   * given geometry's parts.
   *
   * @param assocGeom  The geometry of which the associations must be found.
   *
   * @return an array of inverse associations, one per dimension.
   *
   * @see Geom#getAssocInvertInd
   */
  public int[][] getAssocInvertInd(Geom assocGeom) throws FlException {
    int sDim = getSDim();
    int[][] assoc = new int[sDim + 1][];

    for (int i = 0; i < assoc.length; i++) {
      assoc[i] = geom.getAssocInvertInd(assocGeom, i);
    }
    // This clears the field, not the parameter of the same name, so any association set by a
    // constructor or withAssoc is dropped; assocFullRange is left unchanged.
    this.assocGeom = null;

    // drop the first entry of the top-dimension associations and lower the
    // remaining association numbers by one
    if (assoc[sDim] != null && assoc[sDim].length > 0) {
      int[] temp = new int[assoc[sDim].length - 1];
      for (int i = 0; i < temp.length; i++) {
        temp[i] = assoc[sDim][i + 1] - 1;
      }
      assoc[sDim] = temp;
    }

    return assoc;
  }

  public boolean isGeom() {
    return geomData.isGeom();
  }

  /**
   * Merges all geometries together into one.
   *
   * @see Geom#merge
   */
  public static JGeom merge(Geom[] geomArr, Geom[][] subGeoms)
    throws FlException
  {
    Geom g = Geom.merge(geomArr, subGeoms, new Prop(), new Prop());
    return new JGeom(g);
  }

  /**
   * Performs a constructive solid geometry operation on the input geometries.
   *
   * @see Geom#csg
   */
  public static JGeom csg(JGeom[] geomArr, String tag, JGeom postAssoc, Prop gpin)
    throws FlException
  {
    Geom[] gArr = toGeomArray(geomArr);
    Prop gpout = Geom.getOutProp();
    // The space dimension comes from the first input, so geomArr must not be empty.
    Geom g = Geom.csg(gArr, geomArr[0].getSDim(), gpin, gpout, true);
    return withAssoc(geomArr, tag, postAssoc, g);
  }

  /**
   * Makes a new geometry grouping two or more geometries.
   *
   * @see Geom#group
   */
  public static JGeom group(JGeom[] geomArr, String tag, JGeom postAssoc, Prop gpin, Prop gpout)
    throws FlException
  {
    Geom[] gArr = toGeomArray(geomArr);
    Geom g = Geom.group(gArr, geomArr[0].getSDim(), gpin, gpout, true);
    return withAssoc(geomArr, tag, postAssoc, g);
  }

  /**
   * Tags the inputs, clears other geometries carrying the same tag, and wraps the result with
   * postAssoc's Geom as its association.
   */
  private static JGeom withAssoc(JGeom[] geomArr, String tag, JGeom postAssoc, Geom g)
    throws FlException
  {
    // mark the input geometries with the tag
    for (int i = 0; i < geomArr.length; i++) {
      geomArr[i].assocTag = tag;
    }

    // clear the associations of other geometries with the same tag
    Iterator it = FL.getWorkSpace().getJGeomHash().values().iterator();
    HashMap geomMap = new HashMap(geomArr.length);
    for (int i = 0; i < geomArr.length; i++) {
      geomMap.put(geomArr[i], null);
    }
    while (it.hasNext()) {
      JGeom curr = (JGeom) it.next();
      // Only geometries outside this operation lose their tag and their Geom associations. The
      // inputs were tagged just above and are kept out by the map, so tagging must come before
      // this loop. The tag must be non-null whenever the workspace holds any JGeom, since equals
      // is called on it.
      if (!geomMap.containsKey(curr) && tag.equals(curr.assocTag)) {
        curr.geom.assocClear();
        curr.assocTag = null;
      }
    }

    JGeom g2 = new JGeom(g);
    // The result starts with assocFullRange false, so getAssocInd queries each dimension from the
    // Geom.
    g2.assocGeom = (postAssoc == null ? null : postAssoc.geom);
    return g2;
  }

  /**
   * Forms a composite 2D geometry from the input geometries.  The curve
   * editing options are only used for geometries of type 2.
   *
   * @return a new JGeom
   *
   * @see Geom#comp
   * @see #comp(JGeom[], String, String[], boolean, boolean, double)
   */
  public static JGeom comp(JGeom[] geomArr, String formType, String[] subs,
                           boolean curveSplit, double tol) throws FlException {
    // just build the new geometry
    Geom[] gArr = toGeomArray(geomArr);

    Prop p = new Prop();
    p.initVectorString("out", new String[0]);

    // The form type, names and edge option are set only when the first geometry is a solid (type
    // 2 in 2D, 1 in 1D); curveSplit true maps to "none". A repair tolerance is passed only when positive.
    int sdim = geomArr[0].getSDim();
    if (gArr[0].getType() == sdim) {
      p.init("sf", formType);
      p.initVectorString("ns", subs);
      p.init("edge", (curveSplit ? "none" : "all"));
    }
    if (tol > 0)
      p.init("repairtol", tol);

    return new JGeom(Geom.comp(gArr, sdim, p, Geom.getOutProp()));
  }

  /**
   * Forms a composite 3D geometry from the input geometries.  The surface
   * and curve editing options are only used for geometries of type 3.
   *
   * @return a new JGeom
   *
   * @see Geom#comp
   * @see #comp(JGeom[], String, String[], boolean, double)
   */
  public static JGeom comp(JGeom[] geomArr, String formType, String[] subs,
                           boolean surfSplit, boolean curveSplit, double tol)
    throws FlException
  {
    String surf = (surfSplit ? "none" : "all");
    String curve = (curveSplit ? "none" : "all");

    // just build the new geometry
    Prop p = new Prop();
    p.initVectorString("out", new String[0]);
    int type = geomArr[0].getGeom().getType();
    // Type-specific options are set only for type 3. A split flag of true maps to "none" and false
    // to "all". A repair tolerance is passed only when positive.
    if (type == 3) {
      p.init("sf", formType);
      p.initVectorString("ns", subs);
      p.init("edge", curve);
      p.init("face", surf);
    }
    if (tol > 0)
      p.init("repairtol", tol);
    Geom g = Geom.comp(
      toGeomArray(geomArr), 3, p, Geom.getOutProp());
    return new JGeom(g);
  }

  /**
   * Coerces a Geom to a specific geometry form.
   *
   * @see Geom#coerce
   */
  public static JGeom coerce(JGeom[] geomArr, int form, double tol) throws FlException {
    Geom g = null;
    int formType = -1;
    int sDim = geomArr[0].getSDim();
    // Forms 1 to 4 map to 0, 1, 2 and the space dimension. Any other form leaves formType at -1,
    // which is passed on unchanged.
    switch(form) {
    case 1:
      formType = 0;
      break;
    case 2:
      formType = 1;
      break;
    case 3:
      formType = 2;
      break;
    case 4:
      formType = sDim;
      break;
    }

    Prop inprop = Geom.getEmptyInProp();
    // With a single input the tolerance is not used; it applies only when several geometries are
    // coerced together.
    if (geomArr.length == 1)
      g = geomArr[0].getGeom().coerce(formType, inprop, Geom.getOutProp());
    else {
      if (tol > 0)
	inprop.init("repairtol", tol);
      g = Geom.coerce(
          toGeomArray(geomArr), sDim, formType, inprop, Geom.getOutProp());
    }

    return new JGeom(g);
  }

  /**
   * Extracts the geometry array from an JGeom array.
   *
   * @param geomArr The array of JGeoms to get the Geoms from.
   */
  public static Geom[] toGeomArray(JGeom[] geomArr) {
    Geom[] gArr = new Geom[geomArr.length];
    for (int i = 0; i < gArr.length; i++)
      gArr[i] = geomArr[i].geom;

    return gArr;
  }

  /**
   * Makes an array of JGeoms out of an array of Geoms.
   *
   * @param gArr the array of Geoms to wrap.
   */
  public static JGeom[] toJGeomArray(Geom[] gArr) {
    JGeom[] geomArr = new JGeom[gArr.length];
    for (int i=0; i<geomArr.length; i++)
      geomArr[i] = new JGeom(gArr[i]);
    return geomArr;
  }

  /**
   * Returns the in-plane rotation matrix for 2-D geometry.
   *
   * @return the rotation matrix:
   * <code>[ cos(angle)   -sin(angle)</code><br>
   * <code>    sin(angle)    cos(angle) ]</code>.
   */
  public static double[][] rotateMatrix(double angle) {
    double[][] R = new double[2][2];
    R[0][0] = Math.cos(angle);
    R[0][1] = -Math.sin(angle);
    R[1][0] = Math.sin(angle);
    R[1][1] = Math.cos(angle);

    return R;
  }

  /**
   * Set up the rotation matrix for a rotation about an arbitrary axis.
   *
   * @param angle     A double; angle of rotation.
   * @param axis      The axis of rotation, either cartesian or spherical
   * <code>(theta, phi)</code>.
   *
   * @return The 3 x 3 rotation matrix.
   */
  public static double[][] rotateMatrix(double angle, double[] axis) {
    DenseMatrix A2 = new DenseMatrix(3,3);
    DenseMatrix A1t = new DenseMatrix(3,3);
    double[][] retArr = new double[3][3];

    // axis of rotation and angle
    double cangle = Math.cos(angle);
    double sangle = Math.sin(angle);

    // spherical axis to cartesian axis
    if (axis.length == 2)
      axis = sphereAxis2cartesianAxis(axis);

    Vector3 Nrot = new Vector3(axis);
    // After normalizing, only the axis direction matters, not its length.
    Nrot.normalize();

    // compute the skew symmetric matrix A1
    DenseMatrix A1 = new DenseMatrix(3,3, new double[] {
        0,              0,             0,
        Nrot.get(2),    0,             0,
        -Nrot.get(1),   Nrot.get(0),   0});

    // transpose(A1)
    A1t.setTranspose(A1);
    // A1 minus its transpose is the skew-symmetric cross-product matrix of the unit axis.
    A1.subtract(A1t);

    // A2, the projection onto the axis of rotation
    A2.outerProduct(Nrot, Nrot); // outer product

    // build a rotation matrix about an arbitrary axis
    retArr[0][0] = (cangle + sangle * A1.get(0,0) + (1 - cangle) * A2.get(0,0));
    retArr[0][1] = (sangle * A1.get(1,0) + (1 - cangle) * A2.get(1,0));
    retArr[0][2] = (sangle * A1.get(2,0) + (1 - cangle) * A2.get(2,0));
    retArr[1][0] = (sangle * A1.get(0,1) + (1 - cangle) * A2.get(0,1));
    retArr[1][1] = (cangle + sangle * A1.get(1,1) + (1 - cangle) * A2.get(1,1));
    retArr[1][2] = (sangle * A1.get(2,1) + (1 - cangle) * A2.get(2,1));
    retArr[2][0] = (sangle * A1.get(0,2) + (1 - cangle) * A2.get(0,2));
    retArr[2][1] = (sangle * A1.get(1,2) + (1 - cangle) * A2.get(1,2));
    retArr[2][2] = (cangle + sangle * A1.get(2,2) + (1 - cangle) * A2.get(2,2));

    return retArr;
  }

  /**
   * Transforms the spherical <code>(theta, phi)</code> axis of rotation to
   * cartesian.
   *
   * @param sphericalAxis spherical axis of rotation
   *
   * @return the normal axis in cartesian coordinates
   */
  public static double[] sphereAxis2cartesianAxis(double[] sphericalAxis) {
    // [cos(theta)*cos(phi), cos(theta)*sin(phi), sin(theta)]
    double theta = Math.PI / 2 - sphericalAxis[0]; // switch origin
    double phi = sphericalAxis[1];

    // The input theta is measured from the z axis, so (0, phi) gives (0,0,1) and (π/2, 0) gives
    // (1,0,0).
    return new double[] {
        (Math.cos(theta) * Math.cos(phi)),
        (Math.cos(theta) * Math.sin(phi)),
        (Math.sin(theta))
    };
  }

  /**
   * Transforms a vector in cartesian coordinates to spherical coordinates
   * [theta, phi].
   *
   * @param cartesianAxis Cartesian axis
   *
   * @return the spherical axis in [theta, phi] coordinates
   */
  public static double[] cartesianAxis2sphereAxis(double[] cartesianAxis) {
    double x = cartesianAxis[0];
    double y = cartesianAxis[1];
    double z = cartesianAxis[2];

    double theta = Math.atan2(z, Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));
    double phi = 0;
    // On the z axis phi is undefined and is set to 0, so (0,0,5) gives (0,0). The input need not
    // be unit length, since atan2 depends only on ratios.
    if (!(x == 0 && y == 0))
      phi = Math.atan2(y, x);

    // The elevation is turned back into an angle from the z axis, inverting
    // sphereAxis2cartesianAxis.
    return new double[] {Math.PI / 2 - theta, phi};
  }

  /**
   * Indicates whether another JGeom is compatible with this JGeom.  A mesh
   * is checked against a geometry or against another mesh; two geometries
   * are never compatible.
   *
   * @return whether the two JGeom are compatible.
   */
  public boolean isCompatible(JGeom g) {
    // A null argument counts as compatible.
    if (g == null)
      return true;

    // Any FlException from a check means incompatible. Data that is not a Geom is cast to Mesh.
    if (this.isGeom() && !g.isGeom()) {
      try {
        ((Mesh) g.getGeomData()).checkAgainstGeom(getGeom());
        return true;
      } catch (FlException e) {}
    } else if (!this.isGeom() && g.isGeom()) {
      try {
        ((Mesh) getGeomData()).checkAgainstGeom(g.getGeom());
        return true;
      } catch (FlException e) {}
    } else if (this.isGeom() && g.isGeom()) {
      // Two geometries are never compatible with each other.
      return false;
    } else if (!this.isGeom() && !g.isGeom()) {
      try {
        ((Mesh) getGeomData()).checkAgainstMesh((Mesh) g.getGeomData());
        return true;
      } catch (FlException e) {}
    }

    return false;
  }

  /**
   * Indicates whether this geometry is a CAD part.
   *
   * @return <code>true</code> if the geometry is a CAD part.
   */
  public boolean isCad3Part() {
    // A JGeom built from nothing has no Geom and is reported as not a CAD part.
    if (getGeom() == null)
      return false;
    return getGeom().isCad3Part();
  }
}
