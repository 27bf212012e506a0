package com.mivalio.solver;

public class FemTime {
}
