package com.mivalio.api;

public class Electrostatics_BndDescr {
}
