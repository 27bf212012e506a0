/*
 * Holds the coloring flags and expression, and owns a PostColorData named name + "elem" for the
 * uniform color, so that color is saved as "<name>elemcolor". The fields are the committed values.
 * The Swing controls built by getPanel only hold edits until saveState copies them back, and
 * restoreState pushes the fields into the controls. Before getPanel is called, saveState and
 * restoreState touch only the nested color. The setters also update the controls when they exist,
 * so loaded values show at once.
 */
package com.mivalio.post;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.controls.FlLocale;
import com.mivalio.parser.ParsedProperties;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Coloring of a plot: switched on or off, colored by an expression through the color table
 * (the element quality "qual" unless set) or in one color. Saved under "<name>plot...",
 * "<name>colortable" and "<name>expr".
 */
public class PostColorExprData {

  private final String name;
  private final PostColorData colorData;
  private boolean plotEnabled = true;
  private boolean colorTableUsed = false;
  private String expr = "qual";
  private JPanel panel;
  private JCheckBox plotBox;
  /**
   * Both buttons share one ButtonGroup, so selecting one unselects the other; they stay null until
   * getPanel runs.
   */
  private JRadioButton tableButton, colorButton;
  private JTextField exprField;

  public PostColorExprData(String name) {
    this.name = name;
    this.colorData = new PostColorData(name + "elem", "Color...", "Element_Color");
  }

  public PostColorData getColorData() {
    return colorData;
  }

  public boolean isPlotEnabled() {
    return plotEnabled;
  }

  public void setPlotEnabled(boolean on) {
    plotEnabled = on;
    if (plotBox != null)
      plotBox.setSelected(on);
  }

  public boolean isColorTableUsed() {
    return colorTableUsed;
  }

  public void setColorTableUsed(boolean on) {
    colorTableUsed = on;
    // getPanel creates both buttons together, so checking one guards both.
    if (tableButton != null) {
      tableButton.setSelected(on);
      colorButton.setSelected(!on);
    }
  }

  public JPanel getPanel() {
    if (panel == null) {
      panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      plotBox = new JCheckBox(FlLocale.getString("Element_color"), plotEnabled);
      tableButton = new JRadioButton(FlLocale.getString("Color_table"), colorTableUsed);
      colorButton = new JRadioButton(FlLocale.getString("Uniform_color"), !colorTableUsed);
      ButtonGroup g = new ButtonGroup();
      g.add(tableButton);
      g.add(colorButton);
      exprField = new JTextField(expr, 10);
      panel.add(plotBox);
      panel.add(tableButton);
      panel.add(exprField);
      panel.add(colorButton);
      panel.add(colorData.getPanel());
    }
    return panel;
  }

  public void saveState() {
    // Without a panel there are no controls to read, so only the nested color is committed.
    if (panel != null) {
      plotEnabled = plotBox.isSelected();
      colorTableUsed = tableButton.isSelected();
      expr = exprField.getText().trim();
    }
    colorData.saveState();
  }

  public void restoreState() {
    if (panel != null) {
      plotBox.setSelected(plotEnabled);
      tableButton.setSelected(colorTableUsed);
      colorButton.setSelected(!colorTableUsed);
      exprField.setText(expr);
    }
    colorData.restoreState();
  }

  /**
   * The evaluation properties of the coloring: the expression when the color table is used.
   */
  public void addRenderProps(FlProperties props) {
    // With coloring on and the table chosen, the default expr adds colorexpr = qual; in every
    // other case no property is added.
    if (plotEnabled && colorTableUsed)
      props.addProp("colorexpr", expr, 6);
  }

  public void saveProps(FlProperties props) {
    // All keys are written whatever the state; for name "mesh" they are meshplotexpr,
    // meshcolortable and meshexpr, followed by meshelemcolor from the nested color.
    props.addProp(name + "plotexpr", plotEnabled ? "on" : "off", 6);
    props.addProp(name + "colortable", colorTableUsed ? "on" : "off", 6);
    props.addProp(name + "expr", expr, 6);
    colorData.saveProps(props);
  }

  public void loadProps(ParsedProperties props, ModelImporter io, String dataRef) {
    // Each key is optional: a missing one keeps the current value, and any value other than "on"
    // counts as off.
    if (props.getProp(name + "plotexpr") != null)
      setPlotEnabled(props.getProp(name + "plotexpr").getValue().equals("on"));
    if (props.getProp(name + "colortable") != null)
      setColorTableUsed(props.getProp(name + "colortable").getValue().equals("on"));
    if (props.getProp(name + "expr") != null) {
      // expr has no setter, so the text field is updated here when it exists.
      expr = props.getProp(name + "expr").getValue();
      if (exprField != null)
        exprField.setText(expr);
    }
    colorData.loadProps(props, io, dataRef);
  }
}
