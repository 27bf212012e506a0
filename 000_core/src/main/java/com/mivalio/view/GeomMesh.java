package com.mivalio.view;

public class GeomMesh {
}
