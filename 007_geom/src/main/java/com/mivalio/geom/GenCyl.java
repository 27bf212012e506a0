package com.mivalio.geom;

public class GenCyl {
}
