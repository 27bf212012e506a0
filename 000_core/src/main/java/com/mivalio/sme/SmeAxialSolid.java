package com.mivalio.sme;

public class SmeAxialSolid {
}
