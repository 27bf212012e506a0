/*
 * Modal dialog that collects a device name, its terminals and a value, formats them as a netlist
 * line, or as a .SUBCKT/.ENDS pair for model links, and appends the result to the spicecommands
 * text area of its parent dialog. The integer type indexes deviceTypeNames and selects the title,
 * the labels, whether the value field is needed and the line's prefix letter. open reuses an
 * already registered instance by changing its type and otherwise creates one; update clears and
 * relabels the fields, and applyAction validates the input and writes the text.
 */
package com.mivalio.em.io;

import com.mivalio.controls.FlDialog;
import com.mivalio.controls.FlGridBagPanel;
import com.mivalio.controls.FlLabel;
import com.mivalio.controls.FlLocale;
import com.mivalio.controls.FlTextField;
import com.mivalio.gui.DialogManager;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.SelectedFile;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;

public class AddDeviceDlg extends FlDialog {

    /**
     * Positions are the type codes used throughout, so type must lie in 0 to 8 or the title lookup
     * throws.
     */
    public static final String[] deviceTypeNames =
    {"Resistor", "Capacitor", "Inductor", "Source",
     "Link_to_Current_Model", "Link_to_Model_File",
     "Voltage_Source", "Current_Source", "Subcircuit_Instance"
     };

    private int type;
    /**
     * Parent dialog whose spicecommands text area is read and replaced by applyAction.
     */
    private FlDialog dlg;

    public AddDeviceDlg(FlDialog dlg, int type) {
        super(dlg, "adddevicedlg", "Create_" + deviceTypeNames[type]);
        this.type = type;
        this.dlg = dlg;
        setModal(true);
        layoutControls();
        storeControls();
        showDialog();
    }

    private void layoutControls() {
        FlGridBagPanel main = getMainPanel();
        int row = 0;

        main.setFill(GridBagConstraints.HORIZONTAL);
        main.add(new FlLabel("linkname_str", getNameLabelText()), row, 0);
        // Each row++ after a field moves the next label and field to a new grid row; the component
        // names are the keys later used to look the controls up.
        main.add(new FlTextField("linkname_edit",20), row++, 1);

        main.add(new FlLabel("Terminal_names:"), row, 0);
        main.add(new FlTextField("linknodes_edit",20), row++, 1);

        main.add(new FlLabel("value_str", getValueLabelText()), row, 0);
        main.add(new FlTextField("value_edit",20), row++, 1);
        main.setAlignment(GridBagConstraints.EAST);

        main.setFill(GridBagConstraints.NONE);
        main.add(createOkCancel(0), row++, 1);
    }

    public void update() {
        getTextField("linkname_edit").setText("");
        getTextField("linknodes_edit").setText("");
        getTextField("value_edit").setText("");

        setTitle(FlLocale.getString("Create_" + deviceTypeNames[type]));
        getLabel("linkname_str").setLocalizedText(getNameLabelText());
        // Type 5 relabels OK because confirming it opens a file chooser instead of finishing
        // directly.
        getButton("ok").setLocalizedText(type == 5 ? "Select_File..." : "OK");

        if (hasValueField()) {
            getLabel("value_str").setEnabled(true);
            getTextField("value_edit").setEnabled(true);
            getLabel("value_str").setLocalizedText(getValueLabelText());
        } else {
            getLabel("value_str").setEnabled(false);
            getTextField("value_edit").setEnabled(false);
        }
    }

    public boolean applyAction(ActionEvent ev) {
        String name = getTextField("linkname_edit").getText().trim();
        // Commas become spaces, so a,b and a b both give space-separated terminals.
        String nodes = FlStringUtil.strReplace(getTextField("linknodes_edit").getText().trim(), ",", " ");
        String value = getTextField("value_edit").getText().trim();
        // && binds tighter than ||, so the value is required only for types that use it.
        if (name.equals("") || nodes.equals("") || hasValueField() && value.equals("")) {
            MessageDlg.show("One_or_more_edit_fields_are_empty");
            return false;
        }
        StringBuffer text = new StringBuffer();
        // The new text starts as the existing commands plus a newline; the whole area is replaced
        // only after the device line is built.
        text.append(dlg.getTextArea("spicecommands").getText()).append("\n");
        try {
            switch (type) {
            case 0: // Resistor
                // The R prefix is skipped only if the name already starts with R and is longer
                // than one character: 1 gives R1, R5 stays R5, and R alone gives RR.
                text.append(name.startsWith("R") && name.length() > 1 ? "" : "R")
                    .append(name).append(" ").append(nodes).append(" ").append(value).append("\n");
                break;
            case 1: // Capacitor
                text.append(name.startsWith("C") && name.length() > 1 ? "" : "C")
                    .append(name).append(" ").append(nodes).append(" ").append(value).append("\n");
                break;
            case 2: // Inductor
                text.append(name.startsWith("L") && name.length() > 1 ? "" : "L")
                    .append(name).append(" ").append(nodes).append(" ").append(value).append("\n");
                break;
            case 4: // Link_to_Current_Model
                // note that the value field is not used
                text.append(".SUBCKT ").append(name).append(" ").append(nodes.trim()).append(" ").append("COMSOL: *\n");
                text.append(".ENDS\n");
                break;
            case 5: // Link_to_Model_File
                SelectedFile fileHandle = FlUtil.selectFile(dlg, "Select_Model_File",
                        new int[]{10},
                        10, 1020,
                        FlLocale.getString("Create_Link"), null, null);
                // If the chooser returns null, nothing is appended, but the area is still
                // rewritten with the extra newline and true is returned.
                if (fileHandle != null) {
                    File modelFile = fileHandle.getFile();
                    text.append(".SUBCKT ").append(name).append(" ").append(nodes).append(" ").append("COMSOL: \"")
                        .append(modelFile.toString()).append("\"\n");
                    text.append(".ENDS\n");
                }
                break;
            case 6: // Voltage Source
                text.append(name.startsWith("V") && name.length() > 1 ? "" : "V")
                    .append(name).append(" ").append(nodes).append(" ").append(value).append("\n");
                break;
            case 7: // Current Source
                text.append(name.startsWith("I") && name.length() > 1 ? "" : "I")
                    .append(name).append(" ").append(nodes).append(" ").append(value).append("\n");
                break;
            case 8: // Subcircuit Instance
                text.append(name.startsWith("X") && name.length() > 1 ? "" : "X")
                    .append(name).append(" ").append(nodes).append(" ").append(value).append("\n");
                break;
            }
        } catch (Exception ex) {
            MessageDlg.show(ex.getMessage());
            return false;
        }
        dlg.getTextArea("spicecommands").setText(text.toString());
        return true;
    }

    public void setType(int type) {
        // Only the field changes; the labels and title follow once update runs.
        this.type = type;
    }

    private String getNameLabelText() {
        switch (type) {
        case 4:
        case 5:return "Subcircuit_reference_name:";
        default:return "Device_instance_name:";
        }
    }

    private String getValueLabelText() {
        switch (type) {
        case 8:return "Subcircuit_reference_name:";
        default:return "Device_value:";
        }
    }

    private boolean hasValueField() {
        return type != 4 && type != 5;
    }

    public static void open(FlDialog dlg, int type) {
        // A registered instance gets the new type before it is shown again; a new dialog is
        // created only when show returns false.
        if (DialogManager.get("adddevicedlg") != null) {
            ((AddDeviceDlg)DialogManager.get("adddevicedlg")).setType(type);
        }
        if (!DialogManager.show("adddevicedlg"))
            DialogManager.set(new AddDeviceDlg(dlg, type));
    }

}
