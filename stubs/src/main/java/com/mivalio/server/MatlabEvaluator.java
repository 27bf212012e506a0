package com.mivalio.server;

import com.mivalio.util.FlException;

/**
 * Stand-in for MATLAB, the host that the program can run inside (see ClientProxy.getMatlab()):
 * there is no MATLAB here, so every function call fails with the reason.
 */
public class MatlabEvaluator {
    /**
     * Calls the MATLAB function <code>fn</code> with the arguments; its result would be one
     * object, or an Object[] for more than one output.
     */
    public static Object eval(String fn, Object[] args, int nargout) throws FlException {
        FlException e = new FlException("MATLAB_is_not_available");
        e.addParameterPair("Function", fn);
        throw e;
    }
}
