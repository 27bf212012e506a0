package com.mivalio.view;

public class PlotMesh {
}
