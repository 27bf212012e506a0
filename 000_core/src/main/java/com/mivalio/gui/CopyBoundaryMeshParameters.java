package com.mivalio.gui;

public class CopyBoundaryMeshParameters {
}
