/*
 * Runs one solver invocation on the current extended-mesh model and can also write that same
 * invocation as a MATLAB-style script. The constructors clone the solver and capture the model as
 * M-file text and the mesh-extend arguments. They also turn the manager's radio-button choices
 * into numeric init/u types, solution numbers and stored-model tags. setupStoredSolutions must run
 * next, because it captures the mesh tags, geometry maps, shape-change flags, DOF versions and
 * frame sources that evalOnServer and toMatlab read. evalOnServer assembles the initial value and
 * u, starts the solver on a global runner and returns a nine-slot output. evalOnClient copies that
 * output back into the fields, so toMatlab matches the server run only after that step.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.Solver;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemOpt;
import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.api.server.XFem;
import com.mivalio.gui.Gui;
import com.mivalio.post.PostPlot;
import com.mivalio.server.FL;
import com.mivalio.server.FlParser;
import com.mivalio.server.FlRunner;
import com.mivalio.server.WorkSpace;
import com.mivalio.solver.FlSolver;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlDoubleList;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlNumberUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Fields under "deliver to server" travel with the command. Values that assembleSolutions changes
 * on the server come back to the client only through the CommandOutput slots read in evalOnClient.
 */
public class SolveCommand extends FlCommand {
  // settings
  private String solverScript;
  private String preScript;
  /**
   * Only the batch constructor sets this. It makes setupStoredSolutions return at once, makes
   * evalOnServer throw, and makes toMatlab emit solverScript in place of the generated solve
   * section.
   */
  private boolean isScript = false;
  /**
   * When true, the constructor skips the model text and mesh-extend arguments, and evalOnServer
   * only returns the properties. The geometry helpers also receive its negation as their flag.
   */
  private boolean generateScript = false;
  
  // internal
  private String solveCommand;
  /**
   * Current-model tags hold one entry per active geometry and requested mesh case, ordered
   * geometry-major. needMap compares them pairwise with initMeshTags and uMeshTags to decide
   * whether a stored solution must be mapped.
   */
  private String[] meshTags, initMeshTags, uMeshTags;
  /**
   * Static and shared by every instance. showLog sets it to true and logSolverProperties checks
   * it; nothing in this class clears it.
   */
  public static boolean showSolveLog;
  /**
   * DOF count received in output slot 0. Being transient, it is excluded from Java serialization
   * of the command.
   */
  private transient int serverNDofs = 0;
  
  // deliver to server
  private String xfemstr, mphparams;
  private String[] xparams;
  private Solver solver;
  /**
   * Init types as getInitType sets them: 0 zero or function value, 1 expression on the current
   * solution, 2 current solution, 3 expression on a stored solution, 4 stored solution. U types: 0
   * none passed, 1 zero, 2 current, 4 stored. Solution numbers: -1 all, -2 interpolated at the
   * matching time, 0 automatic, positive a 1-based index.
   */
  private int inittype, utype, initsolnum, usolnum;
  private double inittime, utime;
  /**
   * assembleSolutions sets the map flags from needMap. hassol records whether the workspace held
   * any solution under inittag.
   */
  private boolean initmap, umap, hassol;
  /**
   * Geometry maps from CoreUtil.getGMap. Any non-null map makes needMap report that mapping is
   * needed, and it is passed on as the "gmap" argument.
   */
  private int[] initgmap, ugmap;
  /**
   * False for nopt 5 or 7. In that case createSolver's solver only hands back the assembled
   * initial value and nothing is solved.
   */
  private boolean solve;
  private boolean initshapechg, ushapechg;
  /**
   * Slot 0 of the result of MeshExtendCommand(8, ...) for the stored tag. needMap compares it with
   * the current xmesh's DOF version.
   */
  private int initdofversion, udofversion;
  /**
   * Either "fem0" (current model) or "fem1" (stored model). They are used as keys for the
   * workspace solution, xmesh and stored XFem.
   */
  private String inittag, utag;
  /**
   * When set, toMatlab inserts a meshcaseadd call with these arguments after the multiphysics
   * call.
   */
  private String mcaseaddparams;
  private int[] xmcases;
  /**
   * Row 0 holds one frame source per active geometry of the init model. Row 1 holds "on" or "auto"
   * per active geometry of the current model. Null when no matched geometry has a frame source;
   * the same data is used for both init and u.
   */
  private String[][] frameSrcDomwise;

  /**
   * not batch
   */
  public SolveCommand(Solver solver, int nopt, int[] xmcases) throws FlException {
    // Interactive use with script generation off.
    this(solver, nopt, false, xmcases);
  }

  public SolveCommand(Solver solver, int nopt, boolean generateScript, int[] xmcases) 
                      throws FlException
  {
    super(true, false, "");
    this.generateScript = generateScript;
    XFem xfem = CoreUtil.getXFem();
    // Must be set before adjustOutputComponents and getInitType run, since both read xmcases.
    this.xmcases = xmcases;

    // Only time-dependent solvers consult the toutcomp extra property. When it is "on",
    // adjustOutputComponents also adds "t"-extended names to outcomp.
    boolean doTout = false;
    if (solver.getType().equals("time")) {
      doTout = solver.getManagerProperties().getExtraProp("toutcomp").equals("on");
    }
    // From here on the edits go to the clone. The manager properties below are still read from the
    // argument.
    this.solver = (Solver) solver.clone();
    FlProperties solverProps = this.solver.getProperties();

    // Apply the optimization settings to the solver properties
    FemOpt femopt = CoreUtil.getXFem().getOpt();
    // Optimization settings are copied only when the solver uses the optimization and the model
    // has an optimization object.
    if (solver.useFemOptim() && femopt != null) femopt.toProp(solverProps);
    adjustOutputComponents(xfem, this.solver.getProperties(), doTout);

    // Script generation needs neither the model text nor the mesh-extend arguments, so both stay
    // null.
    if (!generateScript) {
      xfemstr = CoreUtil.xFemToMFile(xfem, getXFemName(this));
      mphparams = CoreUtil
          .mphParamsToMatlab(xfem.getFem());

      xparams = meshextendParams(xfem, this.xmcases);
    }
    FlProperties sprop = solver.getManagerProperties();
    // The init type and tag are both derived from the raw "inittype" radio value. The tag treats
    // both current-solution radios as "fem0", while the type separates expression use (1) from
    // direct use (2).
    inittype = getInitType(xfem, sprop.getString("inittype"), nopt);
    utype = getUType(sprop.getString("utype"), nopt);
    initsolnum = parseSolnum(sprop.getString("initsolnum"), nopt);
    usolnum = parseSolnum(sprop.getString("usolnum"), nopt);
    inittag = getInitTag(sprop.getString("inittype"), nopt);
    utag = getUTag(sprop.getString("utype"));
    // Times are parsed only for interpolated requests; otherwise they stay 0 and are never
    // emitted.
    if (initsolnum == -2) {
      inittime = parseTime(sprop.getString("inittime"));
    }
    if (usolnum == -2) {
      utime = parseTime(sprop.getString("utime"));
    }
    solve = (!(nopt == 5 || nopt == 7));
  }

  /**
   * Call after the non-batch constructor and before evalOnServer or toMatlab, since both read the
   * mesh tags, maps, shape flags, DOF versions and frame sources set here.
   */
  public void setupStoredSolutions(XFem xFem) throws FlException {
    if (isScript)
      return;
    meshTags = getActiveMeshTags(xFem, xmcases);
    XFem initxfem = xFem.getStoredXFem(inittag);
    initMeshTags = getActiveMeshTags(initxfem, initxfem.getXMeshCases());
    initgmap = getGMapFor(xFem, initxfem);
    initshapechg = getShapeChange(xFem, initxfem);
    // The stored model's DOF version comes from running a MeshExtendCommand through the GUI
    // command manager. Its first output slot is taken as an int.
    initdofversion = Gui.getCommandManager().execute(
        new MeshExtendCommand(8, null, inittag, false)).getInt(0);
    XFem uxfem = xFem.getStoredXFem(utag);
    // When init and u use the same stored model, its data is reused, which avoids a second lookup
    // and a second MeshExtendCommand run.
    if (!inittag.equals(utag)) {
      uMeshTags = getActiveMeshTags(uxfem, uxfem.getXMeshCases());
      ugmap = getGMapFor(xFem, uxfem);
      ushapechg = getShapeChange(xFem, uxfem);
      udofversion = Gui.getCommandManager().execute(
          new MeshExtendCommand(8, null, utag, false)).getInt(0);
    } else {
      uMeshTags = initMeshTags;
      ugmap = initgmap;
      ushapechg = initshapechg;
      udofversion = initdofversion;
    }
    // Frame sources compare only the current model with the init model. The u assembly reuses the
    // same result.
    frameSrcDomwise = getFrameSources(xFem, initxfem, xmcases);
  }

  /**
   * batch
   */
  public SolveCommand(String preScript, String solverScript, int[] xmcases) 
                      throws FlException
  {
    super(true, false, "");
    XFem xfem = CoreUtil.getXFem();
    this.xmcases = xmcases;
    xfemstr = CoreUtil.xFemToMFile(xfem, getXFemName(this));
    mphparams = CoreUtil.mphParamsToMatlab(xfem.getFem());
    xparams = meshextendParams(xfem, this.xmcases);
    this.solverScript = solverScript;
    this.preScript = preScript;
    isScript = true;
  }

  public void setMcaseAddParams(String aParams) {
    mcaseaddparams = aParams;
  }

  /**
   * Collects one tag per active geometry per requested mesh case. For example, geometries {0,2}
   * and cases {0,1} give [g0c0, g0c1, g2c0, g2c1], so the length is geoms times cases.
   */
  public static String[] getActiveMeshTags(XFem xfem, int[] xmcases) {
    int[] geoms = xfem.getActiveGeoms(true, xmcases);
    Fem[] fem = xfem.getFem();
    FlStringList tmpTags = new FlStringList();
    for (int i = 0; i < geoms.length; i++) {
      MeshMeshCase mcases = fem[geoms[i]].getMeshMeshCase();
      for (int k = 0; k < xmcases.length; k++) {
        tmpTags.add((String) mcases.getCase(mcases.getIndFor(xmcases[k])));
      }
    }
    return tmpTags.toArray();
  }

  /**
   * Pairs init and current geometries by Fem ID. A matched current geometry with a frame source
   * gives that source in row 0 and "on" in row 1. Otherwise the init geometry's reference tag and
   * "auto" are used. For example, init IDs {A,B} and current {B} with source "s" give [refA, "s"]
   * and ["on"].
   */
  private String[][] getFrameSources(XFem xfem, XFem initxfem, int[] xmcases) {
    int[] geoms = xfem.getActiveGeoms(true, xmcases);
    int[] initgeoms = initxfem.getActiveGeoms(true, initxfem.getXMeshCases());
    Fem[] fem = xfem.getFem();
    Fem[] initfem = initxfem.getFem();
    String[][] fsdom = new String[2][];
    fsdom[0] = new String[initgeoms.length];
    fsdom[1] = new String[geoms.length];
    boolean hasNoFrameSrc = true;
    for (int i = 0; i < initgeoms.length; i++) {
      for (int k = 0; k < geoms.length; k++) {
        if (initfem[initgeoms[i]].getID() == fem[geoms[k]].getID()) {
          String srcfr = fem[geoms[k]].getFrameSrc();
          // Only matched pairs update this flag. When no IDs match at all it stays true and the
          // method returns null.
          hasNoFrameSrc &= (srcfr == null);
          fsdom[0][i] = (srcfr != null) ? srcfr : initfem[initgeoms[i]].getReferenceTag();
          fsdom[1][k] = (srcfr != null) ? "on" : "auto";
        }
      }
      // Init geometries with no match in the current model fall back to their own reference tag.
      if (fsdom[0][i]==null) {
        fsdom[0][i] = initfem[initgeoms[i]].getReferenceTag();
      }
    }
    for (int i = 0; i < fsdom[1].length; i++) {
      if (fsdom[1][i]==null) fsdom[1][i] = "auto";
    }
    return (hasNoFrameSrc) ? null : fsdom;
  }

  /**
   * Any parse failure is rethrown with a fixed message, and the original exception is not
   * attached.
   */
  private double parseTime(String val) throws FlException {
    try {
      return FlParser.parseDouble(val);
    } catch (FlException fex) {
      throw new FlException("Invalid_solution_time.");
    }
  }

  /**
   * nopt 3 and nopt 5 force the current model ("fem0") whatever radio value is given. Every other
   * case gives "fem0" only for the two current-solution radios.
   */
  private String getInitTag(String strinittype, int nopt) {
    boolean info = (nopt == 3);
    boolean restart = (nopt == 5);
    boolean currfem = (strinittype.equals("init_currsol_radio") || strinittype
        .equals("init_expr_currsol_radio"));
    boolean usecurr = (info || restart || currfem);
    return (usecurr) ? "fem0" : "fem1";
  }

  /**
   * Example: radio "init_expr_storedsol_radio" with nopt 1 gives 3. It then drops to 0 if the
   * model's initial values are numeric on every active geometry. An unknown radio value also gives
   * 0.
   */
  private int getInitType(XFem xFem, String strinittype, int nopt) {
    boolean info = (nopt == 3);
    boolean restart = (nopt == 5);
    boolean currFem = strinittype.equals("init_currsol_radio");
    boolean currSol = strinittype.equals("init_expr_currsol_radio");
    boolean storedFem = strinittype.equals("init_expr_storedsol_radio");
    boolean storedSol = strinittype.equals("init_storedsol_radio");
    int inittype = 0;
    if (info || restart || currFem)
      inittype = 2;
    else if (storedSol)
      inittype = 4;
    else if (currSol)
      inittype = 1;
    else if (storedFem)
      inittype = 3;
    // Expression types would evaluate an expression using a solution as u. When every initial
    // value is numeric there is nothing to evaluate, so no solution is assembled.
    if ((inittype == 1 || inittype == 3)
        && xFem.isInitNumeric(xFem.getActiveGeoms(true, xmcases)))
      inittype = 0;//'function' initialization on all geoms
    return inittype;
  }

  /**
   * Any value other than "u_currsol_radio" selects the stored model "fem1".
   */
  private String getUTag(String strutype) {
    boolean currfem = strutype.equals("u_currsol_radio");
    return (currfem) ? "fem0" : "fem1";
  }

  /**
   * Only nopt 1 can give a nonzero u type. For example, nopt 1 with "u_storedsol_radio" gives 4,
   * while nopt 5 gives 0 for any radio value.
   */
  private int getUType(String strutype, int nopt) {
    boolean solveMode = (nopt == 1);
    boolean initFem = strutype.equals("u_init_radio");
    boolean currFem = strutype.equals("u_currsol_radio");
    boolean storedSol = strutype.equals("u_storedsol_radio");
    int utype = 0;
    if (solveMode && !initFem) {
      if (currFem)
        utype = 2;
      else if (storedSol)
        utype = 4;
      else
        utype = 1;
    }
    return utype;
  }

  /*
   * Parses and returns the solution number. Legal values are: All -> -1, Interpolated ->
   * -2, Automatic -> 0, Integer number -> that number. Throws FlException when a
   * non-parsable string is given, e.g. "Hej!" or "$".
   */
  private int parseSolnum(String value, int nopt) throws FlException {
    // nopt 5 and 7 are checked before the value, so they override whatever the manager holds.
    // Integer.parseInt also accepts signed text, so "-3" returns -3 as it stands.
    boolean usecurr = (nopt == 5);
    boolean prevstart = (nopt == 7);
    int solnum = Integer.MIN_VALUE;
    if (usecurr)
      solnum = -1;
    else if (prevstart || value.equals("Automatic"))
      solnum = 0;
    else if (value.equals("All")) {
      solnum = -1;
    } else if (value.equals("Interpolated")) {
      solnum = -2;
    } else {// try to parse integer
      try {
        solnum = Integer.parseInt(value);
      } catch (NumberFormatException nfex) {
        throw new FlException("Invalid_solution_number.");
      }
    }

    return solnum;
  }

  /*
   * Makes sure that only output components that are real dofs are kept in solcomp and
   * outcomp. When isTout is set, outcomp is merged with FlStringUtil.append("t", comps).
   * NOTE: this mutates the properties object.
   */
  private void adjustOutputComponents(XFem xfem, FlProperties props, boolean isTout)
      throws FlException {
    // dofnames is index 1 of getDofNames for the active geometries.
    int[] geoms = xfem.getActiveGeoms(!generateScript, xmcases);
    String[] dofnames = xfem.getDofNames(geoms, xmcases)[1];
    String s = props.getString("solcomp");
    if (s != null) {
      String[] comps = FlParser.parseStringVector(s);
      // The double set difference keeps only names that are also DOF names. For example, comps
      // {u,v,p} with dofnames {u,p,T}: the inner difference is {v}, leaving {u,p}.
      comps = FlStringUtil.setDiff(comps, FlStringUtil.setDiff(comps, dofnames));
      props.init("solcomp", CommandUtil.delimitedString(comps, ","));
    }
    s = props.getString("outcomp");
    if (s != null) {
      String[] comps = FlParser.parseStringVector(s);
      comps = FlStringUtil.setDiff(comps, FlStringUtil.setDiff(comps, dofnames));
      // The "t"-extended names are added only for the filtered outcomp list, never for solcomp.
      if (isTout) {
        comps = FlStringUtil.merge(comps, FlStringUtil.append("t", comps));
      }
      props.init("outcomp", CommandUtil.delimitedString(comps, ","));
    }
  }

  /**
   * Argument order is current model first, then the stored one.
   */
  private boolean getShapeChange(XFem xfem1, XFem xfem2) throws FlException {
    return CoreUtil.getShapeChg(xfem1, xmcases, xfem2, !generateScript);
  }

  private int[] getGMapFor(XFem xfem1, XFem xfem2) {
    return CoreUtil.getGMap(xfem1, xmcases, xfem2, !generateScript);
  }

  /**
   * Returns true at the first reason to map, checking cheapest first: a geometry map, a shape
   * change, a different solver mesh case, a different DOF version, a different total DOF count, a
   * different tag count, or any tag pair naming different meshes.
   */
  public static boolean needMap(int[] gmap, boolean shapechg, Xmesh xmesh,
      Solution uinit, String[] meshtags, String[] usedmesh, int dofver)
      throws FlException {
    if (gmap != null)
      return true;
    if (shapechg)
      return true;
    int nucase = xmesh.getSolverMCase(new Prop());
    if (uinit.getMCase() != nucase)
      return true;
    if (xmesh.getDofVersion() != dofver)
      return true;
    if (xmesh.getNDofs(nucase) != uinit.getNGdofFull())
      return true;
    if (meshtags.length != usedmesh.length)
      return true;
    WorkSpace ws = FL.getWorkSpace();
    for (int m = 0; m < meshtags.length; m++) {
      // This compares mesh objects by reference, so two distinct workspace meshes count as
      // different even if their contents match.
      if (ws.getMesh(meshtags[m]) != ws.getMesh(usedmesh[m]))
        return true;
    }
    return false;
  }

  /**
   * Order matters here. The shift is evaluated before the generate-script return, so the returned
   * properties include it. OOC file names are added before toProp so the solver sees them, then
   * removed from the property object sent back to the client.
   */
  public CommandOutput evalOnServer() throws FlException {
    if (isScript) throw new FlException("Feature removed.");
    
    WorkSpace ws = FL.getWorkSpace();
    FlProperties propertyObject = solver.getProperties();
    // update shift if dynamic
    updateShift(propertyObject);

    // if this is an xfem generation command, we do not create any solution at this point
    if (generateScript) {
      CommandOutput output = new CommandOutput(1);
      output.set(0, propertyObject);
      return output;
    }
    
    Xmesh xmesh = ws.getXmesh();
    
    // If using Pardiso we need to setup OOC file names
    boolean useOoc = propertyObject.getString("linsolver") != null 
            && propertyObject.getString("linsolver").equals("pardiso_ooc")? true : false;
    setupPardisoFiles(propertyObject, useOoc);

    Prop prop = propertyObject.toProp();

    Solution uinit = assembleSolutions(xmesh, prop, inittype, initsolnum, utype, usolnum);
    FlSolver s = createSolver(xmesh, prop, new Prop(), uinit);
    ws.setSolution(null); // the run's solution (SolutionInfoCmd) replaces it; a failed run leaves none

    // remove the ooc filename from the props
    propertyObject.removeProp("oocfilename");

    // The DOF count is read from the solver mesh case before the run starts, and it becomes output
    // slot 0.
    int ndofs = xmesh.getNDofs(xmesh.getSolverMCase(new Prop()));
    runSolver(s, xmesh, prop);
    //transfer the final solver options
    CommandOutput output = new CommandOutput(9);
    output.set(0, ndofs);
    output.set(1, inittype);
    output.set(2, initsolnum);
    output.set(3, initmap);
    output.set(4, utype);
    output.set(5, usolnum);
    output.set(6, umap);
    output.set(7, propertyObject);
    output.set(8, hassol);
    return output;
  }

  /**
   * Without solve, an anonymous solver whose run only returns the assembled initial value is
   * built, and it fails if none was assembled. With solve, FlSolver.getSolver picks the
   * implementation from the solver type.
   */
  protected FlSolver createSolver(Xmesh xmesh, final Prop prop, Prop iprop, 
                                  final Solution sol) throws FlException  {
    FlSolver s = null;
    if (solve) {
      logSolverProperties();// JUST FOR LOGGING,DEBUGGING
      s = FlSolver.getSolver(solver.getSolverType(), xmesh, prop, iprop);
    } else {
      s = new FlSolver(xmesh, prop, iprop) {
          public void run() throws FlException {
            if (sol == null)
              throw new FlException("No_solution_exists.");
            result = sol;
          }
        };
    }
    return s;
  }

  /**
   * Replaces the global runner held by FL with one wrapping this solver, then starts it.
   */
  protected void runSolver(FlSolver solv, Xmesh xm, Prop prop) throws FlException {
    FL.setRunner(new FlRunner(solv));
    FL.getRunner().start();
  }
      
  /**
   * Recursive. When oocUsed, this property set gets a new temp file path under "oocfilename" with
   * type 6. Nested type-8 sets whose name appears in the map, such as "presmoothpar", use the
   * sibling solver name ("presmooth") to decide their own OOC use. Each entry of a type-18 vector
   * checks its own "linsolver".
   */
  private void setupPardisoFiles(FlProperties props, boolean oocUsed) throws FlException {
    File oocFile;
    HashMap pardisoProps = new HashMap();
    pardisoProps.put("prepar", "prefun");
    pardisoProps.put("presmoothpar", "presmooth");
    pardisoProps.put("postsmoothpar", "postsmooth");
    pardisoProps.put("csolverpar", "csolver");

    // Names are captured before "oocfilename" is added, so the loop below does not visit the new
    // entry.
    String[] propNames = props.getNames();
    if (oocUsed) {
      try {
        oocFile = FlUtil.createTempFile("L");
      } catch (IOException e) {
        throw new FlException("Could_not_create_temporary_file_for_PARDISO", e);
      }
      props.init("oocfilename", oocFile.getAbsolutePath(), 6);
    }
    for(int k=0; k<propNames.length; k++) {
      // Check if any of the property is a Pardiso prop which can be used with OOC
      if (props.getType(propNames[k]) == 8 
              && pardisoProps.containsKey(propNames[k])) {
        String linsolvername = (String) pardisoProps.get(propNames[k]);
        boolean callOoc = props.getString(linsolvername) != null 
                && props.getString(linsolvername).equals("pardiso_ooc")? true : false;
        setupPardisoFiles(props.getProp(propNames[k]), callOoc);
      }
      if (props.getType(propNames[k]) == 18) {
        FlProperties[] solverPropsArray = props.getPropVec(propNames[k]);
        for (int sn=0; sn<solverPropsArray.length; sn++) {
          boolean callOoc = solverPropsArray[sn].getString("linsolver") != null 
                  && solverPropsArray[sn].getString("linsolver").equals("pardiso_ooc")? true : false;
          setupPardisoFiles(solverPropsArray[sn], callOoc);
        }
      }
    }
  }
  
  /**
   * This only runs when lambdaexpr and shift are set and an extended mesh exists. lambdageomnum
   * must then hold an integer, because parseInt throws otherwise. It is 0-based, and 1 is added to
   * get geomnum.
   */
  private void updateShift(FlProperties props) throws FlException {
    // Passes the freqexpr and shift strings together as the "const" value for the evaluation.
    String freqStr  = props.getExtraProp("freqexpr");
    String lambdaStr = props.getExtraProp("lambdaexpr");
    String geomnumStr = props.getExtraProp("lambdageomnum");
    String shiftStr  = props.getString("shift");
    // Evaluate the eigenvalue expression on the current extended mesh
    if (lambdaStr != null && shiftStr != null &&
        FL.getWorkSpace().getXmesh() != null) {
      Xmesh xmesh = FL.getWorkSpace().getXmesh();
      Prop prop2 = new Prop();
      prop2.initXmesh("xmesh", xmesh);
      prop2.initInt("geomnum", Integer.parseInt(geomnumStr)+1);
      prop2.init("const",new String[] {freqStr,shiftStr});
      double[][][] dat2 = PostPlot.geomEval(new String[]{lambdaStr}, prop2);
      // The first evaluated value is the real part. A second row, when present, gives the
      // imaginary part; otherwise it is 0. The pair is written back into "shift" as one complex
      // string.
      double rval = dat2[0][0][0];
      double ival = 0;
      if(dat2[0].length>1) {
        ival = dat2[0][1][0];
      }
      props.init("shift", FlNumberUtil.complexString(rval, ival, "*i", false));
    }
  }

  /**
   * Fills the init and u properties (in solprop when the optimization is used) and
   * returns the assembled init solution.
   * 
   * @param xmesh
   * @param prop
   * @param inittype
   * @param initsolnum
   * @param utype
   * @param usolnum
   * @return Solution the assembled init solution, or null if none was assembled.
   * @throws FlException
   */
  private Solution assembleSolutions(Xmesh xmesh, Prop prop, int inittype, int initsolnum,
      int utype, int usolnum) throws FlException {
    WorkSpace ws = FL.getWorkSpace();
    Solution uinit = ws.getSolution(inittag);
    FlProperties propertyObject = solver.getProperties();
    Solution init = null;
    hassol = (uinit == null) ? false : true;
    // With no stored solution while solving, the field falls back to a zero start and nothing is
    // assembled, so null is returned.
    if (uinit == null && solve) {
      this.inittype = 0;//redirect to zero solution
    } else if (inittype != 0 || !solve) {
      Prop iprop;
      // Types 2 and 4 pass the solution itself as "init". Without solving and without a solution,
      // a literal "0" is used and the solution number is reset to automatic.
      if (inittype == 2 || inittype == 4) {
        iprop = propertyObject.toProp(new String[] { "blocksize", "matherr" });
        if (solve || uinit != null) {
          iprop.initSolution("init", uinit);
        } else {
          iprop.init("init", "0");
          initsolnum = 0;
        }
      } else {
        // Types 0, 1 and 3 pass the solution as "u" so an expression can be evaluated with it, or
        // "0" when there is none or the type is 0.
        iprop = propertyObject.toProp(new String[] { "blocksize", "complexfun",
            "matherr" });
        if (uinit != null && inittype != 0) {
          iprop.initSolution("u", uinit);
        } else {
          iprop.init("u", "0");
          usolnum = 0;
        }
      }
      if (uinit != null && inittype != 0) {
        initmap = needMap(initgmap, initshapechg, xmesh, uinit, meshTags,
            initMeshTags, initdofversion);
        if (initmap) {
          iprop.initXmesh("xmesh", ws.getXmesh(inittag));
          if (initgmap != null)
            iprop.initVectorInt("gmap", initgmap);
        }
        // checkSolnum may reset the request to 0 when the stored solution cannot satisfy it.
        initsolnum = checkSolnum(uinit, initsolnum);//in case of interpolated and old
        // solution
      }
      this.initsolnum = initsolnum;
      if (initsolnum == -1) {
        // "All" becomes the 0-based indices of every stored solution.
        iprop.initVectorInt("solnum", FlArrayUtil.range(0, 1, uinit.sizeTList() - 1));
      } else if (initsolnum == -2) {// interpolated
        iprop.initDouble("t", inittime);
      } else if (initsolnum != 0)
        iprop.initInt("solnum", initsolnum - 1);
      if (frameSrcDomwise != null) {
        iprop.initVectorString("framesrc", frameSrcDomwise[0]);
        iprop.initVectorString("domwise", frameSrcDomwise[1]);
      }

      init = xmesh.assemInit(iprop);
      // With the optimization, the solver expects the initial value inside the "solprop"
      // sub-property, which check ensures is present.
      if (solver.useFemOptim()) {
        prop.check("solprop", false);
        prop.getProp("solprop").initSolution("init", init);
      } else {
        prop.initSolution("init", init);
      }
    }
    uinit = ws.getSolution(utag);
    // utype 0 matches no case below, so no u is passed.
    if ((uinit != null || utype == 1 || utype == 0)) {
      switch (utype) {
      case 1:
        if (solver.useFemOptim()) {
          prop.check("solprop", false);
          prop.getProp("solprop").initDouble("u", 0);
        } else {
          prop.initDouble("u", 0);
        }
        break;
      case 2:
      case 4:
        Prop uprop = propertyObject.toProp(new String[] { "blocksize", "matherr" });
        uprop.initSolution("init", uinit);
        umap = needMap(ugmap, ushapechg, xmesh, uinit, meshTags, uMeshTags, udofversion);
        if (umap) {
          uprop.initXmesh("xmesh", ws.getXmesh(utag));
          if (ugmap != null) {
            uprop.initVectorInt("gmap", ugmap);
          }
        }
        usolnum = checkSolnum(uinit, usolnum);
        this.usolnum = usolnum;
        // Solution-number handling mirrors the init section.
        if (usolnum == -1) {
          uprop.initVectorInt("solnum", FlArrayUtil.range(0, 1, uinit.sizeTList() - 1));
        } else if (usolnum == -2) {
          uprop.initDouble("t", utime);
        } else if (usolnum != 0) {
          uprop.initInt("solnum", usolnum - 1);
        } else {
          // use all stored solutions for matching solution and solver types
          if ((!umap && uinit.getType() == 2 && solver.getSolverType() == 3)
              || (uinit.getType() == 1
                  && solver.getSolverType() == 1 && propertyObject
                  .getString("pname") != null && FlStringUtil.equals(uinit.getPName(),
                  FlParser.parseStringVector(propertyObject.getString("pname"))))) {
            this.usolnum = uinit.sizeTList();
          }
        }
        if (frameSrcDomwise != null) {
          uprop.initVectorString("framesrc", frameSrcDomwise[0]);
          uprop.initVectorString("domwise", frameSrcDomwise[1]);
        }

        uinit = xmesh.assemInit(uprop);
        if (solver.useFemOptim()) {
          prop.check("solprop", false);
          prop.getProp("solprop").initSolution("u", uinit);
        } else {
          prop.initSolution("u", uinit);
        }
      }
    } else {
      // A stored-u request with no solution under utag is reported as a zero u.
      this.utype = 1;
    }
    return init;
  }

  /**
   * Resets to 0 (automatic) in three cases: an index beyond the stored count (5 with 3 stored),
   * interpolation on a solution of a type other than 2, or "all" with exactly one stored solution.
   */
  private int checkSolnum(Solution uinit, int initsolnum) throws FlException {
    int siz = uinit.sizeTList();
    int ntype = uinit.getType();
    if (initsolnum > siz
        || (initsolnum == -2 && ntype != 2)
        || (initsolnum == -1 && siz == 1))
      initsolnum = 0;
    return initsolnum;
  }

  /**
   * Each branch reads the output shape evalOnServer produces for that mode. The normal branch
   * copies all nine slots back into the fields that toMatlab reads.
   */
  public CommandOutput evalOnClient() throws FlException {
    if (isScript) {
      solverScript = getCommandOutput().getString(0);
    } else if (generateScript) {
      CommandOutput output = getCommandOutput();
      solver.setProperties((FlProperties) output.get(0));
    } else { // do something with updated props
      CommandOutput output = getCommandOutput();
      serverNDofs = output.getInt(0);
      inittype = output.getInt(1);
      initsolnum = output.getInt(2);
      initmap = output.getBoolean(3);
      utype = output.getInt(4);
      usolnum = output.getInt(5);
      umap = output.getBoolean(6);
      solver.setProperties((FlProperties) output.get(7));
      hassol = output.getBoolean(8);
    }
    return null;
  }

  public String getLogMessage() {
    return "";
  }

  public static void showLog() {
    showSolveLog = true;
  }

  private void logSolverProperties() throws FlException {
    if (showSolveLog) {
      // toPropertyValues alternates names and values, so the loop steps by two and prints each
      // pair on one line.
      String[] logNames = solver.getProperties().toPropertyValues();
      FlLogger.println("------------- SOLVING USING ---------------");
      for (int i = 0; i < logNames.length; i += 2)
        FlLogger.println(logNames[i] + ", " + logNames[i + 1]);
      FlLogger.println("");
    }
  }

  public String toMatlab() throws FlException {
    return toMatlab(0);
  }

  /*
   * mode: 0 = complete script, 1 = solve command only, 2 = init and solve section,
   * 3 = model setup up to mesh cases only.
   */
  public String toMatlab(final int mode) throws FlException {
    // The modes nest: 3 stops after the mesh cases, 1 returns only the solve call, 2 returns the
    // init/u section and solve call without the preamble, and 0 returns everything.
    String xfemname = getXFemName(this);
    String preXf = "", s = "";
    if (mode == 0 || mode == 3) {
      preXf = replaceFemAssignments(xfemstr);
      preXf += "\n% Multiphysics" + "\n" + xfemname + "=multiphysics(" + xfemname
          + mphparams + ");\n";
      if (mcaseaddparams != null) {
        // Run meshcaseadd to add GMG mesh cases
        preXf += "\n% Generate GMG mesh cases" + "\n" + xfemname
            + "=meshcaseadd(" + xfemname + mcaseaddparams + ");\n";
      }
      if (mode == 3)
        return preXf;
      // The mesh-extend call receives the model name followed by the arguments from
      // meshextendParams, wrapped one property per line.
      preXf += "\n% Extend mesh"
          + "\n"
          + CommandUtil.wrapCmdPerProp(xfemname + ".xmesh=meshextend",
              FlStringUtil.merge(new String[] { xfemname }, xparams), 1);
      preXf += "\n";
    }
    if (isScript) {
      if (mode == 1)
        return ("\n% Solver script\n" + solverScript);
      return (preXf + "\n% Solver script\n" + solverScript);
    }

    String restartFemName = getRestartFemName();
    String solnumfemname = getInitFemName();
    s = "";
    String initsol = "init";
    FlProperties propob = (FlProperties) solver.getProperties().clone();
    propob.removeProp("dimnames");
    String[] initpropv;
    // "Current" types (1 and 2) read the restart model name; the others read the init model name.
    boolean rinittype = (inittype == 2 || inittype == 1), rutype = (utype == 2);
    String[] assemInitArg = new String[] { xfemname };
    // init section
    boolean otherSol = (inittype == 2 || inittype == 4);
    if (inittype == 0 && solve) {
      // NOOP
    } else {
      // When no assembly is needed, the stored ".sol" is passed directly as "init". For example,
      // type 4 while solving, with no mapping and an automatic solution number, emits no asseminit
      // call.
      if (!publicInitSolution(initmap, initsolnum, inittype, hassol, solve, otherSol)) {
        // use the stored solution in initfemname.sol directly
        initsol = (rinittype) ? restartFemName : solnumfemname;
        initsol += ".sol";
        assemInitArg = new String[] { xfemname, "'init'", initsol };
      } else { // run commands because initial value needs assembly
        String cmdname = "asseminit";
        if (inittype == 1 || inittype == 3 || inittype == 0) {// COMPL FUN
          // is not a real
          // solution
          initpropv = propob.toPropertyValues(new String[] { "blocksize",
              "complexfun", "matherr" });
          if (inittype != 0 && (hassol || solve)) {
            s += "\n% Evaluate initial value using "
                + ((rinittype) ? "current" : "stored") + " solution\n";
            // Expression types hand the solution to asseminit as "u", matching the "u" entry
            // assembleSolutions puts in iprop.
            s += ("init = " + cmdname + "(" + xfemname + ",'u'" + ","
                + ((rinittype) ? restartFemName : solnumfemname) + ".sol");
          } else {
            s += "\n% Evaluate initial value\n";
            s += ("init = " + cmdname + "(" + xfemname);
          }
        } else {
          initpropv = propob.toPropertyValues(new String[] { "blocksize", "matherr" });
          if (!solve && !hassol) {
            s += "\n% Get zero solution\n";
            s += ("init = " + cmdname + "(" + xfemname + ",'init','0'");
          } else {
            s += "\n% Mapping "
                + ((rinittype) ? "current" : "stored") + " solution to extended mesh\n";
            s += ("init = " + cmdname + "(" + xfemname + ",'init'" + ","
                + ((rinittype) ? restartFemName : solnumfemname) + ".sol");
          }
        }

        // "All" is written as 1:solsize(...) because the script side uses 1-based indices, whereas
        // the server path uses 0-based ones.
        if (initsolnum == -1) {
          s += (",'solnum',1:solsize(" + ((rinittype) ? restartFemName : solnumfemname)
              + ".sol)");
        } else if (initsolnum == -2) {
          s += (",'t'," + inittime);
        } else if (initsolnum != 0) {
          s += ("," + "'solnum'," + initsolnum);
        }
        if (initmap) {
          s += ("," + "'xmesh'," + ((rinittype) ? restartFemName : solnumfemname)
              + ".xmesh");
          if (initgmap != null)
            s += (",'gmap'," + CommandUtil.array(initgmap));
        }
        for (int m = 0; m < initpropv.length; m++) {
          s += ("," + initpropv[m]);
        }
        if (frameSrcDomwise != null) {
          s += ",'framesrc',";
          // Frame-source rows with one element are written as a quoted string, and longer rows as
          // a cell array.
          if (frameSrcDomwise[0].length > 1)
            s += CommandUtil.cellArrayOfStrings(frameSrcDomwise[0]);
          else
            s += "'" + frameSrcDomwise[0][0] + "'";
          s += ",'domwise',";
          if (frameSrcDomwise[1].length > 1)
            s += CommandUtil.cellArrayOfStrings(frameSrcDomwise[1]);
          else
            s += "'" + frameSrcDomwise[1][0] + "'";
        }
        s += ");\n";
        assemInitArg = new String[] { xfemname, "'init'", "init" };
      }
    }
    // u section
    if (utype != 0 && utype != 1 && (umap || usolnum != 0)) {
      if (umap) {
        s += "\n% Mapping " + ((rutype) ? "current" : "stored")
            + " solution to current extended mesh\n";
      } else {
        s += "\n% Evaluating u using all solution numbers\n";
      }
      s += ("u = asseminit(" + xfemname + ",'init',"
          + ((rutype) ? restartFemName : solnumfemname) + ".sol");
      if (usolnum == -1) {
        s += (",'solnum',1:solsize(" + ((rutype) ? restartFemName : solnumfemname)
            + ".sol)");
      } else if (usolnum == -2) {
        s += (",'t'," + utime);
      } else if (usolnum != 0) {
        s += ("," + "'solnum'," + usolnum);
      }
      if (umap) {
        s += ("," + "'xmesh'," + ((rutype) ? restartFemName : solnumfemname)
            + ".xmesh");
        if (ugmap != null)
          s += (",'gmap'," + CommandUtil.array(ugmap));
      }
      String[] upropv = propob.toPropertyValues(new String[] { "blocksize", "matherr" });
      for (int m = 0; m < upropv.length; m++) {
        s += ("," + upropv[m]);
      }
      if (frameSrcDomwise != null) {
        s += ",'framesrc',";
        if (frameSrcDomwise[0].length > 1)
          s += CommandUtil.cellArrayOfStrings(frameSrcDomwise[0]);
        else
          s += "'" + frameSrcDomwise[0][0] + "'";
        s += ",'domwise',";
        if (frameSrcDomwise[1].length > 1)
          s += CommandUtil.cellArrayOfStrings(frameSrcDomwise[1]);
        else
          s += "'" + frameSrcDomwise[1][0] + "'";
      }
      s += ");\n";
      assemInitArg = FlStringUtil.merge(assemInitArg, new String[] { "'u'", "u" });
    } else if (!(utype == 2 || utype == 4)) {
      if (utype == 1)
      {
        assemInitArg = FlStringUtil.merge(assemInitArg, new String[] { "'u'", "0" });
      }
    } else {
      assemInitArg = FlStringUtil.merge(assemInitArg, new String[] {
          "'u'",
          ((rutype) ? restartFemName : solnumfemname) + ".sol",
      });
    }
    // With the optimization, the init and u arguments move into "solprop" of the cloned property
    // object, leaving only the model name.
    assemInitArg = moveInitArgsToSolprop(assemInitArg, propob, solver);

    if (!solve) {
      // Without solving, the script just assigns the initial value, or the stored ".sol", as the
      // model's solution.
      solveCommand = xfemname + ".sol = " + initsol + ";";
    } else {
      solveCommand = solver.getMatlabOutput(xfemname) + "=" + solver.getMatlabCommand();
      String[] sarg = FlStringUtil.merge(assemInitArg, propob.toPropertyValues());
      // The solve call gets the init/u arguments and then every property, wrapped per property.
      // The four plot parameters are handed to wrapCmdPerProp as a separate list.
      solveCommand = CommandUtil.wrapCmdPerProp(solveCommand, sarg, 1, new String[] {
          "'plotglobalpar'", "'plotinterppar'", "'plotintpar'", "'plotsumpar'" });
    }
    if (mode == 1)
      return solveCommand;
    if (mode == 2)// set solution and GEN RESTART DATA
    {
      String spre = ("\n% Solve problem" + "\n" + solveCommand + "\n" + restartFemName
          + "=" + xfemname + ";\n");

      return (s + spre);
    }
    s += ("\n");
    if (solve)
      s += ("% " + this.getSolveTitle() + "\n"); // solve
    else
      s += ("% Update model\n"); // solve
    s += solveCommand + "\n"; // solve
    s += ("\n% Save current fem structure for restart purposes\n" + restartFemName + "=" + xfemname + ";\n");

    return preXf + s; // solve
  }

  /**
   * Heading comment for the solve call in the full script.
   */
  protected String getSolveTitle() {
    return "Solve problem";
  }

  /**
   * Pairs start at index 1 because index 0 is the model name, and keys match case-insensitively.
   * For example, [xfem,'init',init,'u',u] puts init=init and u=u into solprop and returns [xfem].
   */
  private String[] moveInitArgsToSolprop(String[] assemInitArg, FlProperties propob2,
      Solver solver2) {
    String[] arg;
    if (solver2.useFemOptim()) {
      FlProperties solprop = propob2.getProp("solprop");
      if (solprop == null)
        solprop = new FlProperties();
      for (int m = 1; m < assemInitArg.length; m += 2) {
        if (assemInitArg[m].toLowerCase().equals("'init'")) {
          solprop.init("init", assemInitArg[m + 1], 1);
        }
        if (assemInitArg[m].toLowerCase().equals("'u'")) {
          solprop.init("u", assemInitArg[m + 1], 1);
        }
      }
      propob2.addProp("solprop", solprop);
      arg = new String[] { assemInitArg[0] };
    } else {
      arg = assemInitArg;
    }
    return arg;
  }

  /**
   * True when an asseminit call is needed. That is when mapping is required, a solution number is
   * set, the command does not solve and lacks a direct stored solution, or the type is an
   * expression type (1 or 3).
   */
  private boolean publicInitSolution(boolean initmap2, int initsolnum2, int inittype2,
      boolean hassol2, boolean solve2, boolean otherSol) {
    return ((initmap2 || initsolnum2 != 0 || (!(solve2 || (hassol2 && otherSol)))) || (inittype2 == 1 || inittype2 == 3));
  }

  /**
   * Builds name/value arguments for meshextend. Settings equal to their defaults are left out
   * unless the model.incldefaults preference is on.
   */
  public static String[] meshextendParams(XFem xfem, int[] xmcases) {
    FlStringList sl = new FlStringList();
    boolean inclDef = Gui.getPreferences().getBoolean("model.incldefaults");
    int[] activegeoms = xfem.getActiveGeoms(true, xmcases);
    String[] eqvars = new String[activegeoms.length];
    String[] cplbndeq = new String[activegeoms.length];
    String[] cplbndsh = new String[activegeoms.length];
    FlIntList linShapeGeoms = new FlIntList();
    FlDoubleList linShapeTol = new FlDoubleList();

    Fem[] fem = xfem.getFem();
    for (int i = 0; i < activegeoms.length; i++) {
      eqvars[i] = fem[activegeoms[i]].getEqVars() ? "on" : "off";
      cplbndeq[i] = fem[activegeoms[i]].getCplBndEq() ? "on" : "off";
      cplbndsh[i] = fem[activegeoms[i]].getCplBndSh() ? "on" : "off";
      if (fem[activegeoms[i]].getLinShape()) {
        linShapeGeoms.add(activegeoms[i] + 1);
        linShapeTol.add(fem[activegeoms[i]].getLinShapeTol());
      }
    }
    // Geometries are listed 1-based only when some are inactive or defaults are included. For
    // example, active {0,2} of three gives [1,3].
    if (inclDef || activegeoms.length < xfem.getFem().length) {
      for (int i = 0; i < activegeoms.length; i++)
        activegeoms[i]++;
      sl.add("'geoms'");
      sl.add(CommandUtil.array(activegeoms));
    }
    int[] m = xfem.getMeshCases();
    // Example: model cases {0,1} with xmcases {0} leave {1} after the difference, so "mcase" is
    // emitted.
    if (FlArrayUtil.setdiff(m, xmcases).length > 0 || !FlArrayUtil.contains(m, 0)) {
      sl.add("'mcase'");
      sl.add(CommandUtil.array(xmcases));
    }
    sl = appendParam(sl, "eqvars", eqvars, inclDef, "on");
    sl = appendParam(sl, "cplbndeq", cplbndeq, inclDef, "on");
    sl = appendParam(sl, "cplbndsh", cplbndsh, inclDef, "off");
    // Emitted unless every active geometry uses a linear shape. The list may then be empty.
    if (inclDef || activegeoms.length != linShapeGeoms.size()) {
      sl.add("'linshape'");
      sl.add(CommandUtil.array(linShapeGeoms.toArray()));
    }
    if (linShapeGeoms.size() > 0) {
      double[] tol = FlArrayUtil.unique(linShapeTol.toArray());
      // Written as a scalar when all tolerances agree, and as the full per-geometry list when they
      // differ. It is left out for a single value of 0.1 unless defaults are included.
      if (inclDef || tol.length > 1 || tol[0] != .1) {
        sl.add("'linshapetol'");
        if (tol.length == 1)
          sl.add(Double.toString(tol[0]));
        else
          sl.add(CommandUtil.array(linShapeTol.toArray()));
      }
    }
    return sl.toArray();
  }

  /**
   * Values are compared by reference. The callers here only pass the literals "on" and "off",
   * which Java interns, so equal text compares equal. Mixed values give a cell array, and a
   * uniform value is emitted only if it differs from the default or defaults are included.
   */
  private static FlStringList appendParam(FlStringList sl, String name, String[] vals,
      boolean inclDef, String deflt) {
    boolean same = true;
    for (int k = 1; k < vals.length; k++)
      if (vals[0] != vals[k]) {
        same = false;
        break;
      }
    if (!same) {
      sl.add("'" + name + "'");
      sl.add(CommandUtil.cellArrayOfStrings(vals));
    } else {
      if (inclDef || !vals[0].equals(deflt)) {
        sl.add("'" + name + "'");
        sl.add("'" + vals[0] + "'");
      }
    }
    return sl;
  }

  public boolean isFemLevel() {
    return true;
  }
}
