package com.mivalio.jni;

import com.mivalio.util.FlException;

/**
 * An error reported by the native library. It also keeps the last error raised by MATLAB code
 * that the native side called back, until a command reports it.
 */
public class FlNativeException extends FlException {
    private static FlException matlabException;

    public FlNativeException(String key) {
        super(key);
    }

    public static synchronized FlException getMatlabException() {
        return matlabException;
    }

    public static synchronized void setMatlabException(FlException e) {
        matlabException = e;
    }
}
