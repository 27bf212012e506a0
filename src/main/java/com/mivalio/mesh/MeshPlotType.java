/*
 * Holds the plot settings for the mesh elements of one domain type and turns them into plot views.
 * Domain type 1 has one checkbox and a solid element color. Higher types add a color expression
 * (solid color or color table) for the elements, plus a separate wireframe toggle whose color
 * comes from colorData. The constructor sets defaults by dimension, createPanel builds the
 * widgets, and saveState and restoreState move values between the widgets and the fields.
 * plotMeshes runs a MeshPlotCommand that uses the shared MeshPlotOptions, and saveProps and
 * loadProps store the flags under keys built from the domain type's short name. createPanel must
 * run before saveState, restoreState or actionPerformed, because those methods use the checkboxes
 * it creates.
 */
package com.mivalio.mesh;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.SDim;
import com.mivalio.commands.MeshPlotCommand;
import com.mivalio.controls.FlCheckBorderPanel;
import com.mivalio.controls.FlCheckBox;
import com.mivalio.controls.FlGridBagPanel;
import com.mivalio.gui.Gui;
import com.mivalio.parser.ParsedProperties;
import com.mivalio.post.BasicColorTable;
import com.mivalio.post.PostColorData;
import com.mivalio.post.PostColorExprData;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlColor;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.view.ColorTable;
import com.mivalio.view.PlotContext;
import com.mivalio.view.PlotScale;
import com.mivalio.view.PlotView3;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Plot settings for the mesh elements of one domain type.
 */
public class MeshPlotType implements ActionListener {

    private MeshPlotOptions options;
    private SDim sdim;
    private int domainType;
    private int nsDims;

    // color expression, used when domainType > 1
    private PostColorExprData colorExprData;
    // domainType == 1: element color
    // otherwise: wireframe color
    private PostColorData colorData;

    // active if domainType > 1
    private FlCheckBox wireCheckBox;
    /**
     * Read only when domainType > 1; isWireframeEnabled also requires the master enabled flag.
     */
    private boolean wireframeEnabled;

    private FlCheckBox elementsCheckBox;
    /**
     * Master switch for this domain type; both the element view and the wireframe view require it.
     */
    private boolean enabled;

    // short name of the domain type
    private String domainTypeName;

    public MeshPlotType(int domainType, SDim sdim, MeshPlotOptions options) {
        this.options = options;
        this.domainType = domainType;
        this.sdim = sdim;
        nsDims = sdim.getNSDims();

        // The short name prefixes the stored property keys, for example short name + "plot" and
        // "meshwire" + short name + "plot".
        domainTypeName = FlUtil.getDomainTypeShortName(nsDims, domainType);
        if (domainType == 1) {
            colorData = new PostColorData("mesh" + domainTypeName, "Color...",
                                          "Element_Color");
        } else {
            // wireframe, using a color
            colorData = new PostColorData("meshwire" + domainTypeName, "Color...",
                                          "Wireframe_Color");

            // color table/expression
            colorExprData = new PostColorExprData("mesh" + domainTypeName);
        }

        initDefaults();
    }

    public FlGridBagPanel createPanel() {
        // The display name uses the main GUI's dimension count rather than the nsDims taken from
        // sdim.
        String typeName = FlUtil.getDomainTypeName(Gui.getMainGui().getNSDims(), domainType);
        FlGridBagPanel panel = new FlGridBagPanel();

        if (domainType == 1) {
            elementsCheckBox = new FlCheckBox(typeName + "_elements");
            panel.add(elementsCheckBox, 0, 0);
            panel.add(colorData.getPanel(), 0, 1);
            elementsCheckBox.setName(domainTypeName);
            // For type 1, the color button depends on the elements checkbox; restoreState also
            // sets the button's enabled state directly from the restored flag.
            elementsCheckBox.addDependent(colorData.getColorButton(), true);
            return panel;
        } else {
            // wireframe
            wireCheckBox = new FlCheckBox("wire" + domainTypeName,
                                          "Wireframe_color");
            panel.setFill(GridBagConstraints.HORIZONTAL);
            // The color expression panel spans two rows in column 0, and the wireframe checkbox
            // sits above the wireframe color in column 1.
            panel.add(colorExprData.getPanel(), 0, 0, 1, 2);
            panel.add(wireCheckBox, 1, 0);
            panel.setAlignToFrameInsetsRight();
            panel.setAlignment(GridBagConstraints.EAST);
            panel.add(colorData.getPanel(), 1, 1);

            // wrap everything with border
            FlCheckBorderPanel main = new FlCheckBorderPanel(typeName + "_elements",
                                                             panel);
            // For higher types, the border panel's own checkbox is the master elements toggle, so
            // turning it off covers both the element and wireframe parts.
            elementsCheckBox = main.getCheckBox();
            elementsCheckBox.setName(domainTypeName);
            wireCheckBox.addDependent(colorData.getColorButton(), true);
            return main;
        }
    }

    public void saveState() {
        // The master flag is read first; for higher types, the expression settings and the
        // wireframe flag are then stored as well.
        enabled = elementsCheckBox.isSelected();
        if (domainType > 1) {
            colorExprData.saveState();
            wireframeEnabled = wireCheckBox.isSelected();
        }
        colorData.saveState();
    }

    public void restoreState() {
        elementsCheckBox.setSelected(enabled);
        if (domainType == 1) {
            colorData.getColorButton().setEnabled(enabled);
        }
        if (domainType > 1) {
            colorExprData.restoreState();
            wireCheckBox.setSelected(wireframeEnabled);
        }
        colorData.restoreState();
    }

    public int getDomainType() {
        return domainType;
    }

    public int getNSDims() {
        return nsDims;
    }

    public void plotMeshes(ArrayList list, PlotContext context,
                           boolean keepElSel) throws FlException {
        // Returning early avoids running the plot command when neither view would be shown.
        if (!isAnyEnabled()) {
            return;
        }
        String geomTag = Gui.getCurrFem();
        String meshTag = CoreUtil.getCurrMeshTag();
        String[] coordSyss = sdim.sDimCompute();
        // The stored refine level is raised by one before it is passed on, so a stored 0 reaches
        // the command as 1.
        int refine = Gui.getModelManager().getPostModel().getRefine() + 1;
        int sShapeOrder = CoreUtil.getCurrFem().getSShape(0).getShapeOrder();

        MeshPlotCommand cmd = new MeshPlotCommand(this, options, context, geomTag, meshTag,
                                                  coordSyss, refine, sShapeOrder,
                                                  keepElSel);
        // The first result entry is an array of views: index 0 is the element view and index 1 is
        // the wireframe view. A null array ends the method without adding anything.
        PlotView3[] plotViews = (PlotView3[]) Gui.getCommandManager().execute(cmd).get(0);
        if (plotViews == null) {
            return;
        }

        PlotView3 mpv = null;
        PlotView3 wmpv = null;
        // Only views whose flags are on are added; for example, a type 2 with the element
        // expression off but the wireframe on adds only plotViews[1].
        if (isElementsEnabled()) {
            mpv = plotViews[0];
            list.add(mpv);
        }
        if (isWireframeEnabled()) {
            wmpv = plotViews[1];
            list.add(wmpv);
        }

        if (mpv != null || wmpv != null) {
            // apply view properties:
            boolean useCT = false;
            if (domainType > 1) {
                // A color table is used only for higher types, only when the expression uses a
                // table and the shared color table data is active, and only when an element view
                // exists; type 1 always stays false.
                useCT = colorExprData.isColorTableUsed() && options.getColorTableData().isActive() && mpv != null;
            }
            if (mpv != null) {
                mpv.setUseColorTable(useCT);
            }
        }
    }

    public boolean isElementsEnabled() {
        if (domainType > 1) {
            // For higher types, the element view also needs the expression's own plot flag, so the
            // master flag alone is not enough.
            return enabled && colorExprData.isPlotEnabled();
        } else {
            return enabled;
        }
    }

    public boolean isWireframeEnabled() {
        if (domainType > 1) {
            return enabled && wireframeEnabled;
        } else {
            return false;
        }
    }

    public boolean isAnyEnabled() {
        return isElementsEnabled() || isWireframeEnabled();
    }

    /**
     * Sets only the field and leaves the checkbox alone; a later restoreState shows the value,
     * while a saveState first overwrites it from the checkbox.
     */
    public void setEnabled2(boolean enable) {
        enabled = enable;
    }

    /**
     * The plot name uses the numeric domain type, for example "meshvisplot2" and
     * "meshvisplot2_wireframe".
     */
    public String getPlotName() {
        return "meshvisplot" + domainType;
    }

    public String getWireframePlotName() {
        return getPlotName() + "_wireframe";
    }

    public float getElementOffset() {
        return getElOffset(nsDims, domainType);
    }

    /**
     * In 2D the element offset is 2 units for every type. In 3D it is 2 units for type 2, 4 for
     * type 3 and 1 otherwise. For the same inputs, it is never below the wireframe offset from
     * getWireframeOffset; for example, 3D type 3 gives 4 units for elements and 3 for the
     * wireframe.
     */
    public static float getElOffset(int nsDims, int domainType) {
        int offset;
        if (nsDims == 2) {
            offset = 2;
        } else if (domainType == 2) {
            offset = 2;
        } else if (domainType == 3) {
            offset = 4;
        } else {
            offset = 1;
        }
        return offset * PlotScale.OFFSET_UNIT;
    }

    public float getWireframeOffset2() {
        return getWireframeOffset(nsDims, domainType);
    }

    /**
     * In 2D the wireframe offset is 1 unit for every type; in 3D it is 3 units for type 3 and 1
     * otherwise.
     */
    public static float getWireframeOffset(int nsDims, int domainType) {
        int offset;
        if (nsDims == 2) {
            offset = 1;
        } else if (domainType == 2) {
            offset = 1;
        } else if (domainType == 3) {
            offset = 3;
        } else {
            offset = 1;
        }
        return offset * PlotScale.OFFSET_UNIT;
    }

    /**
     * Returns null when the expression uses a solid color. Otherwise it builds a table from the
     * shared color table name over the fixed range 0 to 1, reversed when the shared data says so.
     * It reads colorExprData, so it applies only to domain types above 1.
     */
    private ColorTable createColorTable() throws FlException {
        ColorTable colorTable;
        if (!colorExprData.isColorTableUsed()) {
            colorTable = null;
        } else { // color table
            String name = options.getColorTableData().getColorTableName();
            double minmax[] = {0, 1};
            BasicColorTable ct = BasicColorTable.getColorTable(name, true);
            colorTable = new ColorTable(name, ct.getRGB(), minmax);
            if (options.getColorTableData().isReversed()) {
                colorTable.reverse();
            }
        }
        return colorTable;
    }

    public void applyElementView(PlotView3 pv) throws FlException {
        // The element and wireframe views get the same plot type and differ in the shading value
        // and in where their color comes from.
        pv.setPlotType(2);
        pv.setShading(2);
        applyColorView(pv);
    }

    public void applyWireframeView(PlotView3 pv) {
        pv.setPlotType(2);
        pv.setShading(1);
        applyWireframeColor(pv);
    }

    private void applyColorView(PlotView3 pv) throws FlException {
        if (domainType == 1) {
            pv.setElementColor(colorData.getColor());
            // One-dimensional elements also get the default outline color.
            if (nsDims == 1) {
                pv.setOutlineColor(FlColor.DEFAULT_COLOR);
            }
        } else { // solid or color table
            if (!colorExprData.isColorTableUsed()) {
                pv.setColor(colorExprData.getColorData().getColor());
            } else { // color table
                pv.setColorTable(createColorTable());
            }
        }
    }

    private void applyWireframeColor(PlotView3 pv) {
        pv.setColor(colorData.getColor());
    }

    /**
     * Both branches leave the master flag on. On: shows the element expression with a color table
     * and leaves the wireframe flag as it was. Off: hides the element expression and turns the
     * wireframe on. Domain type 1 is left unchanged.
     */
    public void setWireframeMode(boolean on) {
        if (domainType > 1) {
            if (on) {
                enabled = true;
                colorExprData.setPlotEnabled(true);
                colorExprData.setColorTableUsed(true);
            } else {
                enabled = true;
                colorExprData.setPlotEnabled(false);
                wireframeEnabled = true;
            }
        }
    }

    public boolean hasColorTable() {
        boolean hasIt = false;
        // Repeats the element conditions of isElementsEnabled and adds the table check, but unlike
        // plotMeshes it does not check whether the shared color table data is active.
        if (domainType > 1 && enabled && colorExprData.isPlotEnabled()) {
            if (colorExprData.isColorTableUsed()) {
                hasIt = true;
            }
        }
        return hasIt;
    }

    /**
     * Adds the color expression's render properties to the given set; type 1 adds nothing.
     */
    public void loadWireframeProps(FlProperties props) {
        if (domainType > 1) {
            colorExprData.addRenderProps(props);
        }
    }

    public void saveProps(FlProperties props) {
        // Written as on or off; for higher types, the expression settings and the wireframe flag
        // follow, and then the color.
        props.addProp(domainTypeName + "plot", FlStringUtil.onOff(enabled),
                      6);
        if (domainType > 1) {
            colorExprData.saveProps(props);
            props.addProp("meshwire" + domainTypeName + "plot",
                          FlStringUtil.onOff(wireframeEnabled), 6);
        }
        colorData.saveProps(props);
    }

    public void loadProps(ParsedProperties props, ModelImporter io, String dataRef)
            throws FlException {
        if (props.getProp(domainTypeName + "plot") != null) {
            // Only the exact value "on" turns the flag on; any other value turns it off, and a
            // missing key keeps the current flag.
            enabled = props.getProp(domainTypeName + "plot").getValue().equals("on");
        }
        if (domainType > 1) {
            colorExprData.loadProps(props, io, dataRef);
            if (props.getProp("meshwire" + domainTypeName + "plot") != null) {
                wireframeEnabled = props.getProp("meshwire" + domainTypeName +
                                                 "plot").getValue().equals("on");
            }
        }
        colorData.loadProps(props, io, dataRef);
    }

    /**
     * 2D turns on both the master and wireframe flags, using a wireframe color and an
     * element-colored expression for higher types. 3D hides type 3 by default but prepares its
     * expression and wireframe, turns type 2 fully on and turns type 1 on. Any other dimension
     * count turns the type on with the default color.
     */
    private void initDefaults() {
        if (nsDims == 2) {
            enabled = true;
            wireframeEnabled = true;
            if (domainType == 1) {
                colorData.setColor(FlColor.DEFAULT_COLOR);
            } else {
                colorData.setColor(FlColor.WIREFRAME_COLOR);
                colorExprData.getColorData().setColor(FlColor.ELEMENT_COLOR);
            }
        } else if (nsDims == 3) {
            // In 3D, colorData, which is the wireframe color for higher types, starts with the
            // default color rather than the wireframe color used in 2D.
            colorData.setColor(FlColor.DEFAULT_COLOR);
            if (domainType == 3) {
                enabled = false;
                colorExprData.setPlotEnabled(true);
                wireframeEnabled = true;
                colorExprData.getColorData().setColor(FlColor.WIREFRAME_COLOR);
            } else if (domainType == 2) {
                enabled = true;
                colorExprData.setPlotEnabled(true);
                wireframeEnabled = true;
                colorExprData.getColorData().setColor(FlColor.ELEMENT_COLOR);
            } else if (domainType == 1) {
                enabled = true;
            }
        } else {
            enabled = true;
            colorData.setColor(FlColor.DEFAULT_COLOR);
        }
    }

    public void actionPerformed(ActionEvent ae) {
        // toggles the wireframe check box on and off again
        if (elementsCheckBox.isSelected() && !wireCheckBox.isSelected()) {
            // Setting the checkbox on and then off leaves its final state unchanged.
            wireCheckBox.setSelected(true);
            wireCheckBox.setSelected(false);
        }
    }
}
