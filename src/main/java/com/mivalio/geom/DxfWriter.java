/*
 * Writes geometry objects to a DXF file through a native call, and cannot read them, so load
 * always throws. The constructor makes no native call and cleanup releases nothing. save turns
 * each object into its native pointer and passes that array with the target file name.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

/**
 * DXF writer.
 * 
 */
public class DxfWriter extends GeomImporter {

    public DxfWriter(String file) throws FlException {
        super(file);
    }

    public FlNativeSerializable[] load(Prop opts, FlIORunnable runnable, boolean needX)
            throws FlException, FlNativeException {
        throw new FlException("Unrecognized_file_type");
    }

    public final void save(Prop opts, FlNativeSerializable[] dcObjs, String[] getModNames,
            FlIORunnable runnable) throws FlNativeException, FlException {
        writeDxf(getCPointers(dcObjs), fileName);
    }

    protected final void cleanup(CPointer pointer) throws FlNativeException {
    }

    private native void writeDxf(CPointer[] geom, String fileName);

}
