package com.mivalio.solver;

public class FlSolver {
}
