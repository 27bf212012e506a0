package com.mivalio.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the program's objects (model files, commands, transfers). A class whose stored form differs
 * from this version's (another serialVersionUID) makes it throw {@link FlIOException}: the data
 * comes from another, later, version.
 */
public class FlObjectInputStream extends ObjectInputStream {
    public FlObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        Class<?> cls = super.resolveClass(desc);
        ObjectStreamClass local = ObjectStreamClass.lookup(cls);
        if (local != null && local.getSerialVersionUID() != desc.getSerialVersionUID())
            throw new FlIOException("Class " + desc.getName() + " is of another version.");
        return cls;
    }
}
