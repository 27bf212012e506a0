package com.mivalio.gui.event;

import com.mivalio.api.server.ApplMode;

/**
 * Listener for application-mode changes; subclasses override the changes they handle, the others
 * do nothing.
 */
public class ApplEventAdapter {

    /**
     * Called after the equation of entity dimension equid of am was changed.
     */
    public void applEquChanged(ApplEvent ev, ApplMode am, int equid) {
    }
}
