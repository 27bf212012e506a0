package com.mivalio.geom;

public class Ellipsoid {
}
