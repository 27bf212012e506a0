package com.mivalio.gui;

public class MeshMode {
}
