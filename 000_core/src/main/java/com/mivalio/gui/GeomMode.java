package com.mivalio.gui;

public class GeomMode {
}
