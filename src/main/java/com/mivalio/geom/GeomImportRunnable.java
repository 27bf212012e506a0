/*
 * Handles geometry import or export of one file by choosing a reader or writer from the type code
 * of the file's filter. It first rejects whichever tolerance property the format does not take. It
 * then either loads objects into serializables or saves the current serializables under names.
 * getGeoms returns the loaded Geom objects, and labels are passed only to XtReader.
 */
package com.mivalio.geom;

import com.mivalio.cad.XtReader;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlIORunner;
import com.mivalio.util.FlException;
import com.mivalio.util.FlFileFilter;
import com.mivalio.util.Prop;

import java.util.ArrayList;

public class GeomImportRunnable extends FlIORunnable {
    /**
     * Stays null unless the five-argument constructor is used; only XtReader receives it.
     */
    private String[] labels;

    public GeomImportRunnable(String fileName, FlNativeSerializable[] objects, String[] names, Prop props) throws FlException {
        super(fileName, objects, names, props);
    }

    public GeomImportRunnable(String fileName, FlNativeSerializable[] objects, String[] names, String[] labels, Prop props) throws FlException {
        super(fileName, objects, names, props);
        this.labels = labels;
    }

    public GeomImportRunnable(String fileName, Prop props) throws FlException {
        super(fileName, props);
    }

    /**
     * Returns an empty array when nothing is loaded; entries that are not Geom are skipped, and
     * the order of the others is kept.
     */
    public Geom[] getGeoms() {
        if (this.serializables == null) {
            return new Geom[0];
        } else {
            ArrayList list = new ArrayList(this.serializables.length);

            for (int i = 0; i < this.serializables.length; ++i) {
                if (this.serializables[i] instanceof Geom) {
                    list.add(this.serializables[i]);
                }
            }

            Geom[] geoms = new Geom[list.size()];
            list.toArray(geoms);
            return geoms;
        }
    }

    public boolean stopEnabled() {
        return false;
    }

    /**
     * Splits the known type codes into two groups, and any unlisted code throws. run uses the
     * result to decide which tolerance property the format rejects.
     */
    private boolean supportsRepairTol(FlFileFilter filter) throws FlException {
        switch(filter.getType()) {
            case 13:
            case 16:
            case 17:
            case 18:
            case 28:
            case 37:
            case 47:
            case 49:
                return false;
            default:
                throw new FlException("Unrecognized_file_type.");
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 45:
            case 46:
                return true;
        }
    }

    /**
     * Returns the same grouping that run uses to choose the accepted tolerance property.
     */
    public boolean usesImportTol() throws FlException {
        FlFileFilter filter = this.getFileFilter(this.fileName);
        return this.supportsRepairTol(filter);
    }

    public void run() throws FlException {
        FlFileFilter filter = this.getFileFilter(this.fileName);
        // Formats in the true group reject repairtol and those in the false group reject
        // importtol; the property name follows the '#' in the message key.
        if (this.supportsRepairTol(filter)) {
            this.props.check("repairtol", false);
            if (this.props.got("repairtol")) {
                throw new FlException("The_property_X_is_not_supported_for_this_file_format#repairtol");
            }
        } else {
            this.props.check("importtol", false);
            if (this.props.got("importtol")) {
                throw new FlException("The_property_X_is_not_supported_for_this_file_format#importtol");
            }
        }

        FlIORunner runner;
        XtReader xtReader;
        // Every code accepted by supportsRepairTol has a case here. Code 13 alone chooses a writer
        // when exporting; for other codes an export goes to the chosen reader's save.
        switch(filter.getType()) {
            case 13:
                if (this.exporting) {
                    runner = new DxfWriter(this.fileName);
                } else {
                    runner = new DxfReader(this.fileName);
                }
                break;
            default:
                throw new FlException("Unrecognized_file_type.");
            case 15:
                runner = new IgesReader(this.fileName);
                break;
            case 16:
                runner = new StlReader(this.fileName);
                break;
            case 17:
                runner = new VrmlReader(this.fileName);
                break;
            case 18:
            case 37:
                runner = new GeomLoad(this.fileName);
                break;
            case 20:
                runner = new StepReader(this.fileName);
                break;
            case 21:
            case 45:
            case 46:
                runner = xtReader = new XtReader(this.fileName);
                xtReader.setLabels(this.labels);
                break;
            case 22:
                runner = new SatReader(this.fileName);
                break;
            case 23:
                runner = new ProEReader(this.fileName);
                break;
            case 24:
                runner = new CatiaV4Reader(this.fileName);
                break;
            case 25:
                // Codes 25 and 26 also need FlFileFilter.isSupported and are otherwise treated as
                // unrecognized.
                if (!FlFileFilter.isSupported(25)) {
                    throw new FlException("Unrecognized_file_type.");
                }

                runner = new CatiaV5Reader(this.fileName);
                break;
            case 26:
                if (!FlFileFilter.isSupported(26)) {
                    throw new FlException("Unrecognized_file_type.");
                }

                runner = new InventorReader(this.fileName);
                break;
            case 27:
                runner = new VdafsReader(this.fileName);
                break;
            case 28:
            case 47:
            case 49:
                runner = new ECADReader(this.fileName);
        }

        if (this.exporting) {
            runner.save(this.props, this.serializables, this.names, this);
        } else {
            // The two-argument load always asks the reader to apply default properties.
            this.serializables = runner.load(this.props, this);
        }

    }

    public String getLogHeader() {
        return this.exporting ? "Geometry_Export_Progress" : "Geometry_Import_Progress";
    }
}
