package com.mivalio.api.client;

/**
 * The unit text of a row (literal text after '#'). It shows only when the dialog shows units and,
 * when it belongs to an edit field (by tag), only with that field.
 */
public class EquUnit extends EquString {

  private final String editTag;

  public EquUnit(EquFrame dlg, String text) {
    this(dlg, null, text, null);
  }

  public EquUnit(EquFrame dlg, String tag, String text, String editTag) {
    super(dlg, tag, text);
    this.editTag = editTag;
  }

  /** A unit whose text the caller formed from the base dimension powers baseDims. */
  public EquUnit(EquFrame dlg, String tag, String text, String editTag, int[] baseDims) {
    this(dlg, tag, text, editTag);
  }

  @Override
  public boolean isVisible() {
    if (!dlg.hasUnits() || !super.isVisible()) {
      return false;
    }
    EquControl edit = editTag == null ? null : dlg.getControl(editTag);
    return edit == null || edit.isVisible();
  }
}
