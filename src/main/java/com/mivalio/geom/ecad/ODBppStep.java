/*
 * Reads one step's subtree and holds what the step needs afterwards: a feature group per known
 * layer, the datum point, the board outline and per-layer attribute sets. startElement merges
 * every element's attributes into setAttr, keeping the last value seen for each key. It either
 * hands the next events to a new child object or records the element id. When element 41 closes,
 * endElement writes copper and dielectric thicknesses from the attribute sets into the layer
 * table. getBoardOutline builds the outline geometry once and returns scaled copies.
 */
package com.mivalio.geom.ecad;

import com.mivalio.controls.FlLocale;
import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FlParser;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlStringUtil;

import java.util.HashMap;
import java.util.Iterator;

public class ODBppStep extends ODBppBaseObject {
    /**
     * Datum coordinates, set by element 15 under element 8; they stay 0 until then.
     */
    private double x_datum;
    private double y_datum;
    /**
     * Polygon read under element 9, or given through setBoardOutline; it is never added to
     * children.
     */
    protected ODBppBaseObject outline;
    /**
     * Outline geometry in file units, built on the first request and cleared whenever the outline
     * changes.
     */
    private EquGeom cachedOutline;

    public ODBppStep(String id, ECADObject parent) {
        super(parent);
        this.setName(id);
        this.cachedOutline = null;
    }

    public ODBppObject startElement(String name, HashMap attrs) throws FlException {
        BasicRunLog log = this.getFile().getRunLog();
        int id = FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, name);
        // Merging rather than replacing lets later lookups see attributes of every element read so
        // far in this step.
        Iterator it = attrs.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            this.setAttr.put(key, attrs.get(key));
        }
        if (this.hierarchy.size() > 0) {
            switch (this.hierarchy.get(this.hierarchy.size() - 1)) {
                case 16: {
                    switch (id) {
                        case 17: {
                            ECADTable tbl = this.getTable("layers");
                            String layerName = this.getAttr("LYR_NAME");
                            // Layers are matched by name in column 1 of the layer table. A known
                            // layer gets a feature group indexed by its column 0 value, which
                            // receives the following events; its element id is not pushed here.
                            if (tbl.getRow(layerName, 1) != null) {
                                int layer = tbl.getRow(layerName, 1).toInt(0);
                                ODBppFeatureGroup layerBase = new ODBppFeatureGroup(this, layer);
                                layerBase.setName(layerName);
                                this.addChild(layerBase);
                                return layerBase;
                            }
                            // An unknown layer is skipped with a warning to the run log, or to the
                            // console unless the file is read quickly; its id is still pushed.
                            if (log != null) {
                                log.addWarning(FlLocale.getErrorString("Layer_x_not_found_in_file_ignoring#" + layerName));
                                break;
                            }
                            if (this.getFile().isQuickReading()) break;
                            FlLogger.println(FlLocale.getErrorString("Layer_x_not_found_in_file_ignoring#" + layerName));
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    switch (id) {
                        case 15: {
                            this.x_datum = FlParser.parseDouble(this.getAttr("X"));
                            this.y_datum = FlParser.parseDouble(this.getAttr("Y"));
                        }
                    }
                    break;
                }
                case 9: {
                    switch (id) {
                        case 23: {
                            // The new polygon becomes the receiver, and its result is kept as this
                            // step's outline.
                            this.outline = new ODBppPolygon(this);
                            return this.outline;
                        }
                    }
                    break;
                }
                case 41: {
                    switch (id) {
                        case 29: {
                            ECADTable tbl = this.getTable("layers");
                            String layerName = this.getAttr("LYR_NAME");
                            if (tbl.getRow(layerName, 1) != null) {
                                ODBppAttributes attrCount = new ODBppAttributes(this);
                                // The attribute set is stored in setAttr under the layer name,
                                // which lets getAttr resolve names of the form layer/attribute.
                                this.setAttr.put(layerName, attrCount);
                                return attrCount;
                            }
                            if (log != null) {
                                log.addWarning(FlLocale.getErrorString("Layer_x_not_found_in_file_ignoring#" + layerName));
                                break;
                            }
                            if (this.getFile().isQuickReading()) break;
                            FlLogger.println(FlLocale.getErrorString("Layer_x_not_found_in_file_ignoring#" + layerName));
                        }
                    }
                    break;
                }
            }
        }
        this.hierarchy.add(id);
        return this;
    }

    public ODBppObject endElement(String name) {
        BasicRunLog log = this.getFile().getRunLog();
        int id = FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, name);
        switch (id) {
            // Walks the layer rows in order. A layer_dielectric value waits in rogDie until the
            // next DIELECTRIC row, and the layer table places such a row after each metal layer.
            case 41: {
                double uUnit = this.getFile().uUnit;
                ECADTable tbl = this.getTable("layers");
                int[] layer = tbl.getLayers();
                double rogDie = -1.0;
                for (int i = 0; i < layer.length; ++i) {
                    ECADTable._TableRow row = tbl.getRow(layer[i]);
                    String colName = row.getCol(1);
                    String type = tbl.getType(layer[i]);
                    if (type.equals("METAL") && this.hasAttr(colName + "/.copper_weight")) {
                        try {
                            // The copper weight times the fixed factor, over uUnit, replaces the
                            // default thickness in column 3.
                            double tVal = FlParser.parseDouble(this.getAttr(colName + "/.copper_weight")) * 3.428671089942056E-5 / uUnit;
                            row.replaceCol(3, String.valueOf(tVal));
                        }
                        catch (FlException e) {
                            try {
                                if (log != null) {
                                    log.addWarning(FlLocale.getErrorString("Syntax_error_in_file_reading_x_attribute#" + colName + "/.copper_weight"));
                                } else if (!this.getFile().isQuickReading()) {
                                    FlLogger.println(FlLocale.getErrorString("Syntax_error_in_file_reading_x_attribute#" + colName + "/.copper_weight"));
                                }
                            }
                            catch (FlException e1) {
                                if (!this.getFile().isQuickReading()) {
                                    FlLogger.println(FlLocale.getErrorString("Syntax_error_in_file_reading_x_attribute#" + colName + "/.copper_weight"));
                                }
                            }
                        }
                    }
                    if (this.hasAttr(colName + "/.layer_dielectric")) {
                        try {
                            // For example, a value of 5 with uUnit 1 gives 0.127. The continue
                            // means the value is never applied to the layer that carries it.
                            rogDie = FlParser.parseDouble(this.getAttr(colName + "/.layer_dielectric")) * 0.0254 / uUnit;
                            continue;
                        }
                        catch (FlException e) {
                            try {
                                if (log != null) {
                                    log.addWarning(FlLocale.getErrorString("Syntax_error_in_file_reading_x_attribute#" + colName + "/.layer_dielectric"));
                                } else if (!this.getFile().isQuickReading()) {
                                    FlLogger.println(FlLocale.getErrorString("Syntax_error_in_file_reading_x_attribute#" + colName + "/.layer_dielectric"));
                                }
                            }
                            catch (FlException e1) {
                                if (!this.getFile().isQuickReading()) {
                                    FlLogger.println(FlLocale.getErrorString("Syntax_error_in_file_reading_x_attribute#" + colName + "/.layer_dielectric"));
                                }
                            }
                            // After a parse failure, any earlier pending value is kept.
                            continue;
                        }
                    }
                    // Only a dielectric row with a positive pending value is updated; other
                    // dielectric rows keep their share of the board thickness.
                    if (!type.equals("DIELECTRIC") || !(rogDie > 0.0)) continue;
                    row.replaceCol(3, String.valueOf(rogDie));
                    // Resetting means each value is used by one dielectric row only.
                    rogDie = -1.0;
                }
            }
        }
        // Every close, including element 41, also goes through the base handling.
        return super.endElement(name);
    }

    /**
     * Returns a new array on each call, so callers cannot change the stored datum.
     */
    public double[] getDatum() {
        return new double[]{this.x_datum, this.y_datum};
    }

    public EquGeom getBoardOutline(double uUnit) throws FlException {
        // Built only once per outline; a step without an outline yields null.
        if (this.outline != null && this.cachedOutline == null) {
            this.cachedOutline = EquGeom.coerce(this.outline.getGeoms(-1), 2, 1).coerceTo(2).del();
            this.cachedOutline.initEqu(new int[]{2});
        }
        // Scaling by uUnit happens on every call, so the cache stays in file units.
        return this.cachedOutline == null ? null : this.cachedOutline.scale(new double[]{uUnit, uUnit}, ECADFormat.ORIGIN_2D);
    }

    public void setBoardOutline(ODBppBaseObject outline) {
        this.outline = outline;
        // Clearing the cache makes the next getBoardOutline rebuild from the new outline.
        this.cachedOutline = null;
    }

    public String getAttr(String name) throws FlException {
        // A name with exactly one slash whose first part is a stored layer attribute set is looked
        // up in that set; any other name goes to the base lookup.
        String[] names = FlStringUtil.strSplit(name, '/');
        if (names.length == 2 && this.setAttr.containsKey(names[0])) {
            return ((ODBppAttributes)this.setAttr.get(names[0])).getAttr(names[1]);
        }
        return super.getAttr(name);
    }

    public String getParentAttr(String name) throws FlException {
        throw new FlException("Internal_error_reading_ODB++(X)_file");
    }

    public boolean hasAttr(String name) {
        String[] names = FlStringUtil.strSplit(name, '/');
        if (names.length == 2 && this.setAttr.containsKey(names[0])) {
            return ((ODBppAttributes)this.setAttr.get(names[0])).hasAttr(names[1]);
        }
        return super.hasAttr(name);
    }

    public boolean hasParentAttr(String name) {
        return false;
    }
}
