/*
 * Holds the mesh plot settings that all domain types share: an element selection filter and a
 * kept-element fraction with its selection mode, both used only when the space dimension count
 * exceeds one, plus a color table that is always present. createPanel builds the widgets,
 * saveState copies widget values into the fields, and restoreState writes the fields back into the
 * widgets. addRenderProps turns the fields into render properties, while addKeepProps and
 * loadKeepProps write and read them as stored properties. When nsDims > 1, createPanel must run
 * before saveState or restoreState, because the fraction text field and type combo are only
 * created there.
 */
package com.mivalio.mesh;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.SDim;
import com.mivalio.controls.FlComboBox;
import com.mivalio.controls.FlGridBagPanel;
import com.mivalio.controls.FlLabel;
import com.mivalio.controls.FlTextField;
import com.mivalio.parser.ParsedProperties;
import com.mivalio.post.PostColorTableData;
import com.mivalio.post.PostElSelData;
import com.mivalio.post.PostTetPlot;
import com.mivalio.post.PostUtil;

import java.awt.GridBagConstraints;

public class MeshPlotOptions {

    private int nsDims;

    private PostElSelData elSelData;
    private PostColorTableData colorTableData;

    private FlTextField keepFractionField;
    private FlComboBox keepTypeCombo;

    private String keepFraction;
    private String keepType;

    public static final String[] keepTypeOptions = {
                                 "Randomly", "With_best_quality", "With_worst_quality"};

    public MeshPlotOptions(SDim sdim) {
        nsDims = sdim.getNSDims();

        // elSelData stays null in one dimension; every later use is guarded by nsDims > 1 or, in
        // isElSelEnabled, by a null check.
        if (nsDims > 1) {
            elSelData = new PostElSelData();
        }

        colorTableData = new PostColorTableData("mesh", "", false, false);
        colorTableData.setActive(true);

        // The value "1" means every element is kept; addRenderProps emits the keep properties only
        // when the stored text is not exactly "1".
        keepFraction = "1";     // default
        keepType = "random"; // default
    }

    public FlGridBagPanel createPanel() {
        FlGridBagPanel panel = new FlGridBagPanel();
        panel.setNoInsets();
        panel.setFill(GridBagConstraints.HORIZONTAL);

        if (nsDims > 1) {
            // filter
            panel.add(elSelData.getPanel(), 0, 0);
            elSelData.getCheckBox().setName("useellogic");

            // element fraction options
            FlGridBagPanel epanel = new FlGridBagPanel();
            epanel.add(new FlLabel("Fraction_of_elements_to_plot:"), 0, 0);
            epanel.add(new FlLabel("Select_elements"), 2, 0);

            keepFractionField = new FlTextField("meshkeep", 8);
            epanel.add(keepFractionField, 1, 0, 2);
            keepTypeCombo = new FlComboBox("meshkeeptype",
                                           keepTypeOptions,
                                           PostTetPlot.keepTypeNames);
            epanel.add(keepTypeCombo, 3, 0, 2);
            epanel.addBorder("Element_fraction");
            panel.add(epanel, 1, 0);
        }

        // color table options
        panel.add(colorTableData.getPanel(), 2, 0);

        return panel;
    }

    public void saveState() {
        if (nsDims > 1) {
            elSelData.saveState();
            // The text is taken as typed, with no numeric check, and is later compared as a
            // string.
            keepFraction = keepFractionField.getTextValue();
            keepType = keepTypeCombo.getSelectedValue();
        }
        colorTableData.saveState();
    }

    public void restoreState() {
        if (nsDims > 1) {
            elSelData.restoreState();
            keepFractionField.setText(keepFraction);
            keepTypeCombo.setSelectedValue(keepType);
        }
        colorTableData.restoreState();
    }

    public PostColorTableData getColorTableData() {
        return colorTableData;
    }

    public void addRenderProps(FlProperties props, int refine) {
        // The refine property is always written as "1"; the refine argument only reaches the
        // display-list entry through PostUtil.getDL.
        props.addProp("refine", "1", 1);
        props.addProp("cont", "off", 6);
        props.addProp("triangulate", "off", 6);
        props.addProp("dl", new int[][] {PostUtil.getDL(refine)});

        if (nsDims > 1) {
            // element filter
            elSelData.addRenderProps(props);

            // This is a string comparison, so "1.0" still counts as a partial fraction; for
            // example, "0.5" adds tetkeep 0.5, the current keep type and tetdata "qual".
            if (!keepFraction.equals("1")) {
                props.addProp("tetkeep", keepFraction, 3);
                props.addProp("tetkeeptype", keepType, 6);
                props.addProp("tetdata", "qual", 6);
            }

            // Face evaluation is requested only for three-dimensional models.
            if (nsDims == 3) {
                props.addProp("faceeval", "on", 6);
            }
        }
    }

    public void addKeepProps(FlProperties props) {
        if (nsDims > 1) {
            elSelData.saveProps(props);
            props.addProp("meshkeepfraction", keepFraction, 6);
            props.addProp("meshkeeptype", keepType, 6);

            // The color table settings are written only inside the nsDims > 1 branch, so a
            // one-dimensional model stores none of these properties.
            colorTableData.saveProps(props);
        }
    }

    public boolean isElSelEnabled() {
        if (elSelData != null) {
            return elSelData.isEnabled();
        } else {
            return false;
        }
    }

    public void loadKeepProps(ParsedProperties props, ModelImporter io, String dataRef) {
        if (nsDims > 1) {
            elSelData.loadProps(props, io, dataRef);

            // A missing key leaves the current value in place, so loading partial properties keeps
            // the earlier or default settings.
            if (props.getProp("meshkeepfraction") != null) {
                keepFraction = props.getProp("meshkeepfraction").getValue();
            }
            if (props.getProp("meshkeeptype") != null) {
                keepType = props.getProp("meshkeeptype").getValue();
            }
            colorTableData.loadProps(props, io, dataRef);
        }

    }
}
