package com.mivalio.gui;

/**
 * A mode of a model in the main window (draw, point, edge, boundary, subdomain, mesh, post). A
 * mode is valid while what it shows is up to date; invalidating records the reason.
 */
public class Mode {
    private final String name;
    protected final ModeManager modes;
    private boolean valid;
    private boolean shown;
    private int reasons;

    public Mode(ModeManager modes, String name) {
        this.modes = modes;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
        if (valid)
            reasons = 0;
    }

    /** Invalidates the mode for a reason (a bit: 1 geometry, 2 mesh, 4 solution). */
    public void invalidate(int reason) {
        valid = false;
        reasons |= reason;
    }

    /** The mode is left: it is no longer shown. */
    public void leave() {
        shown = false;
    }

    void enter() {
        shown = true;
    }

    public String toString() {
        return name + (shown ? " (shown)" : "") + (valid ? "" : " (invalid: " + reasons + ")");
    }
}
