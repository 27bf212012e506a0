package com.mivalio.geom;

public class Rect {
}
