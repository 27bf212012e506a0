package com.mivalio.sme;

public class SmePlaneStrain {
}
