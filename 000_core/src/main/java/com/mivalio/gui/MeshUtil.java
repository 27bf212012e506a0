package com.mivalio.gui;

public class MeshUtil {
}
