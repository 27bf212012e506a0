/*
 * Reads and writes Parasolid CAD data through a native reader held behind the importer's CPointer.
 * On load, the native reader is created for the located file and converts its content into
 * geometries, which are copied into newly built Cad3Part objects; when the "repair" property is 1,
 * each part is then repaired in turn, with its own progress entry and cancellation checks. Saving
 * creates the native reader again with the save properties and passes every object and its name to
 * the native writer. A transform set through setTransform takes effect on the next load, and
 * labels set through setLabels take effect on the next save.
 */
package com.mivalio.cad;

import com.mivalio.controls.FlLocale;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomImporter;
import com.mivalio.gui.Gui;
import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlRunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

public class XtReader extends GeomImporter {

    protected String[] labels;
    private String transform;

    public XtReader(String fileName) throws FlException {
        super(fileName);
        // Called here so the native calls made later by load and save run after it.
        FlCadUtil.ensureParasolidStarted();
    }

    public FlNativeSerializable[] load(Prop importprop,
                                       FlIORunnable flrunnable, boolean b) throws FlException, FlNativeException {
        importprop.check("repair");
        // With repair on, reading gets 0.25 of the progress scale and repair the remaining 0.75,
        // split evenly over the parts: with 4 parts each gets 0.75/4 = 0.1875 times progressScale.
        double d = importprop.getInt("repair") == 1 ? 0.25 : 1.0;
        BasicRunLog runLog = new BasicRunLog(flrunnable, "Reading_initial_CAD_data");
        try {
            // The reading phase fills only the first d share of the progress scale, so the whole
            // scale when repair is off.
            runLog.setProgressScale(d * this.progressScale);
            String s = FlUtil.findFile(fileName);
            createXtReader(getCPointer(), importprop.getCPointer(), s);
            // Put into the import properties before convertToGeoms so the native conversion can
            // read it.
            if (transform != null) importprop.init("transform", transform);
            // The result of this call later decides whether a failed repair check is reported as a
            // warning.
            boolean flag = convertToGeoms(cPointer, importprop.getCPointer(),
                    flrunnable, FlRunnable.getRunInfoCPtr(flrunnable));
            runLog.setProgress(d * this.progressScale);
            int nofgeoms = getNofGeoms(cPointer);
            // An empty conversion returns null rather than an empty array.
            if (nofgeoms == 0) return null;
            Geom ageom[] = new Geom[nofgeoms];
            // Placeholder parts that getGeoms fills with the native geometry data through their
            // pointers.
            for (int i = 0; i < nofgeoms; i++)
                ageom[i] = new Cad3Part(-1);

            getGeoms(cPointer, getCPointers(ageom));
            if (importprop.getInt("repair") == 1) {
                runLog.setProgressMessage("CAD_optimizer");
                runLog.setProgressScale((1.0 - d) / ageom.length * this.progressScale);
                importprop.check("importtol");
                // Runs after both "repair" and "importtol" have been checked, because repair reads
                // both of them.
                importprop.assertChecked();
                // Repair uses the import tolerance as its tolerance.
                importprop.setDouble("repairtol", importprop.getDouble("importtol"));
                for (int i = 0; i < ageom.length; i++) {
                    // The message key carries its arguments after '#' separators: the third of
                    // five parts gives "Part_X_of_Y#3#5".
                    String s1 = "Part_X_of_Y#" + Integer.toString(i + 1) +
                            "#" + Integer.toString(ageom.length);
                    BasicRunLog runlog1 = new BasicRunLog(flrunnable, s1);
                    runlog1.setProgressMessage("Repairing_part");
                    try {
                        // Cancellation is checked before and after each repair; the exception
                        // stops the remaining parts, while the finally blocks still close both run
                        // logs.
                        if (runlog1.wasCancelled())
                            throw new FlException("Import_cancelled.");
                        Prop prop = new Prop();
                        Cad3Part cad3part =
                                (Cad3Part) ageom[i];
                        // The repaired part replaces the original in the array, and repair reports
                        // its check result in prop.
                        ageom[i] = cad3part.cadrepair(importprop, prop);
                        // A warning is raised only if conversion returned true, repair reported a
                        // check result, and that result is not 1.
                        if (flag && prop.got("checkresult") && prop.getInt("checkresult") != 1)
                            runlog1.addWarning(FlLocale.getString("The_repair_operation_caused_an_invalid_geometry"));
                        runlog1.setProgress(1.0);
                        if (runlog1.wasCancelled()) throw new FlException("Import_cancelled.");

                    } finally {
                        runlog1.finished();
                    }

                }

            }
            return ageom;
        } finally {
            runLog.finished();
        }

    }

    public final void save(Prop prop, FlNativeSerializable[] aobj,
                           String as[], FlIORunnable flrunnable) throws FlNativeException,
            FlException {
        if (aobj == null || as == null || aobj.length == 0 || as.length == 0)
            throw new FlException("Nothing_to_save.");
        if (aobj.length != as.length)
            throw new FlException("Internal_geometry_error.");
        int nofCad = 0;
        for (int i = 0; i < aobj.length; i++) {
            if (aobj[i] instanceof Geom) {
                Geom geom = (Geom) aobj[i];
                // An entry counts as CAD if it is a Cad3Part or has a CAD representation; any
                // other entry is only reported, indexed by the same position in labels, and stays
                // in the array that doSave receives.
                if (geom.isCad3Part() || geom.hasCadRep()) {
                    nofCad++;
                    continue;
                }
            }
            if (labels != null && Gui.getMainGui() != null)
                Gui.getMainGui().getMessageLog().addMessage("Cannot_export_native_geometry_X_to_Parasolid_file#"
                        + labels[i]);
        }

        // Saving fails only when no entry is CAD; a mix of CAD and non-CAD entries still goes
        // ahead.
        if (nofCad == 0)
            throw new FlException("Only_CAD_geometries_can_be_exported_to_Parasolid_format.");
        // Saving uses fileName as given, without the findFile lookup done on load.
        createXtReader(getCPointer(), prop.getCPointer(), fileName);
        doSave(getCPointer(), flrunnable,
                FlRunnable.getRunInfoCPtr(flrunnable), getCPointers(aobj), as);
    }

    public String getTitle(boolean b) {
        // The same title is returned whatever the flag.
        return "Importing and repairing Parasolid file";
    }

    public void setLabels(String as[]) {
        labels = as;
    }

    public void setTransform(String s) {
        transform = s;
    }

    // Releases the native reader data.
    protected final void cleanup(CPointer cpointer)
            throws FlNativeException {
        cleanupXtReader(cpointer);
    }

    private native void createXtReader(CPointer cpointer,
                                       CPointer cpointer1, String s) throws FlNativeException;

    private native void cleanupXtReader(CPointer cpointer)
            throws FlNativeException;

    private native boolean convertToGeoms(CPointer cpointer,
                                         CPointer cpointer1, FlRunnable flrunnable, CPointer cpointer2)
            throws FlNativeException;

    private native int getNofGeoms(CPointer cpointer)
            throws FlNativeException;

    private native void getGeoms(CPointer cpointer,
                                 CPointer acpointer[]) throws FlNativeException;

    private native void doSave(CPointer cpointer,
                               FlRunnable flrunnable, CPointer cpointer1,
                               CPointer acpointer[], String as[]) throws FlNativeException;
}
