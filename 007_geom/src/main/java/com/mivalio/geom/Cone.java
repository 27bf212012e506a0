package com.mivalio.geom;

public class Cone {
}
