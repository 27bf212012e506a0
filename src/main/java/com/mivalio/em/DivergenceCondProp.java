/*
 * Declares the "divcond" property (on, off, auto). needElementReset reports true once after
 * setResetPending(true) and then clears the flag, so later queries return false.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplProp;

public class DivergenceCondProp extends ApplProp {
    private boolean resetPending = false;

    public DivergenceCondProp() {
        super("divcond", "Divergence_condition", new String[]{"on", "off", "auto"}, new String[]{"On", "Off", "Automatic"}, "off");
    }

    public boolean needElementReset() {
        if (this.resetPending) {
            this.resetPending = false;
            return true;
        } else {
            return false;
        }
    }

    public void setResetPending(boolean b) {
        this.resetPending = b;
    }
}
