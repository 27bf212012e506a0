package com.mivalio.jni;

/**
 * Base of the classes whose data lives on the native side. Each object holds the handle that its
 * native methods receive; the native create calls fill it. The class is not serializable itself,
 * so an object read from a stream starts with a fresh, empty handle.
 */
public abstract class FlNativeObject {
    protected CPointer cPointer = new CPointer();

    public CPointer getCPointer() {
        return cPointer;
    }

    /**
     * The handles of the given objects, in their order; a null object gives a null handle.
     */
    public static CPointer[] getCPointers(FlNativeObject[] objects) {
        if (objects == null)
            return null;
        CPointer[] pointers = new CPointer[objects.length];
        for (int i = 0; i < objects.length; i++)
            pointers[i] = objects[i] != null ? objects[i].getCPointer() : CPointer.getNullCPointer();
        return pointers;
    }

    /**
     * Releases the native object behind the pointer. Subclasses whose native side has its own
     * release call override this and call it; the handle no longer stands for anything after it.
     */
    protected void cleanup(CPointer pointer) throws FlNativeException {
        if (pointer != null)
            pointer.setPeer(null);
    }
}
