/*
 * Opens one or more equation tabs in a separate non-modal window owned by the dialog. The window
 * is built on the first click and kept; later clicks only refresh, repack and show it again. While
 * the window is showing, each update of this button also updates the tabs, so a hidden window is
 * brought up to date only when it is next opened.
 */
package com.mivalio.api.client;

import com.mivalio.controls.FlLocale;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A button that opens further tabs of the equation dialog in a window of their own (e.g.
 * "Artificial Diffusion..."). Their controls edit the dialog's local equation like any other.
 */
public class EquTabDlgButton extends EquControl {

  private final JButton button;
  private final EquTab[] tabs;
  private final String title;
  /**
   * Null until the first open; Close only hides it, so the tabs' components stay inside this
   * window.
   */
  private JDialog window;

  public EquTabDlgButton(EquFrame dlg, String tag, EquTab tab, String label) {
    this(dlg, tag, new EquTab[] {tab}, label, label);
  }

  public EquTabDlgButton(EquFrame dlg, String tag, EquTab tab, String title, String label) {
    this(dlg, tag, new EquTab[] {tab}, title, label);
  }

  public EquTabDlgButton(EquFrame dlg, String tag, EquTab[] tabs, String title, String label) {
    super(dlg, tag, null, -1, 0);
    this.tabs = tabs;
    this.title = title;
    button = new JButton(FlLocale.getString(label));
    button.setName(tag);
    button.addActionListener(e -> open());
  }

  @Override
  public JComponent getComponent() {
    return button;
  }

  private void open() {
    if (window == null) {
      // The last argument false makes the window non-modal, so the main dialog stays usable; any
      // "..." in the title text is dropped.
      window = new JDialog(dlg, FlLocale.getString(title).replace("...", ""), false);
      JComponent content;
      if (tabs.length == 1) {
        tabs[0].finish();
        content = tabs[0].getComponent();
      } else {
        JTabbedPane pane = new JTabbedPane();
        for (EquTab t : tabs) {
          // finish adds the closing glue row; it returns at once for a tab that has already been
          // finished.
          t.finish();
          pane.addTab(FlLocale.getString(t.getLabel()), t.getComponent());
        }
        content = pane;
      }
      JButton close = new JButton(FlLocale.getString("Close"));
      close.setName("close");
      close.addActionListener(e -> window.setVisible(false));
      JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      south.add(close);
      window.getContentPane().add(content, BorderLayout.CENTER);
      window.getContentPane().add(south, BorderLayout.SOUTH);
    }
    // Refreshing before pack lets the window size itself to the rows that are visible now.
    updateTabs();
    window.pack();
    window.setLocationRelativeTo(dlg);
    window.setVisible(true);
  }

  @Override
  public void update() {
    super.update();
    if (window != null && window.isVisible()) {
      updateTabs();
    }
  }

  private void updateTabs() {
    for (EquTab t : tabs) {
      boolean visible = t.isVisible();
      t.getComponent().setVisible(visible);
      if (visible) {
        t.update();
      }
    }
  }
}
