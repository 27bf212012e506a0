package com.mivalio.server;

import com.mivalio.geom.Geom;
import com.mivalio.util.FlException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The server's store of the entries of the model file last loaded, by tag and type ("geom",
 * "mesh", "solution", ...), and of the entries that scripts put (mph*). The entries that a model's
 * M-file refers to are read from the loaded file, also after the store was cleared.
 */
public class BinaryModelData {
    private static final HashMap<String, Object> data = new HashMap<>();
    private static final HashMap<String, Object> mphData = new HashMap<>();
    private static String fileInfo;

    private static String key(String tag, String type) {
        return type + "\u0000" + tag;
    }

    public static synchronized Object get(String tag, String type) {
        return data.get(key(tag, type));
    }

    public static synchronized void put(String tag, String type, Object obj) {
        data.put(key(tag, type), obj);
    }

    public static synchronized Object mphGet(String tag, String type) {
        return mphData.get(key(tag, type));
    }

    public static synchronized void mphPut(String tag, String type, Object obj) {
        mphData.put(key(tag, type), obj);
    }

    /** Forgets the loaded file's entries; the file stays, for mFileGet. */
    public static synchronized void clear() {
        data.clear();
    }

    /** Records the path of the model file whose entries the store holds. */
    public static synchronized void setFileInfo(String path) {
        fileInfo = path;
    }

    /**
     * An entry of the model file that the M-file refers to: from the store, or else read from the
     * file loaded last. Null when there is no such entry.
     */
    public static synchronized Object mFileGet(String tag, String type) throws FlException {
        Object obj = get(tag, type);
        if (obj != null || fileInfo == null)
            return obj;
        try (InputStream is = new BufferedInputStream(new FileInputStream(fileInfo))) {
            FlObjectInputStream ois = new FlObjectInputStream(is);
            ModelFileHeader header = (ModelFileHeader) ois.readObject();
            String[] tags = header.a();
            String[] types = header.b();
            for (int i = 0; i < tags.length; i++) {
                Object entry = ois.readObject();
                if (tags[i].equals(tag) && types[i].equals(type)) {
                    // Geometries of older versions are converted, as when the file was loaded.
                    if (entry instanceof Geom && (type.equals("geom") || type.equals("draw")))
                        ((Geom) entry).backComp(header.getVersion());
                    return entry;
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            FlException ex = new FlException("Failed_to_load_model.", e);
            ex.addParameterPair("File_name", fileInfo);
            throw ex;
        }
        return null;
    }
}
