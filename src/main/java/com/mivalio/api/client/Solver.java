package com.mivalio.api.client;

/**
 * A solver type of the Solve menu: its name, type ("stationary", "time", "eig", "param" ...),
 * the script function that runs it, its settings tabs, the solver properties and the manager
 * properties (initial value and values of variables not solved for: "inittype", "utype",
 * "initsolnum", "usolnum", "inittime", "utime"; client-side "toutcomp"; "femoptim" = "on" when
 * the solver runs through the optimization settings of the model).
 */
public abstract class Solver implements Cloneable, java.io.Serializable {

  /** The GUI's solve settings that this solver belongs to (not sent to the server). */
  protected final transient Object solveModel;
  private FlProperties properties = new FlProperties();
  private FlProperties managerProperties = new FlProperties();

  /**
   * A solver of the given solve model (the GUI's solve settings). The manager starts from the
   * initial value expressions, with the variables not solved for taken from there, and the
   * automatic solution numbers.
   */
  public Solver(Object solveModel) {
    this.solveModel = solveModel;
    String[][] defaults = {{"inittype", "init_expr_radio"}, {"utype", "u_init_radio"},
      {"initsolnum", "Automatic"}, {"usolnum", "Automatic"}, {"inittime", "0"}, {"utime", "0"},
      {"toutcomp", "off"}, {"femoptim", "off"}};
    for (String[] d : defaults) {
      managerProperties.addProp(d[0], d[1]);
    }
  }

  public abstract String getName();

  public abstract String getAbbrev();

  /** The solver type: "stationary", "lin", "nonlin", "param", "freq", "eig", "time", ... */
  public abstract String getType();

  /** The script function that solves, e.g. "femstatic". */
  public abstract String getMatlabCommand();

  protected abstract SolverTab[] tabs();

  /** Where the script stores the solution of the model named name. */
  public String getMatlabOutput(String name) {
    return name + ".sol";
  }

  /**
   * The solver kind of FlSolver.getSolver: 0 stationary, 1 parametric, 2 eigenvalue, 3 time
   * dependent, 4 stationary segregated, 5 time dependent segregated.
   */
  public int getSolverType() {
    String t = getType();
    switch (t) {
      case "param":
      case "freq":
        return 1;
      case "eig":
        return 2;
      case "time":
        return 3;
      case "stationaryseg":
        return 4;
      case "timeseg":
        return 5;
      default:
        return 0;
    }
  }

  public FlProperties getProperties() {
    return properties;
  }

  public void setProperties(FlProperties properties) {
    this.properties = properties;
  }

  public FlProperties getManagerProperties() {
    return managerProperties;
  }

  /** Whether the model's optimization settings go into the solver properties. */
  public boolean useFemOptim() {
    return "on".equals(managerProperties.getString("femoptim"));
  }

  @Override
  public Object clone() {
    try {
      Solver s = (Solver) super.clone();
      s.properties = (FlProperties) properties.clone();
      s.managerProperties = (FlProperties) managerProperties.clone();
      return s;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
