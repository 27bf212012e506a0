package com.mivalio.geom.ecad;

public class NetexBoundary {
}
