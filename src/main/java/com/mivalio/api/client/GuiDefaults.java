package com.mivalio.api.client;

import java.io.Serializable;

/**
 * What a model navigator entry sets up in the GUI when it creates its model: the solver type
 * ("stationary", "time", "eig", "param" ...), the solver property defaults and the default plot
 * types.
 */
public class GuiDefaults implements Serializable {

  private static final long serialVersionUID = 1L;

  private String solver = "stationary";
  private FlProperties solverDefaults = new FlProperties();
  private String[] plotTypes = new String[0];

  public String getSolver() {
    return solver;
  }

  public void setSolver(String solver) {
    this.solver = solver;
  }

  public FlProperties getSolverDefaults() {
    return solverDefaults;
  }

  public void setSolverDefaults(FlProperties solverDefaults) {
    this.solverDefaults = solverDefaults;
  }

  /**
   * Sets the linear system solver, its preconditioner and whether the system is taken as
   * symmetric ("on", "off", "auto"); a null argument leaves that default alone.
   */
  public void setLinSolDefaults(String linsolver, String prefun, String symmetric) {
    if (linsolver != null) {
      solverDefaults.init("linsolver", linsolver);
    }
    if (prefun != null) {
      solverDefaults.init("prefun", prefun);
    }
    if (symmetric != null) {
      solverDefaults.init("symmetric", symmetric);
    }
  }

  /** The plot types shown first after solving, e.g. {"Boundary"}. */
  public void setPlotTypes(String[] plotTypes) {
    this.plotTypes = plotTypes.clone();
  }

  public String[] getPlotTypes() {
    return plotTypes.clone();
  }
}
