package com.mivalio.gui;

public class FlGraphics2D {
}
