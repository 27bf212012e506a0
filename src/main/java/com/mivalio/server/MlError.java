package com.mivalio.server;

/** An error that MATLAB code reported, with MATLAB's message. */
public class MlError extends Error {
    private static final long serialVersionUID = 1L;

    public MlError(String message) {
        super(message);
    }
}
