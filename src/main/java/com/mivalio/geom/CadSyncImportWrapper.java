/*
 * Finds the available CAD synchronization importers when the class loads, builds one on demand by
 * CAD program name or by geometry class name, and forwards init and synchronize calls to it. The
 * static block loads each listed importer class from this package by reflection. It reads each
 * class's static CAD_PROG and GEOM_CLASS_NAME fields into the shared programs list. The lazily
 * filled stringClass and propClass fields cache the parameter types for the two-argument
 * constructor.
 */
package com.mivalio.geom;

import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class CadSyncImportWrapper {
    private CadSyncImport importer;
    private static ArrayList<ProgramEntry> programs = new ArrayList<>();
    private static final String[] importerNames = {"InventorImport", "SolidWorksImport"};
    static Class stringClass;
    static Class propClass;

    static {
        // Any failure, such as a missing class or field, skips that importer, so programs holds
        // only the importers that loaded.
        for (int i = 0; i < importerNames.length; i++) {
            try {
                Class importClass = Class.forName(new StringBuffer().append("com.mivalio.geom.").append(importerNames[i]).toString());
                String cadProgram = (String) importClass.getDeclaredField("CAD_PROG").get(null);
                String geomClassName = (String) importClass.getDeclaredField("GEOM_CLASS_NAME").get(null);
                programs.add(new ProgramEntry(cadProgram, geomClassName, importClass));
            } catch (Exception e) {
                // importer not available, skip it
            }
        }
    }

    private CadSyncImportWrapper(CadSyncImport importer) {
        this.importer = importer;
    }

    public Geom[] init(Prop p) throws FlException {
        return this.importer.init(p);
    }

    public Geom[] synchronize(Geom[] g, Prop p) throws FlException {
        return this.importer.synchronize(g, p);
    }

    /**
     * The first entry whose program name matches is used; if none matches, the error carries the
     * requested name.
     */
    public static CadSyncImportWrapper createForProgram(String cadProgram, String geomClassName, Prop geometryProp) throws FlException {
        for (ProgramEntry entry : programs) {
            if (entry.cadProgram.equals(cadProgram)) {
                try {
                    CadSyncImport importer = (CadSyncImport)entry.importClass.getConstructor(stringClass == null ? (stringClass = CadSyncImportWrapper.loadClass("java.lang.String")) : stringClass, propClass == null ? (propClass = CadSyncImportWrapper.loadClass("com.mivalio.util.Prop")) : propClass).newInstance(geomClassName, geometryProp);
                    return new CadSyncImportWrapper(importer);
                }
                catch (InvocationTargetException e) {
                    throw new FlException(e.getCause());
                }
                catch (Exception e) {
                    throw new FlException(e);
                }
            }
        }
        throw new FlException(new StringBuffer().append("Unknown_CAD_program#").append(cadProgram).toString());
    }

    public static CadSyncImportWrapper createForClass(String cls) throws FlException {
        for (ProgramEntry entry : programs) {
            if (entry.geomClassName.equals(cls)) {
                try {
                    // Uses the importer's no-argument constructor, unlike createForProgram.
                    CadSyncImport importer = (CadSyncImport)entry.importClass.getConstructor(new Class[0]).newInstance(new Object[0]);
                    return new CadSyncImportWrapper(importer);
                }
                catch (Exception e) {
                    throw new FlException(e);
                }
            }
        }
        throw new FlException("Internal_geometry_error");
    }

    /**
     * Turns the checked ClassNotFoundException into an error, so the method can be called inside
     * the constructor-lookup expression.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static final class ProgramEntry {
        final String cadProgram;
        final String geomClassName;
        final Class importClass;

        ProgramEntry(String cadProgram, String geomClassName, Class importClass) {
            this.cadProgram = cadProgram;
            this.geomClassName = geomClassName;
            this.importClass = importClass;
        }
    }
}
