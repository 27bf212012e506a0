package com.mivalio.jni;

import com.mivalio.server.FlRunnable;
import com.mivalio.util.FlException;

/**
 * The program's own binary file of native objects (geometries, meshes) with their names. The
 * native library reads and writes it; this class makes the Java objects for what it reads, by
 * class name through the serialization factories.
 */
public class FlLoad extends FlNativeObject {
    private final String fileName;
    private final String type;
    private FlNativeSerializable[] objs;
    private String[] names;

    /**
     * For reading. <code>type</code> is the class name of the objects to read ("Mesh"), or "" for
     * all.
     */
    public FlLoad(String fileName, String type) {
        this.fileName = fileName;
        this.type = type;
    }

    /** For writing the objects under the names. */
    public FlLoad(String fileName, FlNativeSerializable[] objs, String[] names, String type) {
        this(fileName, type);
        this.objs = objs;
        this.names = names;
    }

    public void load(FlRunnable runnable) throws FlException {
        String[] classNames = readFile(getCPointer(), fileName, type, runnable,
                FlRunnable.getRunInfoCPtr(runnable));
        FlNativeSerializable[] read = new FlNativeSerializable[classNames.length];
        for (int i = 0; i < read.length; i++)
            read[i] = SerializableProxyFactory.newObject(classNames[i]);
        getObjects(getCPointer(), getCPointers(read));
        objs = read;
        cleanup(getCPointer());
    }

    /** The objects read by {@link #load}, in file order. */
    public FlNativeSerializable[] getObjs() {
        return objs;
    }

    public void save(FlRunnable runnable) throws FlException {
        if (objs == null || names == null || objs.length == 0)
            throw new FlException("Nothing_to_save.");
        if (objs.length != names.length)
            throw new FlException("Internal_error");
        writeFile(getCPointer(), fileName, getCPointers(objs), names, type, runnable,
                FlRunnable.getRunInfoCPtr(runnable));
    }

    public void save() throws FlException {
        save(null);
    }

    /** Reads the file into this reader's native object; returns the class name of each object. */
    private native String[] readFile(CPointer reader, String fileName, String type,
                                     FlRunnable runnable, CPointer runInfo) throws FlNativeException;

    /** Fills the given empty objects, in file order, with the objects read. */
    private native void getObjects(CPointer reader, CPointer[] objects) throws FlNativeException;

    private native void writeFile(CPointer writer, String fileName, CPointer[] objects,
                                  String[] names, String type, FlRunnable runnable,
                                  CPointer runInfo) throws FlNativeException;
}
