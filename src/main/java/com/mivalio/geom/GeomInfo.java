/*
 * Holds the client-side view of one geometry object, identified by a tag, and fetches its data
 * from the command manager through GeomInfoCmd calls. It can be filled in one of three ways:
 * initRender loads the class name, mesh, adjacency, bounds and related arrays in one command;
 * initFromCommand loads only the topology; the two-Geom constructor builds the data locally
 * through JGeom. Each init* method that takes a force flag runs its command only when that flag is
 * set or the field is still null, and then caches the result. Methods without a matching field run
 * a command on every call. Loading a mesh clears the edge mesh, and the association rows are reset
 * to nulls whenever render or topology data is reloaded.
 */
package com.mivalio.geom;

import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.GeomInfoCmd;
import com.mivalio.gui.CopyBoundaryMeshParameters;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MapMeshParameters;
import com.mivalio.server.FL;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.xml.MivalioXMLWriter;
import com.mivalio.view.DrawModel;
import com.mivalio.view.GeomAdj;
import com.mivalio.view.GeomMesh;

import java.util.HashMap;

import org.xml.sax.SAXException;

/**
 * GeomInfo - client representation of the geometry
 */
public class GeomInfo implements Cloneable {

  /**
   * Sent with every GeomInfoCmd this class builds; getCopy changes it only on the copy.
   */
  private String tag;
  /**
   * Set only by the four-argument constructor, and used only by initFromCommand.
   */
  private String subTag = null;
  private String className;
  /**
   * Stays 0 unless initRender or the two-Geom constructor sets it.
   */
  private int objectType;
  // nDom is the number of subobjects in each component, i.e., ndom = [npnt,ned,nsr,nsl]
  // in 2D, and [npnt,ned,nface,nsolid] in 3D
  private int[] nDom;
  /**
   * When non-null, getBounds uses its bounds instead of the stored bounds field.
   */
  private GeomMesh mesh;
  /**
   * Fetched only in 3D; initMesh and initRender set it back to null.
   */
  private GeomMesh edgeMesh;
  private GeomAdj adj;
  private double[][] bounds;
  private double[][] snapPoints;
  private int[][] upDown;
  private int[][] startEnd;
  /**
   * One row per dimension level, and a row may be null; a non-null row is kept only if its length
   * equals nDom at that level.
   */
  private int[][] assocInd;
  private double[][] vtxCoord;

  private HashMap mapMeshDefaults;

  private double[][] edgeParams;
  private int nParts;
  /**
   * Both come from a single output flag: 1 sets cadObject, 2 sets cadRep, and any other value
   * leaves both false.
   */
  private boolean cadObject = false;
  private boolean cadRep = false;

  /**
   * Same as GeomInfo(tag, true, true), so the full render data is loaded with the registry detail
   * level.
   */
  public GeomInfo(String tag) throws FlException {
    this(tag, true);
  }

  public GeomInfo(String tag, boolean geom) throws FlException {
    this(tag, geom, true);
  }

  /**
   * With geom true one render command fills the mesh and most fields; with geom false only
   * topology, vertex coordinates and bounds are loaded, and className, mesh and objectType keep
   * their defaults.
   */
  public GeomInfo(String tag, boolean geom, boolean wholeObject) throws FlException {
    this.tag = tag;
    if (geom) {
      initRender(wholeObject);
    } else {
      initFromCommand();
    }
  }

  /**
   * subTag is read only by initFromCommand, so it has no effect when geom is true.
   */
  public GeomInfo(String tag, String subTag, boolean geom, boolean wholeObject) throws FlException {
    this.tag = tag;
    this.subTag = subTag;
    if (geom) {
      initRender(wholeObject);
    } else {
      initFromCommand();
    }
  }

  /**
   * Used only by emptyGeomInfo; every field keeps its default.
   */
  private GeomInfo() {}

  /**
   * Builds the data without a command, so className, mesh, bounds and snapPoints stay null. The
   * filter loop reads nDom[i] for each row, so assocInd must have no more rows than nDom.
   */
  public GeomInfo(Geom geom, Geom geom1) throws FlException {
    JGeom jgi = new JGeom(geom, geom1);
    objectType = geom.getType();
    nDom = jgi.getNDom();
    adj = jgi.geomAdj();
    vtxCoord = jgi.getVtxCoord();
    edgeParams = jgi.getEdgParam();
    upDown = jgi.upDownInfo();
    startEnd = jgi.startEndInfo();
    assocInd = jgi.getAssocInd();
    // Drop association indices whose length no longer matches the number of domains
    for (int i = 0; i < assocInd.length; i++)
      if (assocInd[i] != null && assocInd[i].length != nDom[i])
        assocInd[i] = null;
    nParts = jgi.getNumParts();
  }

  /**
   * For example, sDim 2 gives nDom {0,0,0}, so isEmpty returns true and getSDim returns 2. upDown
   * is two rows of length 0, and every association row is null.
   */
  public static GeomInfo emptyGeomInfo(int sDim) {
    GeomInfo ginfo = new GeomInfo();
    ginfo.nDom = new int[sDim + 1];
    ginfo.upDown = new int[2][0];
    ginfo.adj = new GeomAdj(ginfo.nDom);
    ginfo.assocInd = new int[sDim + 1][];
    return ginfo;
  }

  public boolean isCadObject() {
    return cadObject;
  }

  public boolean hasCadRep() {
    return cadRep;
  }

  /**
   * super.clone copies the fields one by one, so the arrays, adj and mesh are shared with the
   * original. The method returns null if super.clone throws.
   */
  public Object clone() {
    GeomInfo ginfo = null;
    try {
      ginfo = (GeomInfo) super.clone();
    } catch (CloneNotSupportedException e) {
    }
    return ginfo;
  }

  /**
   * Only the mesh gets its own copy through getCopy; all other arrays and adj are still shared
   * with this instance.
   */
  public GeomInfo getCopy(String tag) throws FlException {
    GeomInfo ginfo = (GeomInfo) clone();
    if (ginfo != null) {
      ginfo.tag = tag;
      ginfo.mesh = mesh == null ? null : (GeomMesh) mesh.getCopy();
    }
    return ginfo;
  }

  /**
   * Returns true only when every count is zero; a zero-length nDom also gives true.
   */
  public boolean isEmpty() {
    boolean empty = true;
    for (int i = 0; i < nDom.length; i++) {
      empty &= (nDom[i] == 0);
    }
    return empty;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setMeshFromDrawModel(DrawModel dm) {
    // Cleared first, so a failed command or a failed child mesh leaves no stale mesh behind.
    mesh = null;
    GeomInfoCmd cmd = new GeomInfoCmd(dm.getChildTags(), tag);
    int[][][] gDoms = null;
    try {
      gDoms = (int[][][])
          FL.getCommandManager().execute(cmd).get(0);
    } catch (FlException e) {
      return;
    }

    // gDoms is indexed by child in the same order as getChildren, and gDoms[i][k] holds the domain
    // labels given to level k of that child's mesh.
    int nCh = dm.getNChildren();
    for (int i = 0; i < nCh; i++) {
      GeomMesh gmesh = null;
      try {
        gmesh = dm.getChildren()[i].getGeomInfo().getMesh().createMesh();
      } catch (Throwable e) {
        // Failed to generate the mesh.
        mesh = null;
        return;
      }
      // Child meshes that are null are skipped. The first non-null one becomes mesh itself, and
      // each later one is appended onto it.
      if (gmesh != null) {
        for (int k = 0; k < gDoms[i].length; k++)
          gmesh.setDomains(k, gDoms[i][k]);
        if (mesh == null)
          mesh = gmesh;
        else
          mesh.append(gmesh);
      }
    }
    if (mesh == null)
      return;
    // Face indices are shifted by one before display, so {0, 4} is shown as "1, 5".
    int[] failedFaces = mesh.getFailedFaces();
    if (failedFaces != null) {
      // Notify to user as error on face(s) that rendering failed to find loops.
      for (int i = 0; i < failedFaces.length; i++)
        failedFaces[i]++;
      if (failedFaces.length > 0) {
        String msg = "Failed_to_render_the_following_geometry_faces#" +
            CommandUtil.delimitedString(failedFaces, ", ");
        Gui.getMainGui().getErrorHandler().showError(msg);
      }
    }
  }

  public String getClassName() {
    return className;
  }

  /**
   * Not cached; each call runs a new command.
   */
  public HashMap getProperties() throws FlException {
    GeomInfoCmd cmd = new GeomInfoCmd(tag, 8);
    return (HashMap) FL.getCommandManager().execute(cmd).get(0);
  }

  public int getObjectType() {
    return objectType;
  }

  /**
   * emptyGeomInfo(sDim) builds nDom with sDim + 1 entries, so this returns sDim again.
   */
  public int getSDim() {
    return nDom.length - 1;
  }

  public int[] getNDom() {
    return nDom;
  }

  public int getNParts() {
    return nParts;
  }

  public double[][] getBounds() {
    return mesh == null ? bounds : mesh.getBounds();
  }

  public GeomMesh getMesh() {
    return mesh;
  }

  public GeomAdj getAdj() {
    return adj;
  }

  public double[][] getSnapPoints() {
    return snapPoints;
  }

  /**
   * Counts the columns of the first row, so each point takes one column.
   */
  public int getNSnapPoints() {
    return snapPoints == null ? 0 : snapPoints[0].length;
  }

  public void setSnapPoints(double[][] pts) {
    snapPoints = pts;
  }

  /**
   * The next initSnapPoints(false) call then fetches the points again.
   */
  public void invalidateSnapPoints() {
    snapPoints = null;
  }

  public int[][] getUD() {
    return upDown;
  }

  public int[][] getSE() {
    return startEnd;
  }

  public double[][] getVtxCoord() {
    return vtxCoord;
  }

  public double[][] getEdgeParams() {
    return edgeParams;
  }

  public int[][] getAssocInd() {
    return assocInd;
  }

  /**
   * Needs assocInd to be non-null and level to be in range. The length check that initAssocInd
   * applies is not done here.
   */
  public void setAssocInd(int[] ind, int level) {
    assocInd[level] = ind;
  }

  public HashMap getMapMeshDefaults() {
    return mapMeshDefaults;
  }

  /**
   * Not cached; pnt, uVec and deriv are passed straight to the command.
   */
  public double[][][] edgeDeriv(int[] pnt, double[] uVec, int deriv) throws FlException {
    GeomInfoCmd cmd = new GeomInfoCmd(tag, pnt, uVec, deriv, 15);
    return (double[][][]) FL.getCommandManager().execute(cmd).get(0);
  }

  public double[] edgeCurvature(int[] pnt, double[] uVec) throws FlException {
    GeomInfoCmd cmd = new GeomInfoCmd(tag, pnt, uVec, 0, 14);
    return (double[]) FL.getCommandManager().execute(cmd).get(0);
  }

  /**
   * Returns whether the edge and the face have the same direction, or the opposite.
   */
  public int getEdgeFaceSense(int edge, int face) throws FlException {
    // The result is the integer at output position 0.
    GeomInfoCmd cmd = new GeomInfoCmd(tag, edge, face, 20);
    return FL.getCommandManager().execute(cmd).getInt(0);
  }

  /**
   * Calls the geominfo method to find out the class name only if needed.
   */
  public void initClassName(boolean init) {
    // If the command fails, the previous name is kept, even when it is null.
    if (init || className == null) {
      String tmp = className;
      GeomInfoCmd cmd = new GeomInfoCmd(tag, 10);
      try {
        className = (String) FL.getCommandManager().execute(cmd).get(0);
      } catch (FlException e) {
        className = tmp;
      }
    }
  }

  // Edge mesh is currently only used in 3D, in 2D
  // we simply return the normal mesh
  public GeomMesh initEdgeMesh() throws FlException {
    // The edge mesh is fetched only when nothing is cached. If a full mesh is already loaded, that
    // mesh is returned even in 3D.
    if (mesh == null && edgeMesh == null) {
      if (getSDim() == 3) {
        GeomInfoCmd cmd = new GeomInfoCmd(tag, 3, 5);
        edgeMesh = (GeomMesh) (FL.getCommandManager().execute(cmd).get(0));
      } else
      {
        initMesh(false);
      }
    }
    // Returns edgeMesh when it is present, and mesh otherwise.
    return edgeMesh == null ? mesh : edgeMesh;
  }

  /**
   * Uses the registry detail level. Clearing edgeMesh means that, once mesh is set, initEdgeMesh
   * returns mesh.
   */
  public GeomMesh initMesh(boolean iforce) throws FlException {
    if (iforce || mesh == null) {
      GeomInfoCmd cmd = new GeomInfoCmd(tag, 3, getMeshDetailLevel());
      mesh = (GeomMesh) FL.getCommandManager().execute(cmd).get(0);
      edgeMesh = null;
    }
    return mesh;
  }

  public GeomAdj initAdj(boolean iforce) throws FlException {
    if (iforce || adj == null) {
      GeomInfoCmd cmd = new GeomInfoCmd(tag, 4);
      adj = (GeomAdj) FL.getCommandManager().execute(cmd).get(0);
    }
    return adj;
  }

  public int[][] initUD(boolean iforce) throws FlException {
    if (iforce || upDown == null) {
      GeomInfoCmd cmd = new GeomInfoCmd(tag, 7);
      upDown = (int[][]) FL.getCommandManager().execute(cmd).get(0);
    }
    return upDown;
  }

  public int[][] initSE(boolean iforce) throws FlException {
    if (iforce || startEnd == null) {
      GeomInfoCmd cmd = new GeomInfoCmd(tag, 6);
      startEnd = (int[][]) FL.getCommandManager().execute(cmd).get(0);
    }
    return startEnd;
  }

  public double[][] initVtxCoord(boolean iforce) throws FlException {
    if (iforce || vtxCoord == null) {
      GeomInfoCmd cmd = new GeomInfoCmd(tag, 11);
      vtxCoord = (double[][]) FL.getCommandManager().execute(cmd).get(0);
    }
    return vtxCoord;
  }

  public double[][] initEdgeParams(boolean iforce) throws FlException {
    if (iforce || edgeParams == null) {
      GeomInfoCmd cmd = new GeomInfoCmd(tag, 13);
      edgeParams = (double[][]) FL.getCommandManager().execute(cmd).get(0);
    }
    return edgeParams;
  }

  /**
   * setSnapPoints and invalidateSnapPoints share this cache, so a value set there is returned here
   * unless iforce is true.
   */
  public double[][] initSnapPoints(boolean iforce) throws FlException {
    if (iforce || snapPoints == null) {
      GeomInfoCmd cmd = new GeomInfoCmd(tag, 5);
      snapPoints = (double[][]) FL.getCommandManager().execute(cmd).get(0);
    }
    return snapPoints;
  }

  /**
   * Always runs the command. It needs nDom to be set already, because the filter compares each row
   * length with nDom.
   */
  public int[][] initAssocInd() throws FlException {
    GeomInfoCmd cmd = new GeomInfoCmd(tag, 9);
    assocInd = (int[][]) FL.getCommandManager().execute(cmd).get(0);
    // Drop association indices whose length no longer matches the number of domains
    for (int i = 0; i < assocInd.length; i++)
      if (assocInd[i] != null && assocInd[i].length != nDom[i])
        assocInd[i] = null;
    return assocInd;
  }

  /**
   * A non-null hvVector forces a new command, because the result depends on it. The cached
   * defaults belong to whichever mesh was current when they were fetched.
   */
  public HashMap initMapMeshDefaults(boolean iforce, MapMeshParameters hvVector) throws FlException {
    if (iforce || mapMeshDefaults == null || hvVector != null) {
      String meshTag = CoreUtil.getCurrMeshTag();
      GeomInfoCmd cmd = new GeomInfoCmd(tag, meshTag, 12, hvVector);
      mapMeshDefaults = (HashMap) FL.getCommandManager().execute(cmd).get(0);
    }
    return mapMeshDefaults;
  }

  /**
   * Not cached; it uses the current mesh tag each time.
   */
  public HashMap initBoundaryLayerDefaults() throws FlException {
    String meshTag = CoreUtil.getCurrMeshTag();
    GeomInfoCmd cmd = new GeomInfoCmd(tag, meshTag, 18);
    return (HashMap) FL.getCommandManager().execute(cmd).get(0);
  }

  /**
   * Not cached; cbmp is passed to the command as it is.
   */
  public int[][] getDefaultCopyMapping(CopyBoundaryMeshParameters cbmp) throws FlException {
    GeomInfoCmd cmd = new GeomInfoCmd(tag, 19, cbmp);
    return (int[][]) FL.getCommandManager().execute(cmd).get(0);
  }

  /**
   * With wholeObject false the detail level sent is -1 rather than the registry level. Outputs 0
   * to 7 are always read, in the order below.
   */
  public void initRender(boolean wholeObject) throws FlException {
    int detailLevel = -1;
    if (wholeObject)
      detailLevel = getMeshDetailLevel();
    GeomInfoCmd cmd = new GeomInfoCmd(tag, 1, detailLevel);
    CommandOutput out = FL.getCommandManager().execute(cmd);
    className = (String) out.get(0);
    objectType = out.getInt(1);
    nDom = (int[]) out.get(2);
    nParts = out.getInt(3);
    mesh = (GeomMesh) out.get(4);
    edgeMesh = null;
    adj = (GeomAdj) out.get(5);
    bounds = (double[][]) out.get(6);
    int cadFlag = out.getInt(7);
    cadObject = (cadFlag == 1);
    cadRep = (cadFlag == 2);
    // Outputs 8 to 10 are optional. Without output 8 the old snapPoints are kept, and without
    // output 10 the old startEnd is kept.
    if (out.nArgOut() > 8) {
      snapPoints = (double[][]) out.get(8);
    }
    if (out.nArgOut() > 9) {
      upDown = (int[][]) out.get(9);
    } else {
      // Without output 9, upDown is fetched by a second command, but only if it is still null.
      initUD(false);
    }
    if (out.nArgOut() > 10) {
      startEnd = (int[][]) out.get(10);
    }
    // Every association row is reset to null, so rows set earlier with setAssocInd are lost.
    assocInd = new int[nDom.length][];
  }

  /**
   * Reads outputs 0 to 6 in a fixed order; className, mesh and objectType are not touched.
   */
  private void initFromCommand() throws FlException {
    GeomInfoCmd cmd = new GeomInfoCmd(tag, subTag, 2);
    CommandOutput out = FL.getCommandManager().execute(cmd);
    nDom = (int[]) out.get(0);
    adj = (GeomAdj) out.get(1);
    upDown = (int[][]) out.get(2);
    vtxCoord = (double[][]) out.get(3);
    edgeParams = (double[][]) out.get(4);
    nParts = out.getInt(5);
    bounds = (double[][]) out.get(6);
    assocInd = new int[nDom.length][];
  }

  public String toMatlab(int outputFormat, String varname) {
    return toMatlab(outputFormat, varname, null);
  }

  /**
   * For example, format 2, tag "g1" and varname "x" give flbinary('g1','geom','x'). Any other
   * format gives jptr2geom('g1'), or jptr2geom('g1','f') when fileName is "f".
   */
  public String toMatlab(int outputFormat, String varname, String fileName) {
    if (outputFormat == 2) {
      StringBuffer sb = new StringBuffer();
      sb.append("flbinary('").append(tag).append("','").append("geom")
          .append("','").append(varname).append("')");
      return sb.toString();
    } else // Normal builtin matlab
    {
      if (fileName != null) {
        StringBuffer sb = new StringBuffer();
        sb.append("jptr2geom('").append(tag).append("','").append(fileName).append("')");
        return sb.toString();
      } else {
        StringBuffer sb = new StringBuffer();
        sb.append("jptr2geom('").append(tag).append("')");
        return sb.toString();
      }
    }
  }

  /**
   * Writes a binary "geom" element keyed by the tag.
   */
  public void toXML(MivalioXMLWriter w, String prefix) throws SAXException {
    w.binaryTag("geom", tag, "geom");
  }

  /**
   * Returns the detail level for loading the mesh, based on the setting in the registry.
   */
  private int getMeshDetailLevel() {
    // Any registry value other than "coarse" or "fine" gives 2.
    int geomDetailLevel = 2;  // 1-fine, 2-normal, 3-coarse
    String geomDetail = Gui.getRegistry().getString("mesh.geomdetail");
    if (geomDetail.equals("coarse"))
      geomDetailLevel = 3;
    else if (geomDetail.equals("fine"))
      geomDetailLevel = 1;
    return geomDetailLevel;
  }
}
