/*
 * Builds the domain-equation text for the dialog from the constitutive-relation type of the first
 * selected domain. The type is cached in oldConstrel, so repeated calls with the same type return
 * without calling setEqu.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelation;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;

public class ElectrostaticsGeneralized_EquDescr extends EquDescription {
  private EquDlg dlg;
  private ApplMode app;
  private String oldConstrel;
  
  public ElectrostaticsGeneralized_EquDescr(ApplMode app, EquDlg dlg) {
    super(1);
    this.app = app;
    this.dlg = dlg;
  }
  
  public void update() {
    String type = "dummy";  // Force first update
    ConstitutiveRelation constrelE = ConstitutiveRelationElectric.Instance();
    Equ locE = this.dlg.getLocalEqu();
    int[] doms = this.dlg.getSelInd();
    String dim = this.app.getDim()[0];
    if (doms.length > 0) {
      Coeff constRel = constrelE.getCoeff(locE);
      if (constRel != null) {
        type = constRel.get(doms[0]).get();
      }
    } else {
      type = "dummy";
    }
    // Unlike the boundary text, this one depends only on the type, so any repeat is skipped. With
    // no selection, "dummy" is cached and falls through to the last branch.
    if (type.equals(this.oldConstrel)) {
      return;
    }
    String s = "-\u2207" + "\u2219"; 
    // The scalar type shows vacuum permittivity with P. The general type shows epsilonr with D_r.
    // Every other value shows epsilonr with only Je.
    if (type.equals("(" + constrelE.getScalarType() + ")")) {
      s += "((" + '\u03C3' + "+" + '\u03B5' + "<sub>0</sub>/T)\u2207" +
           this.app.getDim()[0] + " - (" + "<b>J</b><sup>e</sup> + <b>P</b>/T)) = " +
           '\u03C1' + "<sub>0</sub>/T</html>";
    } else if(type.equals("(" + constrelE.getGeneralType() + ")")) {
      s += "((" + '\u03C3' + "+" + '\u03B5' + "<sub>0</sub>" + '\u03B5' + 
             "<sub>r</sub>/T)\u2207" + this.app.getDim()[0] + " - (" + "<b>J</b>" +
             "<sup>e</sup> + <b>D</b><sub>r</sub>/T)) = " +
           '\u03C1' + "<sub>0</sub>/T</html>";
    } else {
      s += "((" + '\u03C3' + "+" + '\u03B5' + "<sub>0</sub>" + '\u03B5' + 
          "<sub>r</sub>/T)\u2207" + this.app.getDim()[0] + " - <b>J</b><sup>e</sup>) = " +
          '\u03C1' + "<sub>0</sub>/T</html>";      
    }
    this.setEqu(new String[]{ s });
    this.oldConstrel = type;
  }
}
