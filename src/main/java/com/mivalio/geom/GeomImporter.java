/*
 * Base for geometry readers. The two-argument load always delegates to the subclass's
 * three-argument load with defaults enabled, and getDefaults fills a Prop through a native call on
 * its pointer. progressScale is the share of overall progress this reader reports; GeomImportExe,
 * for example, gives its second-stage importer only the remainder of its own share.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlIORunner;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public abstract class GeomImporter extends FlIORunner {
    /**
     * Share of overall progress this reader may report; 1.0 means the whole range.
     */
    protected double progressScale = 1.0D;

    public GeomImporter() throws FlException {
    }

    public GeomImporter(String fileName) throws FlException {
        super(fileName);
    }

    /**
     * Final, so this entry point always requests defaults.
     */
    public final FlNativeSerializable[] load(Prop props, FlIORunnable runnable) throws FlException, FlNativeException {
        return this.load(props, runnable, true);
    }

    public abstract FlNativeSerializable[] load(Prop props, FlIORunnable runnable, boolean useDefaults) throws FlException, FlNativeException;

    public abstract void save(Prop props, FlNativeSerializable[] objects, String[] names, FlIORunnable runnable) throws FlException, FlNativeException;

    public static void getDefaults(Prop props) throws FlNativeException {
        getDefaults(props.getCPointer());
    }

    private static native void getDefaults(CPointer pointer) throws FlNativeException;

    public void setProgressScale(double progressScale) {
        this.progressScale = progressScale;
    }
}
