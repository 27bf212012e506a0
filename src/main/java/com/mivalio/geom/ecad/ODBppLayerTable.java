/*
 * Builds the layer stack table while a reader streams nested elements into it. startElement pushes
 * each element id onto hierarchy and, for element id 5 at table level, appends a layer row built
 * from that element's attributes. endElement pops matching ids. Once no nested element is open, it
 * gives every dielectric row an equal share of the board thickness and hands control back to the
 * parent. After reading, the rows decide which layer becomes the first step's board outline, and
 * drawnTimes uses them to tell how often a layer is drawn.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringUtil;

import java.util.HashMap;

public class ODBppLayerTable extends ECADTable implements ODBppObject {
    /**
     * Stack of element ids opened inside the table; when it is empty, events are at table level.
     */
    protected FlIntList hierarchy = new FlIntList();
    /**
     * Counts the dielectric rows added by startElement and is the divisor for the board thickness
     * in endElement.
     */
    int nDielectrics = 0;
    /**
     * Attributes of the most recently started element, replaced on every startElement call and
     * read by getAttr.
     */
    protected HashMap setAttr = new HashMap();

    public ODBppLayerTable(String id, ECADObject parent, String nLayers) {
        super(id, parent);
    }

    public ODBppObject endElement(String name) {
        if (this.hierarchy.size() > 0) {
            // Pops only when the closing name matches the id on top; a close that does not match
            // leaves the stack unchanged, and this table stays the receiver.
            if (FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, name) == this.hierarchy.get(this.hierarchy.size() - 1)) {
                this.hierarchy.remove(this.hierarchy.size() - 1);
            }
        } else {
            // Board thickness is shared evenly among the dielectric layers
            double tUnit = ((ODBppXReader)this.getFile()).getBoardThickness();
            // For a board thickness of 1.6 and 4 dielectric rows, each gets 0.4. Dielectric rows
            // are added here only together with an increment of the count.
            double dieThick = tUnit / (double)this.nDielectrics;
            int[] layer = this.getLayers();
            for (int i = 0; i < layer.length; ++i) {
                ECADTable._TableRow row = this.getRow(layer[i]);
                if (!this.getType(layer[i]).equals("DIELECTRIC")) continue;
                // Column 3 holds the thickness, overwriting the default set when the row was
                // created.
                row.replaceCol(3, String.valueOf(dieThick));
            }
            // Returning the parent ends this table's turn as the event receiver.
            return (ODBppObject)this.parent;
        }
        return this;
    }

    public ODBppObject startElement(String name, HashMap attrs) throws FlException {
        int id = FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, name);
        this.setAttr = attrs;
        double uUnit = this.getFile().uUnit;
        if (this.hierarchy.size() == 0) {
            switch (id) {
                case 5: {
                    // Indices continue from the current row count: with 3 rows present, the layer
                    // gets index 3 and its dielectric gets index 4.
                    int curRow = this.table.size();
                    String type = this.getAttr("TYPE");
                    boolean isMetalLayer = type.equals("SIGNAL") || type.equals("POWER_GROUND") || type.equals("MIXED");
                    boolean isDrillLayer = type.equals("DRILL");
                    // Columns are index, name, class (METAL, DRILL or OTHER), thickness (the
                    // copper constant over uUnit for metal, 0 otherwise), two fixed values, side,
                    // polarity and span. A missing NAME, TYPE, SIDE or POLARITY throws from
                    // getAttr.
                    ECADTable._TableRow row = new ECADTable._TableRow(new String[]{String.valueOf(curRow++), this.getAttr("NAME"), isMetalLayer ? "METAL" : (isDrillLayer ? "DRILL" : "OTHER"), isMetalLayer ? String.valueOf(ECADFormat.COPPERWEIGHT2THICKNESS / uUnit) : "0", "-1", "-", this.getAttr("SIDE"), this.getAttr("POLARITY"), this.getAttr("SPAN")});
                    // Only metal and drill layers are marked for import, so drawnTimes returns 0
                    // for the others.
                    row.setImport(isMetalLayer || isDrillLayer);
                    this.addRow(row);
                    // A dielectric row follows each metal layer except one on side BOTTOM. It
                    // starts with a fixed default thickness over uUnit, which endElement later
                    // replaces.
                    if (isMetalLayer && !"BOTTOM".equals(this.getAttr("SIDE"))) {
                        ++this.nDielectrics;
                        this.addRow(new ECADTable._TableRow(new String[]{String.valueOf(curRow++), this.getAttr("NAME") + ".DIEL", "DIELECTRIC", String.valueOf(1.0E-4 / uUnit), "-1", "-", "NONE", "P", null}));
                    }
                }
                break;
            }
        } else {
            switch (this.hierarchy.get(this.hierarchy.size() - 1)) {
                case 35: {
                    switch (id) {
                        default:
                    }
                }
                break;
                default:
            }
        }
        // Every started element is pushed, including those that add no row, so that endElement can
        // match its close.
        this.hierarchy.add(id);
        return this;
    }

    public ODBppObject getSymbol(String symName) {
        return ((ODBppObject)this.getFile()).getSymbol(symName);
    }

    public ODBppStep getStep(String stepName) {
        return ((ODBppObject)this.getFile()).getStep(stepName);
    }

    /**
     * A missing NAME, TYPE, SIDE or POLARITY makes the file unreadable; any other missing name,
     * such as SPAN, returns null.
     */
    public String getAttr(String name) throws FlException {
        String ret = (String)this.setAttr.get(name);
        if (ret == null && (name.equals("NAME") || name.equals("TYPE") || name.equals("SIDE") || name.equals("POLARITY"))) {
            throw new FlException("Error_reading_ODB++(X)_file");
        }
        return ret;
    }

    public String getParentAttr(String name) throws FlException {
        throw new FlException("Internal_error_reading_ODB++(X)_file");
    }

    public boolean hasAttr(String name) {
        return false;
    }

    public boolean hasParentAttr(String name) {
        return false;
    }

    /**
     * Looks up the first row whose column 2 is OUTLINE. If that row is imported, it stops being a
     * layer, and the child of the first step that matches its name becomes that step's board
     * outline.
     */
    protected void updateAfterReading() throws FlException {
        super.updateAfterReading();
        ECADTable tbl = this.getTable("layers");
        ODBppXReader file = (ODBppXReader)this.getFile();
        ECADTable._TableRow row = tbl.getRow("OUTLINE", 2);
        if (row == null || !row.doImport()) {
            return;
        }
        String refName = row.getCol(1);
        // Clearing import makes drawnTimes report 0, so the outline is not drawn as an ordinary
        // layer.
        row.setImport(false);
        ODBppStep crtStep = file.getStep(file.steps.get(0));
        for (int i = 0; i < crtStep.children.size(); ++i) {
            if (!crtStep.children.get(i).equals(refName)) continue;
            crtStep.setBoardOutline((ODBppBaseObject)crtStep.children.get(i));
            break;
        }
    }

    /**
     * Returns 0 for a missing or non-imported row and 1 for an imported metal or other layer. For
     * a drill layer it counts the imported layers that are neither drill nor dielectric.
     */
    public int drawnTimes(int layer) {
        if (this.getRow(layer) == null || !this.getRow(layer).doImport()) {
            return 0;
        }
        if (this.getType(layer).equals("DRILL")) {
            String span = this.getRow(layer).getCol(8);
            int rightLayer = -1;
            int leftLayer = -1;
            // A SPAN such as A:B names its end layers by column 1, and their column 0 indices
            // bound the count. For example, ends at 0 and 4 with imported metal at 0, 2 and 4 give
            // 3. Without a span, every such layer counts.
            if (span != null) {
                String[] names = FlStringUtil.strSplit(span, ':');
                leftLayer = this.getRow(names[0], 1).toInt(0);
                rightLayer = this.getRow(names[1], 1).toInt(0);
            }
            int[] layers = this.getLayers();
            int ret = 0;
            for (int i = 0; i < layers.length; ++i) {
                if (!this.getRow(layers[i]).doImport() || this.getType(layers[i]).equals("DRILL") || this.getType(layers[i]).equals("DIELECTRIC") || leftLayer >= 0 && (layers[i] < leftLayer || layers[i] > rightLayer)) continue;
                ++ret;
            }
            return ret;
        }
        if (!this.getType(layer).equals("DIELECTRIC")) {
            return 1;
        }
        // An imported dielectric gives -1 when any row is typed DRILL, and 0 otherwise.
        return this.getRow("DRILL", 2) == null ? 0 : -1;
    }
}
