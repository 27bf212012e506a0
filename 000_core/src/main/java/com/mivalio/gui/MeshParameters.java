package com.mivalio.gui;

public class MeshParameters {
}
