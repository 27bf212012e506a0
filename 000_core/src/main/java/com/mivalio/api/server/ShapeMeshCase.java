package com.mivalio.api.server;

public class ShapeMeshCase {
}
