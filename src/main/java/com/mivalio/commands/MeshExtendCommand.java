/*
 * Builds an Xmesh from the meshes and element syntax of several geometries, which the first
 * constructor snapshots from an XFem, and then runs mesh extension. The type code picks the action
 * in evalOnServer. Type 1 extends at once. Type 5 starts the extension on a global runner, and
 * type 6 must follow it to read the runner's result. Types 2, 3, 4, 7 and 8 check variables, alias
 * a workspace Xmesh under a new tag, or report solver case, mesh-vis order or dof version. On the
 * client, types 1 and 5 with tag "xfem" record each model's geometry position.
 */
package com.mivalio.commands;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.api.server.XFem;
import com.mivalio.controls.FlLocale;
import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.Gui;
import com.mivalio.gui.bp;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunner;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.MeshExtendRunnable;
import com.mivalio.xmesh.Xmesh;

import java.util.ArrayList;

public class MeshExtendCommand extends FlCommand {

  private int type;
  private int[] geoms;
  private int[] sOrders;
  private int[] mcases;
  /**
   * Per geometry, each row is a list of mesh case numbers that share one mesh. meshtags holds the
   * mesh tag for each row.
   */
  private int[][][] mind;
  private String[][] meshtags;
  private String[][] elements;
  private String[][] eleminit;
  private String[] femTags;
  private String[][][] sDimNames;
  private String[][] sDimTags;
  private String[] meshtime;
  private String tag;
  private String fromtag;
  /**
   * Row of mind[i] whose cases include case 0. That row's mesh is passed to addGeometry. It stays
   * 0 if no row contains case 0.
   */
  private int[] meshTagIndGeom;
  /**
   * Slot 0 holds the XFem's unit systems, and slot i+1 holds those of geometry i.
   */
  private UnitSystem[] unitsystems;
  private boolean interiorbnd;
  /**
   * A value of -1 in resMCase or dofVersion means the setting is not applied.
   */
  private int resMCase = -1;
  private int resGeomNum = -1;
  private int[] linshape;
  private double[] linshapetol;
  private int dofVersion = -1;

  public MeshExtendCommand(int type, XFem xfem, int[] geoms,
                           String tag, int[] mcases,
                           int resGeomNum, int resMCase,
                           int dofVersion) 
        throws FlException
  {
    this.tag = tag;
    this.type = type;
    this.geoms = geoms;
    this.mcases = mcases;
    this.resMCase = resMCase;
    this.resGeomNum = resGeomNum;
    
    // femTags, sDimNames and sDimTags are indexed by fem number. The other per-geometry arrays are
    // indexed by position in geoms.
    Fem[] fems = xfem.getFem();
    femTags = new String[fems.length];
    sDimNames = new String[fems.length][][];
    sDimTags = new String[fems.length][];
    for (int i = 0; i < femTags.length; i++) {
      femTags[i] = fems[i].getTag();
      sDimNames[i] = fems[i].getCoordinates();
      sDimTags[i] = fems[i].getSdimTags();
    }
    sOrders = xfem.getSOrders(fems, geoms);
    mind = new int[geoms.length][][];
    meshtags = new String[geoms.length][];
    meshTagIndGeom = new int[geoms.length];
    unitsystems = new UnitSystem[geoms.length+1];
    unitsystems[0] = xfem.getUnitSystems();
    meshtime = new String[geoms.length];
    linshape = new int[geoms.length];
    linshapetol = new double[geoms.length];
    for (int i = 0; i < geoms.length; i++) {
      meshtime[i] = fems[geoms[i]].getMeshTime();
      MeshMeshCase mc = fems[geoms[i]].getMeshMeshCase();
      // An empty mcases keeps every row. Otherwise only rows that keep at least one case from
      // mcases survive, so mind[i][j][0] always exists.
      mind[i] = mcases.length > 0 ? filterMeshCaseInd(mc.getInd(), mcases) : mc.getInd();
      meshtags[i] = new String[mind[i].length];
      for (int j = 0; j < mind[i].length; j++) {
        // The tag comes from the case named by the row's first case number, via getIndFor.
        String mctag = (String)mc.getCase(mc.getIndFor(mind[i][j][0]));
        // If the command extends a mesh and mctag is null, no mesh for
        // this geometry exists.
        if (mctag == null && 
            (type == 1 ||
             type == 5 ||
             type == 6)) {
          FlException fle = new FlException("No_mesh_exists");
          fle.addParameterPair("Mesh_case",Integer.toString(mind[i][j][0]));
          fle.addParameterPair("Geometry",Integer.toString(geoms[i]+1));
          throw fle;
        }
        meshtags[i][j] = mctag;
        // The last row containing case 0 wins if several do.
        if (FlArrayUtil.indexOf(mind[i][j], 0) >= 0) {
          meshTagIndGeom[i] = j;
        }
      }
      unitsystems[i+1] = fems[geoms[i]].getUnitSystems();
      // linshape stays 0 unless the fem reports linear shape. It is kept as an int so it can be
      // passed as a vector property.
      if (fems[geoms[i]].getLinShape()) {
        linshape[i] = 1;
      }
      linshapetol[i] = fems[geoms[i]].getLinShapeTol();
    }
    this.dofVersion = dofVersion;
    // eleminit and elements are split into string arrays here and rejoined with concat in
    // buildXmesh.
    String[] ei = xfem.toElemInitSyntax(geoms);
    eleminit = new String[ei.length][];
    for (int i = 0; i < ei.length; i++) {
      eleminit[i] = FlStringUtil.makeStringArray(ei[i]);
    }
    
    String[] es = xfem.toElemSyntax(geoms, mcases, false, 0);
    elements = new String[es.length][];
    for (int i = 0; i < es.length; i++) {
      elements[i] = FlStringUtil.makeStringArray(es[i]);
    }
    FlHashMap fhm = xfem.getConflicts();
    // Only the first conflict is reported. Its value holds a type key and an int pair of geometry
    // index and domain level.
    if (fhm.size() > 0) {
      // there are conflicts
      FlException fle = new FlException("Duplicate_variable_name");
      fle.addParameterPair("Variable", fhm.keyNameAt(0));
      Object[] o = (Object[])fhm.valueAt(0);
      fle.addParameterPair("Type", 
                           FlLocale.getString((String)o[0]));
      int geom = ((int[])o[1])[0];
      int dom = ((int[])o[1])[1];
      fle.addParameterPair("Geometry", Integer.toString(geom+1));
      fle.addParameterPair("Domain_level",
                           FlLocale.getString(FlUtil.getDomainTypeName(
                                                 sDimNames[geom][0].length,
                                                 dom, false)));
      throw fle;
    }
    
    this.interiorbnd = xfem.getInteriorBnd();
  }
  
  /** Returns the rows of ind restricted to the elements contained in
   ** mcases; rows left empty are dropped */
  public int[][] filterMeshCaseInd(int[][] ind, int[] mcases) {
    ArrayList rowfilt = new ArrayList(ind.length);
    for (int i = 0; i < ind.length; i++) {
      FlIntList li = new FlIntList();
      for (int j = 0; j < ind[i].length; j++) {
        if (FlArrayUtil.contains(mcases, ind[i][j])) {
          li.add(ind[i][j]);
        }
      }
      if (li.size() > 0) {
        rowfilt.add(li.toArray());
      }
    }
    return (int[][])rowfilt.toArray(new int[0][]);
  }
  
  /**
   * This constructor leaves all geometry arrays null. Types 3, 4, 7 and 8 read only tag, fromtag
   * and the workspace, and type 6 reads the runner.
   */
  public MeshExtendCommand(int type, String xtag, String newtag, boolean isExit)
  throws FlException 
  {
    super(null, isExit, false, null);
    this.tag = newtag;
    this.fromtag = xtag;
    this.type = type;
  }
  
  public CommandOutput evalOnServer() throws FlException {
    // Types 2 and 5 return this one-slot output unset. Type 3 returns null. Any other type code
    // falls through to the unset output.
    CommandOutput cout = new CommandOutput(1);
    switch (type) {
      case 1:
        cout = extendOutput();
        break;
      case 2:
        checkVariables();
        break;
      case 3: {
        // The Xmesh stored under fromtag is stored under tag as well.
        Xmesh xm = FL.getWorkSpace().getXmesh(fromtag);
        FL.getWorkSpace().setXmesh(tag, xm);
        return null;
      }
      case 4:
        cout.set(0, FL.getWorkSpace().getXmesh(tag).getSolverMCase(new Prop()));
        break;
      case 5:
        startExtend();
        break;
      case 6:
        cout = runnerOutput();
        break;
      case 7: {
        Xmesh mvxm = FL.getWorkSpace().getMeshVisXmesh(tag);
        int order = 0;
        if (mvxm != null) {
          // The first entry of the mesh-vis Xmesh's space orders is used, or 0 when there is none.
          order = mvxm.getSOrder()[0];
        }
        cout.set(0, order);
        break;
      }
      case 8:
        Xmesh xm = FL.getWorkSpace().getXmesh(tag);
        // -1 signals that no Xmesh is stored under tag.
        cout.set(0, xm != null ? xm.getDofVersion() : -1);
        break;
    }
    return cout;
  }
  
  private void checkVariables() throws FlException {
    Xmesh xmesh = buildXmesh();
    if (xmesh.varExtend().length > 0) {
      // Only the first variable error is raised.
      xmesh.throwVarError(0);
    }
  }
  
  private CommandOutput extendOutput() throws FlException {
    return outputFor(extendXmesh());
  }
  
  private Xmesh buildXmesh() throws FlException {
    WorkSpace ws = FL.getWorkSpace();
    // create the object containing all geometries
    Xmesh xmesh = new Xmesh();
    // Geometries are numbered from 1 in the order of geoms.
    for (int i = 0; i < geoms.length; i++) {
      JGeom jgeo = ws.getJGeom(femTags[geoms[i]]);
      Geom geo = jgeo.getGeom();
      boolean isgeom = jgeo.isGeom();
      xmesh.addGeometry(i+1, geo, ws.getMesh(meshtags[i][meshTagIndGeom[i]]),
                        isgeom, sDimNames[geoms[i]], sDimTags[geoms[i]]);
    }
    
    xmesh.setTimeNames("t",meshtime);
    xmesh.setUseInteriorBnd(interiorbnd);
    // init runs after every geometry is added and before the per-row meshes and elements are set.
    xmesh.init();
    for (int i = 0; i < geoms.length; i++) {
      for (int j = 0; j < meshtags[i].length; j++) {
        // Each row's mesh is attached with its case list, so cases sharing a row share a mesh.
        xmesh.setMesh(i+1, ws.getMesh(meshtags[i][j]), mind[i][j]);
      }
    }
    String[] elem = new String[elements.length];
    for (int i = 0; i < elem.length; i++) {
      elem[i] = FlStringUtil.concat(elements[i]);
    }
    xmesh.addElems(FlUtil.filterElements(elem));
    String[] eleminit = new String[this.eleminit.length];
    for (int i = 0; i < eleminit.length; i++) {
      eleminit[i] = FlStringUtil.concat(this.eleminit[i]);
    }
    xmesh.addElemInit(eleminit);
    xmesh.setGeomMap(geoms);
    xmesh.setUnitSystems(unitsystems);
    return xmesh;
  }
  
  private void runMeshExtend(Prop params, Xmesh xmesh) throws FlException {
    xmesh.meshExtend(params);
  }
  
  private void startRunner(Prop params, Xmesh xmesh) throws FlException {
    MeshExtendRunnable mer = new MeshExtendRunnable(xmesh, params);
    // This replaces the global runner. Type 6 later reads the Xmesh from this runner's
    // MeshExtendRunnable.
    FL.setRunner(new FlRunner(mer));
    FL.getRunner().start();
  }
    
    private Prop buildProp() throws FlException {
        Prop params = new Prop();
        // An empty mcases adds no "mcase" entry, matching the constructor, which then keeps every
        // row.
        if (mcases.length > 0) {
          params.initVectorInt("mcase", mcases);
        }
        params.initVectorInt("sorder", sOrders);
        params.initVectorInt("linshape", linshape);
        params.initVectorDouble("linshapetol", linshapetol);
        if (dofVersion >= 0) {
          params.initInt("dofversion", dofVersion);
        }
        return params;
    }
  
  private Xmesh extendXmesh() throws FlException {
      Xmesh xmesh = buildXmesh();
      runMeshExtend(buildProp(), xmesh);
      return xmesh;
  }
  
  private void startExtend() throws FlException {
      Xmesh xmesh = buildXmesh();
      Prop params = buildProp();
      startRunner(params, xmesh);
  }
  
  private CommandOutput runnerOutput() throws FlException {
    return outputFor(((MeshExtendRunnable)FL.getRunner().getRunnable()).getXmesh());
  }
  
  private CommandOutput outputFor(Xmesh xmesh) throws FlException {
    CommandOutput out = new CommandOutput(2);
    if (resMCase >= 0) {
      // The residual case is set only when resMCase was given.
      xmesh.setResidMCase(resGeomNum, resMCase);
    }
    WorkSpace ws = FL.getWorkSpace();
    // A null tag computes the counts without storing the Xmesh.
    if (tag != null) ws.setXmesh(tag, xmesh);
    
    // out(0) = ndofs, out(1) = nstatedofs
    int scase = xmesh.getSolverMCase(new Prop());
    out.set(0, xmesh.getNDofs(scase));
    out.set(1, xmesh.getNStateDofs(scase));
    return out;
  }
  
  public CommandOutput evalOnClient() throws FlException {
    if ((type == 1 || type == 5) 
        && "xfem".equals(tag)) {
      // Every model's position is first reset to -1. Then models whose fem tag belongs to a
      // geometry get its index in geoms, so models outside geoms stay at -1.
      String[] models = Gui.getModelManager().c();
      for (int i = 0; i < models.length; i++) {
        Gui.getModelManager().b(models[i]).setXmeshPos(-1);
      }
      for (int i = 0; i < geoms.length; i++) {
        bp model = Gui.getModelManager().getModelByFemTag(femTags[geoms[i]]);
        if (model != null) {
          model.setXmeshPos(i);
        }
      }
    }
    return null;
  }
  
  public boolean clearReferences() {
    return true;
  }
  
  public String toMatlab() {
    // Only type 3 has a MATLAB form: an assignment of the XFem name to the new tag.
    if (type == 3) {
      String xfemname = getXFemName(this);
      return tag + " = " + xfemname + ";\n";
    } else {
      return "";
    }
  }

}
