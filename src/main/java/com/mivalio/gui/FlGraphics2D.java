package com.mivalio.gui;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The drawing calls that the geometry helpers make, on a Swing Graphics2D.
 */
public class FlGraphics2D {
    private final Graphics2D g;

    private FlGraphics2D(Graphics2D g) {
        this.g = g;
    }

    public static FlGraphics2D create(Graphics2D g) {
        return new FlGraphics2D(g);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public Color getColor() {
        return g.getColor();
    }

    public void setColor(Color color) {
        g.setColor(color);
    }
}
