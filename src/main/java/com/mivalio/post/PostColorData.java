/*
 * Keeps a plot color as two values: color, the committed one that getColor returns and saveProps
 * writes, and chosen, the pending pick from the button's chooser dialog. saveState commits chosen,
 * and restoreState drops it and repaints the button. setColor and loadProps set both values at
 * once. The button and its panel are built on first request and then reused.
 */
package com.mivalio.post;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.controls.FlLocale;
import com.mivalio.parser.ParsedProperties;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

/**
 * A plot color with its button: the button opens a color chooser, saveState takes the chosen
 * color, restoreState shows the saved one. Saved under "<name>color" as [r,g,b] (0 to 1).
 */
public class PostColorData {

  private final String name;
  private final String buttonLabel;
  private final String titleKey;
  private Color color = Color.BLACK;
  /**
   * chosen follows the dialog and only becomes the saved color when saveState copies it over.
   */
  private Color chosen = Color.BLACK;
  private JButton button;
  private JPanel panel;

  public PostColorData(String name, String buttonLabel, String titleKey) {
    this.name = name;
    this.buttonLabel = buttonLabel;
    this.titleKey = titleKey;
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color c) {
    color = c;
    chosen = c;
    if (button != null)
      button.setBackground(c);
  }

  public JButton getColorButton() {
    if (button == null) {
      button = new JButton(FlLocale.getString(buttonLabel));
      button.setBackground(chosen);
      // A cancelled dialog returns null, so chosen and the button keep the previous color.
      button.addActionListener(e -> {
        Color c = JColorChooser.showDialog(button, FlLocale.getString(titleKey), chosen);
        if (c != null) {
          chosen = c;
          button.setBackground(c);
        }
      });
    }
    return button;
  }

  public JPanel getPanel() {
    if (panel == null) {
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      panel.add(getColorButton());
    }
    return panel;
  }

  public void saveState() {
    color = chosen;
  }

  public void restoreState() {
    chosen = color;
    if (button != null)
      button.setBackground(color);
  }

  public void saveProps(FlProperties props) {
    // For black the components are 0.0, so the stored value is "[0.0,0.0,0.0]".
    float[] c = color.getRGBColorComponents(null);
    props.addProp(name + "color", "[" + c[0] + "," + c[1] + "," + c[2] + "]", 9);
  }

  public void loadProps(ParsedProperties props, ModelImporter io, String dataRef) {
    if (props.getProp(name + "color") == null)
      return;
    // Strips the brackets and splits on commas or whitespace, so "[1.0, 0.5,0]" gives three parts.
    // Any other count leaves the color unchanged.
    String[] v = props.getProp(name + "color").getValue().replaceAll("[\\[\\]]", "").trim()
        .split("[,\\s]+");
    if (v.length == 3)
      setColor(new Color(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2])));
  }
}
