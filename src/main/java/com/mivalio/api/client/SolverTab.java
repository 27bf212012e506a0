package com.mivalio.api.client;

/** A tab of the solver settings of one solver type (see Solver.tabs). */
public abstract class SolverTab {
}
