package com.mivalio.api.client;

import com.mivalio.api.server.Equ;

import javax.swing.JComponent;

/**
 * A tab of an equation dialog, as an application mode's getEquTabs gives them: a tag, a label
 * and a description (message keys), and the component it shows. The dialog shows a tab while
 * isVisible says so and updates it after every change of selection or value.
 */
public abstract class EquDlgTab {

  protected EquFrame dlg;
  private final String tag;
  private final String label;
  private final String descr;

  protected EquDlgTab(EquFrame dlg, String tag, String label, String descr) {
    this.dlg = dlg;
    this.tag = tag;
    this.label = label;
    this.descr = descr;
  }

  public String getTag() {
    return tag;
  }

  /** The message key of the tab's label. */
  public String getLabel() {
    return label;
  }

  /** The message key of the tab's description, or null. */
  public String getDescr() {
    return descr;
  }

  public abstract JComponent getComponent();

  /** Refreshes the tab's controls. */
  public abstract void update();

  /** Whether the tab shows: as the dialog's show rules for its tag say. */
  public boolean isVisible() {
    return dlg.isShownByRules(tag);
  }

  /** Whether the tab's controls may be enabled: as the dialog's enable rules for its tag say. */
  public boolean isEnabled() {
    return dlg.isEnabledByRules(tag);
  }

  /** Called once when the dialog has made all its tabs. */
  public void finish() {
  }

  /** Adapts the local equation to the tab before the dialog shows it; unchanged by default. */
  public Equ equ2Dlg(Equ equ) {
    return equ;
  }
}
