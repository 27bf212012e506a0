/*
 * Holds the selected table name (Rainbow by default), the reversed flag and the active flag, with
 * a panel built on first request whose combo box lists the BasicColorTable names. Edits in the
 * combo and check box stay in the controls until saveState copies them into the fields.
 * restoreState pushes the fields back. active only enables or disables the combo and is not saved.
 */
package com.mivalio.post;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.controls.FlLocale;
import com.mivalio.parser.ParsedProperties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The color table of plots: its name, whether it is reversed and whether it is active. Saved
 * under "<name>colortable" and "<name>colortablerev".
 */
public class PostColorTableData {

  private final String name;
  private final String title;
  private String table = "Rainbow";
  private boolean reversed;
  private boolean active;
  private JPanel panel;
  private JComboBox<String> tableCombo;
  private JCheckBox reverseBox;

  public PostColorTableData(String name, String title, boolean reversed, boolean active) {
    this.name = name;
    this.title = title;
    this.reversed = reversed;
    this.active = active;
  }

  public String getColorTableName() {
    return table;
  }

  public boolean isReversed() {
    return reversed;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean on) {
    active = on;
    // tableCombo exists exactly when panel does, since getPanel creates both.
    if (panel != null)
      tableCombo.setEnabled(on);
  }

  public JPanel getPanel() {
    if (panel == null) {
      panel = new JPanel();
      // An empty title gives a panel without a border.
      if (title.length() > 0)
        panel.setBorder(BorderFactory.createTitledBorder(FlLocale.getString(title)));
      tableCombo = new JComboBox<String>(BasicColorTable.names());
      // If table is not one of the listed names, the uneditable combo keeps its first item, and a
      // later saveState stores that item.
      tableCombo.setSelectedItem(table);
      tableCombo.setEnabled(active);
      reverseBox = new JCheckBox(FlLocale.getString("Reverse"), reversed);
      panel.add(tableCombo);
      panel.add(reverseBox);
    }
    return panel;
  }

  public void saveState() {
    if (panel != null) {
      table = (String) tableCombo.getSelectedItem();
      reversed = reverseBox.isSelected();
    }
  }

  public void restoreState() {
    if (panel != null) {
      tableCombo.setSelectedItem(table);
      reverseBox.setSelected(reversed);
    }
  }

  public void saveProps(FlProperties props) {
    // With the defaults and name "surf", this writes surfcolortable = Rainbow and
    // surfcolortablerev = off.
    props.addProp(name + "colortable", table, 6);
    props.addProp(name + "colortablerev", reversed ? "on" : "off", 6);
  }

  public void loadProps(ParsedProperties props, ModelImporter io, String dataRef) {
    if (props.getProp(name + "colortable") != null)
      table = props.getProp(name + "colortable").getValue();
    if (props.getProp(name + "colortablerev") != null)
      reversed = props.getProp(name + "colortablerev").getValue().equals("on");
    // A missing key keeps the current value; restoreState then shows the loaded values in an
    // existing panel.
    restoreState();
  }
}
