package com.mivalio.geom;

public class Ellip {
}
