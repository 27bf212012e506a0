package com.mivalio.api;

public class ParamGeom {
}
