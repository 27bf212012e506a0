package com.mivalio.server;

import com.mivalio.jni.FlNativeObject;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

/** A reader and writer of one file format, for an {@link FlIORunnable}. */
public abstract class FlIORunner extends FlNativeObject {
    protected String fileName;

    public FlIORunner() {
    }

    public FlIORunner(String fileName) {
        this.fileName = fileName;
    }

    /** Reads the objects of the file; null when it holds none. */
    public abstract FlNativeSerializable[] load(Prop props, FlIORunnable runnable) throws FlException;

    /** Writes the objects under the names to the file. */
    public abstract void save(Prop props, FlNativeSerializable[] objects, String[] names,
                              FlIORunnable runnable) throws FlException;
}
