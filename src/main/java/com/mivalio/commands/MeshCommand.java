/*
 * Runs mesh operations on a server-side workspace and records them as undoable commands that can
 * also be exported as script text. An integer command type picked by the constructor decides which
 * fields are filled and which branch evalOnServer takes. Generation and refinement types only
 * start a background runner, and a later type 5 command collects its mesh. Every operation that
 * replaces a mesh goes through storeMesh, which keeps the previous mesh under a fresh backup tag
 * that undo and redo swap back. evalOnClient reads the server output into cmdArgs, meshElemCounts
 * and undoTag. The static helpers wrap query types in commands run by the GUI command manager.
 */
package com.mivalio.commands;

import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MeshDomainParameters;
import com.mivalio.gui.MeshParamCommon;
import com.mivalio.gui.MeshParameters;
import com.mivalio.gui.MeshUtil;
import com.mivalio.gui.SweptMeshParameters;
import com.mivalio.mesh.GeomMeshUtil;
import com.mivalio.mesh.Mesh;
import com.mivalio.mesh.MeshBndLayerRunnable;
import com.mivalio.mesh.MeshInitRunnable;
import com.mivalio.mesh.MeshMapRunnable;
import com.mivalio.mesh.MeshRefineRunnable;
import com.mivalio.mesh.MeshRunnable;
import com.mivalio.mesh.MeshSweepRunnable;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunnable;
import com.mivalio.server.FlRunner;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlDoubleList;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;
import com.mivalio.view.GeomMesh;

public class MeshCommand extends FlCommand
{
  /**
   * Codes used here: 1, 8, 30 and 33 generate, 2 refines, 3 initializes, 5 collects, 23 deletes,
   * 34 copies a boundary mesh, 35 converts, and the rest are queries or checks.
   */
  private int commandType = 0;
  /**
   * Property/value strings for toMatlab, built by the constructors and extended in evalOnClient;
   * types without an export branch leave it null.
   */
  private transient String[] cmdArgs;
  private double hmeshscale;
  private String geomtag;
  private MeshParamCommon meshParameters;
  private MeshDomainParameters domains;
  private int sDim;
  private int hAuto;
  private int eDim;
  private int domain;
  /**
   * Shared by all instances and overwritten by each constructor for the generation, refinement,
   * initialization and conversion types.
   */
  private static int lastCommandType = 0;
  private String meshtag;
  private String modelName;
  private int mcase;
  /**
   * Workspace tag of the mesh that storeMesh moved aside, read from output slot 1; undo and redo
   * exchange it with meshtag.
   */
  private String undoTag;
  /**
   * Element count per element dimension, indexed 0 to sDim, taken from output slot 0 and read by
   * countString.
   */
  private transient int[] meshElemCounts;
  /**
   * Picks the suffix of the exported mesh variable in getMeshVarName: zero, positive or negative.
   */
  private int mind;
  /**
   * Shared suffix counter for backup tags, so successive backups of the same mesh get different
   * names.
   */
  private static int tagCounter = 0;

  public MeshCommand(int commandType, String modelName, String meshtag, MeshParameters param, int mind, int mcase)
    throws FlException
  {
    // Falls back to an empty domain selection.
    this(commandType, modelName, meshtag, param, new MeshDomainParameters(), mind, mcase);
  }

  public MeshCommand(int commandType, String modelName, String meshtag, MeshParamCommon param, MeshDomainParameters domains, int mind, int mcase)
    throws FlException
  {
    // The second flag is true only for 5 and 34 here, and for 23 and 35 in the delete/convert
    // constructor, which are the types whose server step stores a mesh through storeMesh.
    super((commandType == 1) || (commandType == 2) || (commandType == 5) || (commandType == 8) || (commandType == 30) || (commandType == 33) || (commandType == 34), (commandType == 5) || (commandType == 34), "Mesh");

    this.commandType = commandType;
    this.modelName = modelName;
    // The copy is taken before setInclDefaults runs below, and the export arguments are later
    // built from param, not from the stored copy.
    this.meshParameters = (param == null ? null : param.getCopy());
    this.meshtag = meshtag;
    this.mind = mind;
    this.mcase = mcase;
    this.domains = domains;
    if (param != null)
      param.setInclDefaults(Gui.getPreferences().getBoolean("model.incldefaults"));
    // These types dereference param and domains, so both must be non-null or construction fails
    // with a NullPointerException.
    if ((commandType == 1) || (commandType == 8) || (commandType == 30) || (commandType == 33) || (commandType == 34))
    {
      this.cmdArgs = FlStringUtil.merge(new String[] { getFemName() }, param.toPropertyValues(domains.getLevels()));
    }
    else if (commandType == 2)
    {
      // Refinement exports only the refinement properties, not the full generation parameters.
      this.cmdArgs = FlStringUtil.merge(new String[] { getFemName() }, param.getRefinementProp().toPropertyValues());
    }
    // Type 5 gets no arguments, while type 34 ends as the FEM name, the parameter pairs, the
    // domain pairs, then 'mcase' and its number.
    if ((commandType == 1) || (commandType == 2) || (commandType == 8) || (commandType == 30) || (commandType == 33) || (commandType == 34))
    {
      this.cmdArgs = FlStringUtil.merge(this.cmdArgs, domains.toPropertyValues());
      lastCommandType = commandType;
    }
    if (commandType == 34)
    {
      this.cmdArgs = FlStringUtil.merge(this.cmdArgs, new String[] { "'mcase'", Integer.toString(mcase) });
    }
  }

  public MeshCommand(int commandType, String meshtag)
  {
    super(null, false, false, null);
    this.commandType = commandType;
    this.meshtag = meshtag;
  }

  /**
   * Accepts only delete (23) and convert (35); only delete exports the 'mcase' pair.
   */
  public MeshCommand(int commandType, String meshtag, MeshDomainParameters domains, String modelName, int mind, int mcase)
    throws FlException
  {
    super(true, true, "Mesh");
    switch (commandType)
    {
    case 23:
      this.commandType = commandType;
      this.modelName = modelName;
      this.meshtag = meshtag;
      this.domains = domains;
      this.mind = mind;
      this.mcase = mcase;
      this.cmdArgs = FlStringUtil.merge(new String[] { getFemName() }, domains.toPropertyValues());
      this.cmdArgs = FlStringUtil.merge(this.cmdArgs, new String[] { "'mcase'", Integer.toString(mcase) });
      break;
    case 35:
      this.modelName = modelName;
      this.commandType = commandType;
      this.meshtag = meshtag;
      this.mind = mind;
      this.mcase = mcase;
      this.domains = domains;
      this.cmdArgs = FlStringUtil.merge(new String[] { getFemName() }, domains.toPropertyValues());
      lastCommandType = commandType;
      break;
    default:
      throw new IllegalArgumentException("Illegal command type.");
    }
  }

  public MeshCommand(int commandType, int sDim, int hAuto)
  {
    super(null, false, false, null);
    this.commandType = commandType;
    this.sDim = sDim;
    this.hAuto = hAuto;
  }

  /**
   * Type 12 asks whether the tag names an existing geometry.
   */
  public MeshCommand(String modelName) throws FlException
  {
    super(false, false, null);
    this.commandType = 12;
    this.modelName = modelName;
  }

  /**
   * Type 9 reuses modelName as the source tag and meshtag as the target tag.
   */
  public MeshCommand(String modelName, String meshtag) throws FlException
  {
    super(false, false, null);

    this.commandType = 9;
    this.modelName = modelName;
    this.meshtag = meshtag;
  }

  /**
   * Puts the method string into the refinement property "rmethod" with an empty domain selection,
   * so refineMesh or initMesh can run without the full parameter constructor; hmeshscale is read
   * only by initMesh.
   */
  public MeshCommand(int commandType, String modelName, String meshtag, double hmeshscale, String method, int mcase)
    throws FlException
  {
    super(null, false, false, null);

    this.commandType = commandType;
    this.modelName = modelName;
    this.meshtag = meshtag;
    this.hmeshscale = hmeshscale;
    this.meshParameters = new MeshParameters(null, -1);
    this.meshParameters.getRefinementProp().addProp("rmethod", method, 6);
    this.mcase = mcase;
    this.domains = new MeshDomainParameters();
    lastCommandType = commandType;
  }

  /**
   * Used for the shape (19) and meshed-domain (22) queries.
   */
  public MeshCommand(int commandType, String meshtag, int eDim, int domain)
  {
    super(null, false, false, null);
    this.commandType = commandType;
    this.meshtag = meshtag;

    this.eDim = eDim;
    this.domain = domain;
  }

  public MeshCommand(int commandType, String meshtag, String geomtag)
  {
    super(null, false, false, null);
    this.commandType = commandType;
    this.meshtag = meshtag;
    this.geomtag = geomtag;
  }

  /**
   * Type 31 carries only parameters to be checked on the server.
   */
  public MeshCommand(SweptMeshParameters param)
  {
    super(null, false, false, null);
    this.commandType = 31;
    this.meshParameters = param.getCopy();
  }

  /**
   * Types that do not return inside the switch (31, 32 and unknown codes) reach the two-slot
   * output at the end, whose first slot is null.
   */
  public CommandOutput evalOnServer()
    throws FlException
  {
    Object output = null;
    switch (this.commandType)
    {
    case 1:
    case 8:
    case 30:
    case 33:
    {
      CommandOutput meshstart = createMesh();
      // Each branch that starts or finishes a mesh change clears the workspace's cached
      // visualization data for this tag.
      FL.getWorkSpace().clearMeshVisXmesh(this.meshtag);
      return meshstart;
    }
    case 2:
      // Only starts the runner; the refined mesh is collected and stored by a later type 5
      // command.
      refineMesh(this.meshtag);
      FL.getWorkSpace().clearMeshVisXmesh(this.meshtag);
      return null;
    case 3:
      initMesh(this.meshtag);
      return null;
    case 5:
      // Collects the result of the runner started by an earlier generation, refinement or
      // initialization command.
      return collectMeshOutput(this.meshtag);
    case 6:
    case 7:
      // Type 6 adds the minimum element quality; type 7 returns counts only.
      return getMeshInfo(this.commandType == 6, this.meshtag);
    case 9:
      copyMesh(this.modelName, this.meshtag);
      return null;
    case 10:
      return getNumElemNumNodes(this.meshtag);
    case 11:
      return getMeshTypes(this.meshtag);
    case 12:
      return checkIsGeom(this.modelName);
    case 14:
    {
      CommandOutput cmdOut = new CommandOutput(1);
      cmdOut.set(0, Mesh.getHautoParams(this.sDim, this.hAuto));
      return cmdOut;
    }
    case 15:
    {
      CommandOutput cmdOut = new CommandOutput(1);
      // The array has hAuto slots and slot i holds the parameters for level i from 1 up; with
      // hAuto 10, slots 1 to 9 are filled and slot 0 stays null.
      String[][] hautoCell = new String[this.hAuto][];
      for (int i = 1; i < this.hAuto; i++)
        hautoCell[i] = Mesh.getHautoParams(this.sDim, i);
      cmdOut.set(0, hautoCell);
      return cmdOut;
    }
    case 19:
      return getMeshShape(this.meshtag, this.eDim, this.domain);
    case 20:
      return getGeomMeshOutput(this.meshtag);
    case 21:
      return checkMeshAgainstGeom(this.meshtag, this.geomtag);
    case 22:
      return getMeshedDomains(this.meshtag, this.eDim, this.domain);
    case 23:
    {
      CommandOutput cmdOut = deleteElements(this.meshtag, this.domains);
      FL.getWorkSpace().clearMeshVisXmesh(this.meshtag);
      return cmdOut;
    }
    case 31:
    {
      // Calls check on the swept-mesh properties and then leaves the switch, so a thrown exception
      // is the only outcome other than the null-slot output.
      Prop p = this.meshParameters.getProp();
      p.check("sourceface", false);
      p.check("targetface", false);
      p.check("elsweeplayers", false);
      break;
    }
    case 32:
    {
      Prop p = this.meshParameters.getProp();
      p.check("edgegroups", false);
      p.check("edgelem", false);
      break;
    }
    case 34:
    {
      CommandOutput cmdOut = copyBoundaryMesh();
      FL.getWorkSpace().clearMeshVisXmesh(this.meshtag);
      return cmdOut;
    }
    case 35:
    {
      CommandOutput cmdOut = convertMesh();
      FL.getWorkSpace().clearMeshVisXmesh(this.meshtag);
      return cmdOut;
    }
    default:
      break;
    }
    CommandOutput cmdOut = new CommandOutput(2);
    cmdOut.set(0, output);
    return cmdOut;
  }

  public CommandOutput evalOnClient() throws FlException
  {
    CommandOutput output = getCommandOutput();
    boolean meshstart = false;

    switch (this.commandType)
    {
    case 1:
    case 8:
    case 30:
    case 33:
      // Slot 0 is the meshExisted flag returned by createMesh.
      meshstart = output.getBoolean(0);
      break;
    case 23:
    case 34:
    case 35:
    case 5:
      // For these types slot 0 is the count array and slot 1 the backup tag, both written by
      // storeMesh.
      this.meshElemCounts = ((int[])output.get(0));
      this.undoTag = output.getString(1);
      break;
    default:
      break;
    }
    // When generation started from a non-empty mesh, the exported call gets 'meshstart' and the
    // mesh variable, for example 'meshstart', fem.mesh.default.
    if (meshstart)
      this.cmdArgs = FlStringUtil.merge(this.cmdArgs, new String[] { "'meshstart'", getMeshVarName() });
    return null;
  }

  private CommandOutput getMeshTypes(String meshtag)
    throws FlException
  {
    Mesh mesh = FL.getWorkSpace().getMesh(meshtag);
    // Unlike the other queries, a missing mesh throws here instead of returning null.
    if (mesh == null)
      throw new RuntimeException("Mesh with tag '" + meshtag + "' does not exist.");
    String[] types = mesh.getTypes();
    CommandOutput cmdOut = new CommandOutput(1);
    cmdOut.set(0, types);
    return cmdOut;
  }

  /**
   * Registers whatever getMesh returns for oldName under newName, including null when oldName is
   * not present.
   */
  private void copyMesh(String oldName, String newName) throws FlException
  {
    Mesh oldmesh = FL.getWorkSpace().getMesh(oldName);
    FL.getWorkSpace().setMesh(newName, oldmesh);
  }

  private void refineMesh(String meshnum) throws FlException
  {
    Geom geom = FL.getWorkSpace().getJGeom(this.modelName).getGeom();

    Mesh mesh = FL.getWorkSpace().getMesh(meshnum);
    // Refining a tag that holds no mesh starts from an empty mesh in the geometry's space
    // dimension.
    if (mesh == null)
    {
      int sdim = geom.getSDim();
      mesh = new Mesh(sdim);
    }

    Prop param = this.meshParameters.getRefinementProp().toProp();

    applyDomains(param, this.domains);

    Prop result = new Prop();
    // Runs on the full parameter set after the domain selection has been added.
    param.check("mcase");
    MeshRefineRunnable meshRunner = new MeshRefineRunnable(mesh, geom, param, result);

    FL.setRunner(new FlRunner(meshRunner));
    FL.getRunner().start();
  }

  /**
   * Passes the previous mesh inside the parameters under "mesh" and meshes into a new empty mesh,
   * with no upper element size and, above 1D, no curvature limit and a narrow-region factor of
   * 0.01.
   */
  private void initMesh(String meshnum) throws FlException
  {
    Geom geom = FL.getWorkSpace().getJGeom(this.modelName).getGeom();

    Mesh oldmesh = FL.getWorkSpace().getMesh(meshnum);
    Prop param = new Prop();
    param.initMesh("mesh", oldmesh);
    param.initDouble("hmeshscale", this.hmeshscale);
    // 1.0/0.0 is positive infinity.
    param.initDouble("hmax", (1.0D / 0.0D));
    if (geom.getSDim() > 1)
    {
      param.initDouble("hcurve", (1.0D / 0.0D));
      param.initDouble("hnarrow", 0.01D);
    }
    Prop result = new Prop();

    Mesh mesh = new Mesh(geom.getSDim());
    MeshInitRunnable meshRunner = new MeshInitRunnable(mesh, geom, param, result);

    FL.setRunner(new FlRunner(meshRunner));
    FL.getRunner().start();
  }

  private CommandOutput collectMeshOutput(String meshtag)
    throws FlException
  {
    // Collecting is only allowed once the run info reports that the runner has stopped.
    if (RunnerCmd.takeRunInfo().isRunning())
      throw new RuntimeException("Mesh generator is still running.");
    // The current runner must hold a MeshRunnable, the type started by the generation, refinement
    // and initialization paths.
    MeshRunnable mesher = (MeshRunnable)FL.getRunner().getRunnable();
    Mesh newMesh = mesher.getOutMesh();
    int[][] domains = mesher.getOutProp().getVector2Int("mesheddom");
    return storeMesh(meshtag, newMesh, domains, false);
  }

  /**
   * Starts the runner matching the command type and reports whether it began from an existing
   * non-empty mesh.
   */
  private CommandOutput createMesh()
    throws FlException
  {
    Geom geom = FL.getWorkSpace().getJGeom(this.modelName).getGeom();

    Prop param = this.meshParameters.getProp();
    applyDomains(param, this.domains);
    Mesh oldmesh = null;
    boolean meshExisted = false;
    // When domains.isEmpty() is true the stored mesh is ignored. Meshing then starts from an empty mesh
    // and is never reported as existing.
    if (!this.domains.isEmpty())
    {
      oldmesh = FL.getWorkSpace().getMesh(this.meshtag);
      if ((oldmesh != null) && (!oldmesh.isEmpty()))
        meshExisted = true;
    }
    // Trace: with no domain selection oldmesh is still null here, so meshing starts from a new
    // empty mesh and meshExisted stays false.
    if (oldmesh == null)
    {
      oldmesh = new Mesh(geom.getSDim());
      meshExisted = false;
    }
    Prop result = new Prop();
    FlRunnable meshRunner;
    switch (this.commandType)
    {
    case 1:
      meshRunner = new MeshInitRunnable(oldmesh, geom, param, result);
      break;
    case 8:
      meshRunner = new MeshMapRunnable(oldmesh, geom, param, result);
      break;
    case 30:
      meshRunner = new MeshSweepRunnable(oldmesh, geom, param, result);
      break;
    case 33:
      meshRunner = new MeshBndLayerRunnable(oldmesh, geom, param, result);
      break;
    default:
      throw new RuntimeException("Bad commandType for createMesh()");
    }
    FL.setRunner(new FlRunner(meshRunner));
    FL.getRunner().start();
    // evalOnClient reads this flag to decide whether to export 'meshstart'.
    CommandOutput meshstart = new CommandOutput(1);
    meshstart.set(0, meshExisted);
    return meshstart;
  }

  /**
   * Stores newMesh under meshtag after moving the current mesh, or an empty one of the same
   * dimension, to an unused backup tag.
   */
  private CommandOutput storeMesh(String meshtag, Mesh newMesh, int[][] mesheddom, boolean quality)
    throws FlException
  {
    CommandOutput cmdOut = null;
    Mesh oldMesh = FL.getWorkSpace().getMesh(meshtag);
    if (oldMesh == null)
    {
      oldMesh = new Mesh(newMesh.getSDim());
    }
    String tag;
    do
    {
      // Trace: with meshtag "m1" and counter 4, "m1.4" is tried first and "m1.5" if that is taken;
      // the counter advances on every attempt.
      tag = meshtag + "." + tagCounter++;
    }
    while (FL.getWorkSpace().getMesh(tag) != null);

    // The backup must be written before the new mesh replaces it, and getMeshInfo below reads
    // meshtag afterwards, so the counts describe the new mesh.
    FL.getWorkSpace().setMesh(tag, oldMesh);
    FL.getWorkSpace().setMesh(meshtag, newMesh);
    // Slots: element counts, backup tag, quality flag, meshed domains; meshDelete reads slot 3.
    cmdOut = new CommandOutput(4);
    cmdOut.set(0, getMeshInfo(false, meshtag).get(0));
    cmdOut.set(1, tag);
    cmdOut.set(2, quality);
    cmdOut.set(3, mesheddom);
    return cmdOut;
  }

  /**
   * Counts elements for each element dimension from 0 to the space dimension, so a 3D mesh yields
   * four counts.
   */
  protected static CommandOutput getMeshInfo(boolean quality, String meshtag) throws FlException
  {
    Mesh mesh = FL.getWorkSpace().getMesh(meshtag);
    int[] numelements = new int[mesh.getSDim() + 1];
    for (int i = 0; i < numelements.length; i++) {
      numelements[i] = mesh.getNumElemEdim(i);
    }
    CommandOutput cmdOut = new CommandOutput(2);
    cmdOut.set(0, numelements);

    if (quality) {
      // Minimum quality defaults to 1.0 for meshes of dimension 1 or less and when calcQual
      // returns no values.
      double minQuality = 1.0D;
      if (mesh.getSDim() > 1) {
        double[] q = mesh.calcQual();

        if (q.length > 0)
          minQuality = FlArrayUtil.min(q);
      }
      // Without quality, slot 1 is left unset.
      cmdOut.set(1, minQuality);
    }
    return cmdOut;
  }

  private static CommandOutput getNumElemNumNodes(String meshtag)
    throws FlException
  {
    Mesh mesh = FL.getWorkSpace().getMesh(meshtag);
    // A table of (space dimension + 1) rows by 5 columns of getNumElemNumNodes(i, j).
    int[][] numElem = new int[mesh.getSDim() + 1][5];
    for (int i = 0; i < numElem.length; i++)
      for (int j = 0; j < numElem[i].length; j++)
        numElem[i][j] = mesh.getNumElemNumNodes(i, j);
    CommandOutput cmdOut = new CommandOutput(1);
    cmdOut.set(0, numElem);
    return cmdOut;
  }

  private static CommandOutput getMeshShape(String meshtag, int eDim, int domain) throws FlException {
    Mesh mesh = FL.getWorkSpace().getMesh(meshtag);
    // A missing mesh or shape yields null, which getShape passes on as null.
    if (mesh == null)
      return null;
    int[][] shape = mesh.getShape(eDim, domain);
    if (shape == null)
      return null;
    CommandOutput cmdOut = new CommandOutput(1);
    cmdOut.set(0, shape);
    return cmdOut;
  }

  private static CommandOutput getGeomMeshOutput(String meshtag)
    throws FlException
  {
    Mesh mesh = FL.getWorkSpace().getMesh(meshtag);
    if (mesh == null)
      return null;
    CommandOutput go = new CommandOutput(1);
    go.set(0, GeomMeshUtil.geomMesh(mesh, 2));
    return go;
  }

  private static CommandOutput getMeshedDomains(String meshtag, int eDim, int domain)
    throws FlException
  {
    Mesh mesh = FL.getWorkSpace().getMesh(meshtag);
    if (mesh == null)
      return null;
    CommandOutput cmdOut = new CommandOutput(1);
    cmdOut.set(0, mesh.meshedDomains(eDim, domain));
    return cmdOut;
  }

  /**
   * Returns null on every path; a missing mesh, a missing geometry or a tag that is not a geometry
   * skips the check, and any effect comes from checkAgainstGeom itself.
   */
  private static CommandOutput checkMeshAgainstGeom(String meshtag, String geomtag)
    throws FlException
  {
    Mesh mesh = FL.getWorkSpace().getMesh(meshtag);
    if (mesh == null)
      return null;
    JGeom geom = FL.getWorkSpace().getJGeom(geomtag);
    if (geom == null)
      return null;
    if (!geom.isGeom())
      return null;
    mesh.checkAgainstGeom(geom.getGeom());
    return null;
  }

  /**
   * Converts using only the domain selection, and the result supplies the meshed domains stored
   * with the new mesh.
   */
  private CommandOutput convertMesh()
    throws FlException
  {
    Prop param = new Prop();
    Prop result = new Prop();
    applyDomains(param, this.domains);
    Mesh oldmesh = FL.getWorkSpace().getMesh(this.meshtag);
    Mesh mesh = oldmesh.convert(param, result);
    int[][] mesheddom = result.getVector2Int("mesheddom");
    return storeMesh(this.meshtag, mesh, mesheddom, false);
  }

  /**
   * Copies with the full parameters from the type 34 constructor; with no stored mesh it starts
   * from an empty mesh of the geometry's dimension.
   */
  private CommandOutput copyBoundaryMesh()
    throws FlException
  {
    Prop param = this.meshParameters.getProp();
    Mesh oldmesh = FL.getWorkSpace().getMesh(this.meshtag);
    Geom geom = FL.getWorkSpace().getJGeom(this.modelName).getGeom();
    if (oldmesh == null)
    {
      oldmesh = new Mesh(geom.getSDim());
    }
    Prop result = new Prop();
    Mesh mesh = oldmesh.copy(geom, param, result);
    int[][] mesheddom = result.getVector2Int("mesheddom");
    return storeMesh(this.meshtag, mesh, mesheddom, false);
  }

  /**
   * Deletes elements in the selected domains and stores the result with a backup of the old mesh.
   */
  private CommandOutput deleteElements(String meshtag, MeshDomainParameters domains)
    throws FlException
  {
    Prop param = new Prop();

    applyDomains(param, domains);

    Mesh oldmesh = FL.getWorkSpace().getMesh(meshtag);
    Prop result = new Prop();
    Mesh mesh = oldmesh.del(param, result);
    int[][] mesheddom = result.getVector2Int("mesheddom");
    return storeMesh(meshtag, mesh, mesheddom, false);
  }

  private CommandOutput checkIsGeom(String tag) throws FlException
  {
    CommandOutput cmdOut = new CommandOutput(1);
    boolean isGeom = false;
    JGeom oldgeom = FL.getWorkSpace().getJGeom(tag);
    // A tag with no geometry gives false.
    if (oldgeom != null)
      isGeom = oldgeom.isGeom();
    cmdOut.set(0, isGeom);
    return cmdOut;
  }

  private void applyDomains(Prop param, MeshDomainParameters domains) throws FlException
  {
    domains.addToProp(param);
  }

  public String getLogMessage()
  {
    // Only the types that store a mesh through storeMesh have element counts to report.
    if ((this.commandType == 5) || (this.commandType == 35) || (this.commandType == 34) || (this.commandType == 23))
    {
      return "Mesh_consists_of_X_elements.#" + countString();
    }
    return "";
  }

  /**
   * Reports the count of the highest dimension with elements: for counts 12, 40, 0 the loop skips
   * 0 and returns "40"; all zeros give "0".
   */
  private String countString()
  {
    for (int i = this.meshElemCounts.length - 1; i >= 0; i--)
      if (this.meshElemCounts[i] > 0)
        return String.valueOf(this.meshElemCounts[i]);
    return "0";
  }

  public boolean clearReferences()
  {
    return true;
  }

  /**
   * Types without a script command return an empty string.
   */
  public String toMatlab()
  {
    String command = "";
    String mCommand = null;
    String header = null;
    switch (this.commandType)
    {
    case 1:
      mCommand = "meshinit";
      header = "% Initialize mesh";
      break;
    case 8:
      mCommand = "meshmap";
      header = "% Create mapped quad mesh";
      break;
    case 30:
      mCommand = "meshsweep";
      header = "% Create swept mesh";
      break;
    case 33:
      mCommand = "meshbndlayer";
      header = "% Create boundary layer mesh";
      break;
    case 2:
      mCommand = "meshrefine";
      header = "% Refine mesh";
      break;
    case 34:
      mCommand = "meshcopy";
      header = "% Copy boundary mesh";
      break;
    case 23:
      mCommand = "meshdel";
      header = "% Delete elements in mesh";
      break;
    case 35:
      mCommand = "meshconvert";
      header = "% Convert mesh elements";
      break;
    default:
      return "";
    }

    if (isMultiGeom())
    {
      // Geometry indices are 1-based in the header, so index 0 prints as geometry 1.
      header = header + " for geometry " + (getFemIdx() + 1);
    }
    command = CommandUtil.wrapCmdPerProp(getMeshVarName() + "=" + mCommand, this.cmdArgs, 1);
    return "\n" + header + "\n" + command;
  }

  /**
   * For FEM name "fem", mind 0 gives fem.mesh.default, mind 2 gives fem.mesh.case{2}, and a
   * negative mind leaves fem.mesh.
   */
  private String getMeshVarName() {
    String femName = getFemName();
    String mesh = femName + ".mesh";
    if (this.mind == 0)
      mesh = mesh + ".default";
    else if (this.mind > 0) {
      mesh = mesh + ".case{" + this.mind + "}";
    }
    return mesh;
  }

  public boolean isFemFemLevel()
  {
    return true;
  }

  /**
   * Exchanges the meshes stored under meshtag and undoTag, so running it a second time restores
   * the first state; without a backup mesh it throws after the visualization cache has been
   * cleared.
   */
  public void undoOnServer() throws FlException
  {
    FL.getWorkSpace().clearMeshVisXmesh(this.meshtag);
    Mesh mesh = FL.getWorkSpace().getMesh(this.undoTag);
    Mesh origmesh = FL.getWorkSpace().getMesh(this.meshtag);
    if (origmesh != null) {
      FL.getWorkSpace().setMesh(this.undoTag, origmesh);
    }
    if (mesh != null)
      FL.getWorkSpace().setMesh(this.meshtag, mesh);
    else
      throw new RuntimeException("Undo to empty mesh not yet supported");
  }

  public void undoOnClient() throws FlException
  {
    // Selects the recorded mesh case before the GUI reloads the mesh for this model and tag.
    Gui.getModelManager().setMeshCase(this.mcase);
    MeshUtil.postMeshUpdate(MeshUtil.preMeshUpdate(Gui.getModeManager(), this.modelName, this.meshtag, true), (int[][])null);
  }

  public void redoOnServer() throws FlException
  {
    // Undo exchanges the two stored meshes, so repeating it is the redo.
    undoOnServer();
  }

  public void redoOnClient() throws FlException
  {
    undoOnClient();
  }

  public boolean isIgnoredByMeshUndo()
  {
    // These types only start a runner; their mesh and backup come from the later type 5 command.
    if ((this.commandType == 1) || (this.commandType == 2) || (this.commandType == 8) || (this.commandType == 30) || (this.commandType == 33))
    {
      return true;
    }
    return false;
  }

  public void clearUndoData() {
    // The command stops being reversible even when there is no backup to clear.
    this.reversible = false;
    if (this.undoTag == null)
      return;
    try {
      // Clears the backup mesh through a separate server command; a failure is ignored and undoTag
      // is reset either way, so carriesMesh becomes false.
      Gui.getCommandManager().execute(new FlCommand(false, false, "")
      {
        public CommandOutput evalOnServer() throws FlException {
          FL.getWorkSpace().clearMeshCase(MeshCommand.this.undoTag);
          return null;
        }
      });
    }
    catch (FlException localFlException)
    {
    }

    this.undoTag = null;
  }

  public void clearHistory() {
    super.clearHistory();
    clearUndoData();
  }

  public boolean carriesMesh()
  {
    // True once evalOnClient has received a backup tag and until clearUndoData drops it.
    return this.undoTag != null;
  }

  /**
   * Each static helper below builds a query command and runs it through the GUI command manager,
   * passing on null when the server returned nothing.
   */
  public static int[][] getShape(String meshtag, int eDim, int domain)
    throws FlException
  {
    MeshCommand cmd = new MeshCommand(19, meshtag, eDim, domain);
    CommandOutput out = Gui.getCommandManager().execute(cmd);
    if (out == null)
      return null;
    return (int[][])out.get(0);
  }

  public static GeomMesh getGeomMesh(String meshtag) throws FlException
  {
    MeshCommand cmd = new MeshCommand(20, meshtag);
    CommandOutput out = Gui.getCommandManager().execute(cmd);
    if (out == null)
      return null;
    return (GeomMesh)out.get(0);
  }

  public static int[] meshedDomains(String meshtag, int eDim, int domain)
    throws FlException
  {
    MeshCommand cmd = new MeshCommand(22, meshtag, eDim, domain);
    CommandOutput out = Gui.getCommandManager().execute(cmd);
    if (out == null)
      return null;
    return (int[])out.get(0);
  }

  public static void checkAgainstGeom(String meshtag, String geomtag) throws FlException
  {
    MeshCommand cmd = new MeshCommand(21, meshtag, geomtag);
    Gui.getCommandManager().execute(cmd);
  }

  public static int[][] meshDelete(String meshtag, String model, MeshDomainParameters domains, int mind, int mcase) throws FlException
  {
    MeshCommand cmd = new MeshCommand(23, meshtag, domains, model, mind, mcase);
    // Returns the meshed-domain table from storeMesh's slot 3.
    return (int[][])Gui.getCommandManager().execute(cmd).get(3);
  }

  public static boolean isMeshEmpty(final String tag) throws FlException {
    return Gui.getCommandManager().execute(new FlCommand() {
      String meshTag = tag;

      public CommandOutput evalOnServer()
        throws FlException
      {
        Mesh mesh = FL.getWorkSpace().getMesh(this.meshTag);
        CommandOutput cmdOut = new CommandOutput(1);
        // A missing mesh counts as empty.
        cmdOut.set(0, (mesh == null) || (mesh.isEmpty()));
        return cmdOut;
      }
    }).getBoolean(0);
  }

  public static double[][] meshGetP(final String tag) throws FlException {
    return (double[][])Gui.getCommandManager().execute(new FlCommand() {
      private String meshTag = tag;

      public CommandOutput evalOnServer() throws FlException
      {
        CommandOutput cmdOut = new CommandOutput(1);
        Mesh mesh = FL.getWorkSpace().getMesh(this.meshTag);
        // Returns the node coordinate array of the mesh under the tag.
        double[][] p = mesh.getP();
        cmdOut.set(0, p);
        return cmdOut;
      }
    }).get(0);
  }

  /**
   * Computes the centroid of each element whose dimension equals the mesh's coordinate count,
   * giving one row per coordinate.
   */
  public static double[][] meshGetMidPoints(final String tag) throws FlException
  {
    return (double[][])Gui.getCommandManager().execute(new FlCommand() {
      private String meshTag = tag;

      public CommandOutput evalOnServer() throws FlException
      {
        CommandOutput cmdOut = new CommandOutput(1);
        Mesh mesh = FL.getWorkSpace().getMesh(this.meshTag);
        double[][] p = mesh.getP();
        int nTypes = mesh.getNumTypes();
        int c0 = p.length;
        FlDoubleList[] midP = new FlDoubleList[c0];
        for (int i = 0; i < c0; i++)
        {
          midP[i] = new FlDoubleList();
        }
        for (int e = 0; e < nTypes; e++)
        {
          // p has one row per coordinate, so only full-dimensional element types, such as
          // triangles in 2D, are averaged.
          if (mesh.getEDim(e) == p.length)
          {
            int[][] c = mesh.getElem(e);
            int numEl = c[0].length;
            for (int i = 0; i < numEl; i++)
            {
              for (int d = 0; d < p.length; d++)
              {
                double tmp = 0.0D;
                for (int c0Idx = 0; c0Idx < c.length; c0Idx++)
                {
                  // c holds one row per local node and one column per element, so this sums
                  // coordinate d over the element's nodes.
                  tmp += p[d][c[c0Idx][i]];
                }
                // Trace: a triangle with x values 0, 3 and 0 gets midpoint x 1.0.
                midP[d].add(tmp / c.length);
              }
            }
          }
        }
        double[][] result = new double[p.length][];
        for (int i = 0; i < result.length; i++)
        {
          result[i] = midP[i].toArray();
        }
        cmdOut.set(0, result);
        return cmdOut;
      }
    }).get(0);
  }
}
