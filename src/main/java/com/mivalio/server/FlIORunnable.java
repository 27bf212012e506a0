package com.mivalio.server;

import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.util.FlException;
import com.mivalio.util.FlFileFilter;
import com.mivalio.util.Prop;

import java.io.File;

/**
 * A run that reads objects from a file, or writes them to it (exporting), through the reader or
 * writer that the file's type gives.
 */
public abstract class FlIORunnable extends FlRunnable {
    /** The file types that the program's readers and writers handle. */
    private static final int[] IO_TYPES = {13, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28,
            29, 37, 45, 46, 47, 49};

    protected String fileName;
    /** The objects read, or the objects to write. */
    protected FlNativeSerializable[] serializables;
    /** The names of the objects to write. */
    protected String[] names;
    protected Prop props;
    protected boolean exporting;

    /** Reads the file. */
    public FlIORunnable(String fileName, Prop props) {
        this.fileName = fileName;
        this.props = props;
    }

    /** Writes the objects under the names to the file. */
    public FlIORunnable(String fileName, FlNativeSerializable[] serializables, String[] names,
                        Prop props) {
        this(fileName, props);
        this.serializables = serializables;
        this.names = names;
        this.exporting = true;
    }

    /** The filter of the file's type, among all types the readers and writers handle. */
    protected FlFileFilter getFileFilter(String fileName) throws FlException {
        FlFileFilter[] filters = new FlFileFilter[IO_TYPES.length];
        for (int i = 0; i < filters.length; i++)
            filters[i] = new FlFileFilter(IO_TYPES[i]);
        return getFileFilter(fileName, filters);
    }

    /** The first of the filters that accepts the file; throws when none does. */
    protected FlFileFilter getFileFilter(String fileName, FlFileFilter[] filters) throws FlException {
        FlFileFilter filter = fileName != null ? FlFileFilter.getFilter(new File(fileName), filters) : null;
        if (filter == null)
            throw new FlException("Unrecognized_file_type.");
        return filter;
    }
}
