package com.mivalio.gui;

/**
 * Receives the progress of a long-running job, such as a mesh scaling started from a script.
 */
public interface ProgressListener {
}
