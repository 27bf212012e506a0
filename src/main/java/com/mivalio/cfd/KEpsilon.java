/*
 * Defines a k-epsilon variant of the NavierStokes mode that offers no ModNavNode entries of its
 * own. It builds its default props and its AppSpec, and repairs models read from older versions.
 * The scalar and dependent-variable updates each apply a version-gated change first, then always
 * call the inherited follow-up step.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

public class KEpsilon extends NavierStokes {

  public KEpsilon(EmptyApplModeArgs args) {
    super(args);
  }

  public KEpsilon(ApplModeArgs args) {
    super(args);
  }

  /**
   * Static analysis with "k-epsilon" selected and every other switch passed as "Off".
   */
  public ApplProp[] defaultApplProp() {
    return this.createApplProps("static",
                                "Off", "Off", "Off", "Off", "k-epsilon", "Off");
  }

  public ModNavNode[] getModNavNodes(int sdim, String sdimstr) {
    return new ModNavNode[] {};
  }

  /**
   * The spec receives the maximum space dimension and the length of getDim().
   */
  public AppSpec appSpec() {
    int nlMax = this.getSDimMax();
    int nl = this.getDim().length;
    return new KEpsilon_Spec(nlMax, nl, this);
  }

  /**
   * This applies to isMivalio32OrOlder versions or isMivalio33 builds below 334. A stored Cd1 of
   * exactly "0.1256" becomes "1.44"; any other value becomes "(Cd1)/(Cmu)", e.g. "a" and "b" give
   * "(a)/(b)", simplified if CoreUtil.simplify succeeds. fixSigmakForOldVersion runs in every
   * case.
   */
  protected void updateScalarVariables(XFemImporter importer) {
    FlVersion version = importer.getMivalioVersion();
    if (version != null) {
      if (version.isMivalio32OrOlder() ||
          (version.isMivalio33() && version.build() < 334)) {
        Variables var = this.getVar();
        String cd1 = var.getScalarValue("Cd1");
        String cmu = var.getScalarValue("Cmu");
        String newCd1;
        if (cd1.equals("0.1256")) {
          newCd1 = "1.44";
        }
        else {
          newCd1 = "(" + cd1 + ")/(" + cmu + ")";
          try {
            newCd1 = CoreUtil.simplify(newCd1);
          }
          catch (FlException ex) {
            //keep the unsimplified expression
          }
        }
        var.set("Cd1", newCd1);
      }
    }
    this.fixSigmakForOldVersion(importer);
  }

  /**
   * Under the same build-334 test, "lm" lists lose index 2 in non-axisymmetric 2D and index 3 in
   * 3D. Other nodes in axisymmetric models get "w" inserted at index 2. updateDimForVersion then
   * always runs on the result.
   */
  public String[] updateDim(Fem fem, String[] suppDimel, String node, ModelImporter importer) {
    FlVersion version = importer.getMivalioVersion();
    suppDimel = suppDimel.clone();
    if (version != null && version != null) {
      if (version.isMivalio32OrOlder() ||
          (version.isMivalio33() && version.build() < 334)) {
        if (node.equals("lm")) {
          if (this.getSDim().getNSDims() == 2 && !this.getSDim().isAxisymmetric()) {
            suppDimel = FlStringUtil.removeString(suppDimel, 2);
          }
          else if (this.getSDim().getNSDims() == 3) {
            suppDimel = FlStringUtil.removeString(suppDimel, 3);
          }
        }
        else {
          if (this.getSDim().isAxisymmetric()) {
            suppDimel = FlStringUtil.addString(suppDimel, "w", 2);
          }
        }
      }
    }
    suppDimel = this.updateDimForVersion(suppDimel, node, importer);
    return suppDimel;
  }

  protected String updateClass(ModelImporter importer) {
    return null;
  }

  public RelImportInfo getRelImportInfo() {
    return null;
  }
}
