package com.mivalio.api.client;

/**
 * Updates a control from the dialog's state when the control updates: a control given an
 * UpdateEquControl hands itself and the first selected entry (-1 for none) to update.
 */
public abstract class UpdateEquControl {

  public abstract void update(EquControl control, int index);
}
