package com.mivalio.chem;

public class LinearSolverProp {
}
