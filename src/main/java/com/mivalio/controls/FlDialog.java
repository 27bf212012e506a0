package com.mivalio.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A dialog with a tag, a title from a message key and a main panel laid out in rows and
 * columns. Controls are found by their tags (component names) once storeControls has collected
 * them. OK runs applyAction and closes the dialog when it succeeds; Apply runs applyAction;
 * Cancel closes. update fills the controls before the dialog shows.
 */
public class FlDialog extends JDialog {

  /** createOkCancel flag: add an Apply button. */
  public static final int APPLY = 1;

  private final String tag;
  private final FlGridBagPanel mainPanel = new FlGridBagPanel();
  private final Map<String, Component> controls = new HashMap<>();

  public FlDialog(Frame owner, String tag, String titleKey) {
    super(owner, FlLocale.getString(titleKey));
    this.tag = tag;
    init();
  }

  public FlDialog(Dialog owner, String tag, String titleKey) {
    super(owner, FlLocale.getString(titleKey));
    this.tag = tag;
    init();
  }

  private void init() {
    setName(tag);
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
  }

  public String getTag() {
    return tag;
  }

  public FlGridBagPanel getMainPanel() {
    return mainPanel;
  }

  /**
   * The OK and Cancel buttons (tags "ok", "cancel"), with Apply ("apply") when flags has APPLY
   * and Help ("help") when showHelpButton says so.
   */
  public JPanel createOkCancel(int flags) {
    JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    FlButton ok = new FlButton("ok", "OK");
    ok.addActionListener(e -> {
      if (applyAction(e)) {
        setVisible(false);
      }
    });
    p.add(ok);
    getRootPane().setDefaultButton(ok);
    FlButton cancel = new FlButton("cancel", "Cancel");
    cancel.addActionListener(e -> setVisible(false));
    p.add(cancel);
    if ((flags & APPLY) != 0) {
      FlButton apply = new FlButton("apply", "Apply");
      apply.addActionListener(this::applyAction);
      p.add(apply);
    }
    if (showHelpButton()) {
      FlButton help = new FlButton("help", "Help");
      help.addActionListener(e -> JOptionPane.showMessageDialog(this,
          FlLocale.getString("Help_topic#" + getDocRoot() + "/" + tag), getTitle(),
          JOptionPane.INFORMATION_MESSAGE));
      p.add(help);
    }
    return p;
  }

  /** Collects the named components of the dialog so that they can be found by tag. */
  public void storeControls() {
    controls.clear();
    collect(getContentPane());
  }

  private void collect(Container c) {
    for (Component child : c.getComponents()) {
      if (child.getName() != null) {
        controls.put(child.getName(), child);
      }
      if (child instanceof Container) {
        collect((Container) child);
      }
    }
  }

  /** Fills the controls, lays the dialog out and shows it. */
  public void showDialog() {
    update();
    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
  }

  /** Fills the controls from the current state; a dialog with state overrides this. */
  public void update() {
    storeControls();
  }

  /** Applies the dialog's settings; returns false to keep the dialog open. */
  public boolean applyAction(ActionEvent event) {
    return true;
  }

  public boolean showHelpButton() {
    return false;
  }

  /** The documentation root of the dialog's help. */
  public String getDocRoot() {
    return "";
  }

  public Component getComponent(String tag) {
    Component c = controls.get(tag);
    if (c == null) {
      storeControls();
      c = controls.get(tag);
    }
    return c;
  }

  public FlTextArea getTextArea(String tag) {
    return (FlTextArea) getComponent(tag);
  }

  public FlTextField getTextField(String tag) {
    return (FlTextField) getComponent(tag);
  }

  public FlCheckBox getCheckBox(String tag) {
    return (FlCheckBox) getComponent(tag);
  }

  public FlLabel getLabel(String tag) {
    return (FlLabel) getComponent(tag);
  }

  public FlButton getButton(String tag) {
    return (FlButton) getComponent(tag);
  }
}
