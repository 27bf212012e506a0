package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlRunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

/**
 * Reader for DXF-files.
 * 
 */
public class DxfReader extends GeomImporter {

    public DxfReader(String file) throws FlException {
        super(FlUtil.findFile(file));
        // The native reader is created on fileName, which the superclass sets from the path
        // FlUtil.findFile resolved; cleanup releases it.
        createDxfReader(getCPointer(), fileName);
    }

    /**
     * Get the layers from the file.
     */
    public final String[] getLayers() throws FlNativeException, FlException {
        Prop prop = new Prop();
        // The native side returns the layer names through a temporary Prop under the key "layers".
        getLayers(cPointer, prop.getCPointer());
        return prop.getVectorString("layers");
    }

    /**
     * Load the file.
     * 
     * @param opts A property collection containing the necessary options.
     * @param runnable A runnable used for handling progress and for aborting the import.
     * @param needX Indicates if X-field is needed.
     * @return An array of DC Geometry objects.
     */
    public final FlNativeSerializable[] load(Prop opts, FlIORunnable runnable,
            boolean needX) throws FlNativeException, FlException {
        // Conversion must run first: getNofGeoms and getGeoms read what it produced.
        convertToGeoms(cPointer, opts.getCPointer(), runnable, FlRunnable
                .getRunInfoCPtr(runnable));
        //extract the geometry
        int nofGeoms = getNofGeoms(cPointer);
        // One Java Geom2 per converted geometry is allocated first so getGeoms can fill their
        // native pointers; the array length must equal the count.
        Geom[] geom = new Geom[nofGeoms];
        for (int i = 0; i < nofGeoms; i++) {
            geom[i] = new Geom2();
        }
        getGeoms(cPointer, getCPointers(geom));
        return geom;

    }

    public final void save(Prop opts, FlNativeSerializable[] dcObjs, String[] getModNames,
            FlIORunnable runnable) throws FlNativeException, FlException {
        // This reader cannot write; save always throws.
        throw new FlException("Unrecognized_file_type");
    }

    protected final void cleanup(CPointer pointer) throws FlNativeException {
        cleanupDxfReader(pointer);
    }

    private native void createDxfReader(CPointer pointer, String fileName) throws FlNativeException;

    private native void cleanupDxfReader(CPointer pointer) throws FlNativeException;

    private native void convertToGeoms(CPointer pointer, CPointer aProp, FlRunnable runnable,
            CPointer info) throws FlNativeException;

    private native void getLayers(CPointer pointer, CPointer p) throws FlNativeException;

    private native int getNofGeoms(CPointer pointer) throws FlNativeException;

    private native void getGeoms(CPointer pointer, CPointer[] geom) throws FlNativeException;

}
