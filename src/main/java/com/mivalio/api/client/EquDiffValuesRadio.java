package com.mivalio.api.client;

import com.mivalio.api.server.ApplMode;

/**
 * A radio button whose value is valid only for some kinds of domains (see
 * UpdateDomainDiffValues): it is disabled while the selection does not allow its value.
 */
public class EquDiffValuesRadio extends EquRadio {

  private final UpdateDomainDiffValues diffValues;

  public EquDiffValuesRadio(EquFrame dlg, String tag, String coeff, String value, String label,
                            ApplMode mode, int edim) {
    super(dlg, tag, coeff, value, label);
    diffValues = new UpdateDomainDiffValues(dlg, mode, edim);
  }

  @Override
  protected boolean isEnabled(boolean enable) {
    String[][] valid = diffValues.getValidValues(coeff);
    if (valid == null) {
      return enable;
    }
    for (String v : valid[0]) {
      if (v.equals(value)) {
        return enable;
      }
    }
    return false;
  }
}
