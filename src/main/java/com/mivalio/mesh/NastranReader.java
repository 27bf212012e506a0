/*
 * Imports meshes from a Nastran file through native code. load creates the native reader on the
 * importer's pointer from the file located by FlUtil.findFile, converts its contents into meshes
 * using the given properties and the runnable's run info, and returns them through loadMeshes.
 * cleanup frees the native reader, and save is not supported. getDefaults fills a property set
 * with the native reader's default values.
 */
package com.mivalio.mesh;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlRunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

public class NastranReader extends MeshImporter {
    public NastranReader(String reader) throws FlException {
        super(reader);
    }

    protected final void cleanup(CPointer creator) throws FlNativeException {
        // Uses the Nastran native cleanup that matches createNastranReader.
        cleanupNastranReader(creator);
    }

    public final FlNativeSerializable[] load(Prop props,
                                             FlIORunnable runnable) throws
                                                                      FlNativeException,
                                                                      FlException {
        // The native reader is created through the base class pointer. cleanup later
        // releases it through that same pointer, so both calls must use the matching native pair.
        createNastranReader(getCPointer(), FlUtil.findFile(fileName));
        // Conversion passes the importer's pointer, the native properties pointer and the
        // runnable's run-info pointer, so progress is reported through that runnable.
        convertToMeshes(cPointer, props.getCPointer(), runnable,
                        FlRunnable.getRunInfoCPtr(runnable));
        // The meshes produced by the native conversion are returned as serializable objects.
        return loadMeshes();
    }

    public void save(Prop props, FlNativeSerializable[] meshes, String[] refs,
                     FlIORunnable runnable) throws FlException, FlNativeException {
        // Saving is rejected for every input because this importer only reads.
        throw new FlException("Unrecognized_file_type.");
    }

    public static void getDefaults(Prop prop) throws FlNativeException {
        // Passes the property set's native pointer to the native static method, which fills in the
        // reader's defaults.
        getDefaults(prop.getCPointer());
    }

    private native void createNastranReader(CPointer creator,
                                            String filename) throws
            FlNativeException;

    private native void cleanupNastranReader(CPointer creator) throws
            FlNativeException;

    private native static void getDefaults(CPointer props) throws
            FlNativeException;
}
