package com.mivalio.api.client;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;

/**
 * The valid values of a coefficient that depend on the kind of the selected domains: exterior
 * domains (kind 0), interior ones (3) or interior ones between different materials (50), as the
 * mode's specification gives them (AppSpec.getValidValues).
 */
public class UpdateDomainDiffValues {

  private final EquFrame dlg;
  private final ApplMode mode;
  private final int edim;
  private AppSpec spec;

  public UpdateDomainDiffValues(EquFrame dlg, ApplMode mode, int edim) {
    this.dlg = dlg;
    this.mode = mode;
    this.edim = edim;
  }

  /** The kind of the selection: 50 or 3 when such domains are selected, else 0. */
  public int getDomainKind() {
    if (dlg.isDomainTypeSelected(50)) {
      return 50;
    }
    return dlg.isDomainTypeSelected(3) ? 3 : 0;
  }

  /**
   * {values, labels} of a coefficient for the selected domains (those of exterior domains where
   * the coefficient's values do not depend on the kind), or null when any is valid.
   */
  public String[][] getValidValues(String coeff) {
    if (spec == null) {
      spec = mode.appSpec();
    }
    for (String name : spec.getDomainDiffValues(mode, edim)) {
      if (name.equals(coeff)) {
        return spec.getValidValues(mode, edim, coeff, getDomainKind());
      }
    }
    return spec.getValidValues(mode, edim, coeff, 0);
  }
}
