/*
 * Keeps the enabled flag and the expression (default "1") as committed values, with a check box
 * and a text field that hold edits until saveState. getCheckBox can build the check box on its
 * own, and getPanel then reuses that same instance. addRenderProps adds the expression only when
 * selection is enabled, while saveProps always writes both keys.
 */
package com.mivalio.post;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.controls.FlLocale;
import com.mivalio.parser.ParsedProperties;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Element selection of plots: when enabled, only elements where the logical expression
 * "ellogic" holds are plotted. Saved under "useellogic" and "ellogic".
 */
public class PostElSelData {

  private boolean enabled;
  private String expr = "1";
  private JPanel panel;
  private JCheckBox box;
  private JTextField field;

  public boolean isEnabled() {
    return enabled;
  }

  public JCheckBox getCheckBox() {
    // Built on first call; getPanel adds this same box, so a box fetched earlier also appears in
    // the panel.
    if (box == null)
      box = new JCheckBox(FlLocale.getString("Element_selection"), enabled);
    return box;
  }

  public JPanel getPanel() {
    if (panel == null) {
      panel = new JPanel();
      field = new JTextField(expr, 20);
      panel.add(getCheckBox());
      panel.add(field);
    }
    return panel;
  }

  public void saveState() {
    // Controls are read only once the panel exists; a box fetched through getCheckBox alone is not
    // read here.
    if (panel != null) {
      enabled = box.isSelected();
      expr = field.getText().trim();
    }
  }

  public void restoreState() {
    if (panel != null) {
      box.setSelected(enabled);
      field.setText(expr);
    }
  }

  public void addRenderProps(FlProperties props) {
    if (enabled)
      props.addProp("ellogic", expr, 6);
  }

  public void saveProps(FlProperties props) {
    props.addProp("useellogic", enabled ? "on" : "off", 6);
    props.addProp("ellogic", expr, 6);
  }

  public void loadProps(ParsedProperties props, ModelImporter io, String dataRef) {
    // Any value other than "on" disables selection; the later restoreState shows the loaded values
    // if the panel exists.
    if (props.getProp("useellogic") != null)
      enabled = props.getProp("useellogic").getValue().equals("on");
    if (props.getProp("ellogic") != null)
      expr = props.getProp("ellogic").getValue();
    restoreState();
  }
}
