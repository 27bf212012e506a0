package com.mivalio.api.server;

import com.mivalio.server.ModelFileHeader;
import com.mivalio.util.CoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Appends the geometries of a model file to a model. A model file is a ModelFileHeader followed by
 * one object per header entry; the model is the entry of type "xfem" (the XFem itself). Each of
 * its geometries is added under a new tag, and its constants and global expressions are added
 * where the target has none of the same name.
 */
public class ImportModel {
    private ImportModel() {
    }

    /** Appends to the desktop's current model; see {@link #appendModel(File, XFem)}. */
    public static String appendModel(File file) {
        return appendModel(file, CoreUtil.getXFem());
    }

    /** Appends the model of the file to xfem; returns null, or the message key of the error. */
    public static String appendModel(File file, XFem xfem) {
        XFem src = null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            ModelFileHeader header = (ModelFileHeader) in.readObject();
            String[] types = header.b();
            for (int i = 0; i < types.length && src == null; i++) {
                Object entry = in.readObject();
                if (types[i].equals("xfem") && entry instanceof XFem)
                    src = (XFem) entry;
            }
        } catch (IOException e) {
            return "Failed_to_load_model.";
        } catch (ClassNotFoundException e) {
            return "Failed_to_load_model.";
        } catch (ClassCastException e) {
            return "Failed_to_load_model.";
        }
        if (src == null)
            return "No_model_in_file.";
        for (Fem f : src.getFem()) {
            Fem copy = (Fem) f.clone();
            copy.setTag(xfem.getNextFemTag());
            xfem.setFem(copy);
        }
        copyMissing(src.getConst(), xfem.getConst());
        copyMissing(src.getExpr(), xfem.getExpr());
        return null;
    }

    private static void copyMissing(Variables from, Variables to) {
        for (String n : from.getNames())
            if (!to.contains(n))
                to.set(n, from.getVectorValue(n));
    }
}
