package com.mivalio.util;

import com.mivalio.jni.FlNativeException;

/**
 * A live connection to a running CAD program (Inventor, SolidWorks …) through the program's
 * bridge library: each operation calls a function of the bridge by name.
 */
public class FlCadConnection {
    private final String bridge;

    /** Connects to the running program by calling the bridge's connect function. */
    public FlCadConnection(String program, String bridge, String connectFunction) throws FlException {
        this.bridge = bridge;
        call(bridge, connectFunction, new String[0]);
    }

    /** Opens a model file in the CAD program. */
    public void open(String function, String path, int type) throws FlNativeException {
        call(bridge, function, new String[] {path, Integer.toString(type)});
    }

    /** Has the CAD program write its current model to a file. */
    public void export(String function, String path) throws FlNativeException {
        call(bridge, function, new String[] {path});
    }

    /** Sets the CAD model's parameters, given as "name"="value" equations. */
    public void setEquations(String function, String[] equations) throws FlNativeException {
        call(bridge, function, equations);
    }

    /** Ends the connection. */
    public void close(String function) throws FlNativeException {
        call(bridge, function, new String[0]);
    }


    private static native void call(String bridge, String function, String[] args) throws FlNativeException;
}
