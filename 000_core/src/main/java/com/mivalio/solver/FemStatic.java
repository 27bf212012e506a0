package com.mivalio.solver;

public class FemStatic {
}
