package com.mivalio.gui;

public class MapMeshParameters {
}
