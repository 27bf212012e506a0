/*
 * Builds a dialog tab of editable harmonic coefficients for a mode that has a bias mode. A
 * coefficient gets edit rows only when the mode's override map contains it and, for most
 * coefficients, the bias mode's coupled map does not. Names found in both maps are gathered into a
 * string shown in a closing info row instead. The row index grows by one per added row, and the
 * edit count per vector or tensor row follows sDimMax or the given magnetic and electric component
 * counts.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlStringList;

import java.util.HashMap;

public class MixedModeHarmonicTab extends EquTab
{
  public MixedModeHarmonicTab(EquDlg dlg, AcdcApplMode mode, String title, String descr, int magneticComponents, int electricComponents) {
    super(dlg, "harmonic_tab", title, descr);
    int sDimMax = mode.getSDimMax();
    String defaultOutOfPlane = mode.getSDim().defaultSDim().getOutOfPlane();
    String outOfPlane = mode.getSDim().getOutOfPlane();
    mode.getSDim();
    String phi = SDim.getPhi(outOfPlane);
    AcdcApplMode biasMode = mode.getBiasApplMode();
    // Without a bias mode the tab keeps only what the super constructor set up, with no headers or
    // rows.
    if (biasMode == null)
      return; 
    HashMap<Object, Object> biasCoeffs = biasMode.getBiasing().getCoupledMap();
    HashMap<Object, Object> harmonicCoeffs = mode.getBiasing().getOverrideMap();
    int row = 0;
    // Each biased entry is appended as ", name"; the info row later drops the first character, so
    // v and d biased give ", <b>v</b>, d", which becomes " <b>v</b>, d".
    String biasedNames = "";
    FlStringList[] lists = new FlStringList[5];
    for (int k = 0; k < lists.length; k++)
      lists[k] = new FlStringList(); 
    addHeaders(row++, new String[] { "Quantity", null, null, "Value/Expression", "Description" });
    EquEdit[] edits;
    // v gets one edit per space component, bound to index k of coefficient v, with 1-based edit
    // names such as v_edit1.
    if (!biasCoeffs.containsKey("v") && harmonicCoeffs.containsKey("v")) {
      edits = new EquEdit[sDimMax];
      for (int k = 0; k < sDimMax; k++)
        edits[k] = new EquEdit(dlg, "v_edit" + (k + 1), "v", new int[] { k }); 
      addRow(row++, null, "#<html><b>v", edits, mode.getCoeffDescr(sDimMax, "v"));
    } else if (biasCoeffs.containsKey("v") && harmonicCoeffs.containsKey("v")) {
      biasedNames = biasedNames + ", <b>v</b>";
    } 
    if (harmonicCoeffs.containsKey("Je")) {
      // With a single electric component the current is edited as its out-of-plane component;
      // axisymmetric geometry shows a loop voltage row, and otherwise a potential difference row
      // plus L.
      if (electricComponents == 1) {
        if (mode.getSDim().isAxisymmetric()) {
          addRow(row++, null, "#<html>V<sub>loop", new EquEdit(dlg, "Vloop_edit", "Vloop"), mode.getCoeffDescr(sDimMax, "Vloop"));
        } else {
          addRow(row++, null, "#<html>\u0394V", new EquEdit(dlg, "deltaV_edit", "deltaV"), mode.getCoeffDescr(sDimMax, "deltaV"));
          if (!biasCoeffs.containsKey("L") && harmonicCoeffs.containsKey("L")) {
            addRow(row++, null, "#L", new EquEdit(dlg, "L_edit", "L"), mode.getCoeffDescr(sDimMax, "L"));
          } else if (biasCoeffs.containsKey("L")) {
            biasedNames = biasedNames + ", L";
          } 
        } 
        // The edit name uses the current out-of-plane coordinate while the bound coefficient uses
        // the default geometry's, so the coefficient name does not change when the coordinate
        // names do.
        addRow(row++, null, "#<html>J<sup>e</sup><sub>" + phi, new EquEdit(dlg, "Je" + outOfPlane + "_edit", "Je" + defaultOutOfPlane), mode.getCoeffDescr(sDimMax, "Je" + defaultOutOfPlane));
      } else {
        edits = new EquEdit[sDimMax];
        for (int k = 0; k < sDimMax; k++)
          edits[k] = new EquEdit(dlg, "Je_edit" + (k + 1), "Je", new int[] { k }); 
        addRow(row++, null, "#<html><b>J</b><sup>e", edits, mode.getCoeffDescr(sDimMax, "Je"));
      } 
    } 
    // Qj, like Je, skips the bias check; it is shown whenever overridden and is never added to
    // biasedNames.
    if (harmonicCoeffs.containsKey("Qj")) {
      addRow(row++, null, "#<html>Q<sub>j</sub>", new EquEdit(dlg, "Qj_edit", "Qj"), mode.getCoeffDescr(sDimMax, "Qj"));
    }
    if (!biasCoeffs.containsKey("d") && harmonicCoeffs.containsKey("d")) {
      addRow(row++, null, "#d", new EquEdit(dlg, "d_edit", "d"), mode.getCoeffDescr(sDimMax, "d"));
    } else if (biasCoeffs.containsKey("d") && harmonicCoeffs.containsKey("d")) {
      biasedNames = biasedNames + ", d";
    } 
    if (!biasCoeffs.containsKey("sigma") && harmonicCoeffs.containsKey("sigma")) {
      // sigma and epsilonr size their anisotropy edits by electricComponents, while mur below uses
      // magneticComponents; each call takes one row index.
      Anisotropy.addEdits(this, mode, dlg, sDimMax, electricComponents, row++, "sigma", "#\u03c3", false, "");
    } else if (biasCoeffs.containsKey("sigma") && harmonicCoeffs.containsKey("sigma")) {
      biasedNames = biasedNames + ", \u03c3";
    } 
    if (!biasCoeffs.containsKey("epsilonr") && harmonicCoeffs.containsKey("epsilonr")) {
      Anisotropy.addEdits(this, mode, dlg, sDimMax, electricComponents, row++, "epsilonr", "#<html>\u03b5<sub>r");
    } else if (biasCoeffs.containsKey("epsilonr") && harmonicCoeffs.containsKey("epsilonr")) {
      biasedNames = biasedNames + ", \u03b5<sub>r</sub>";
    } 
    // With several components the Dr edit count follows electricComponents, not sDimMax as for v
    // and Je.
    if (harmonicCoeffs.containsKey("Dr"))
      if (electricComponents == 1) {
        addRow(row++, null, "#<html>D<sub>r" + phi, new EquEdit(dlg, "Dr" + outOfPlane + "_edit", "Dr" + defaultOutOfPlane), mode.getCoeffDescr(sDimMax, "Dr" + defaultOutOfPlane));
      } else {
        EquEdit[] drEdits = new EquEdit[electricComponents];
        for (int k = 0; k < electricComponents; k++)
          drEdits[k] = new EquEdit(dlg, "Dr_edit" + (k + 1), "Dr", new int[] { k }); 
        addRow(row++, null, "#<html><b>D</b><sub>r", drEdits, mode.getCoeffDescr(sDimMax, "Dr"));
      }  
    if (!biasCoeffs.containsKey("mur") && harmonicCoeffs.containsKey("mur")) {
      Anisotropy.addEdits(this, mode, dlg, sDimMax, magneticComponents, row++, "mur", "#<html>\u03bc<sub>r");
    } else if (biasCoeffs.containsKey("mur") && harmonicCoeffs.containsKey("mur")) {
      biasedNames = biasedNames + ", \u03bc<sub>r</sub>";
    } 
    if (harmonicCoeffs.containsKey("Br")) {
      if (magneticComponents == 1) {
        addRow(row++, null, "#<html>B<sub>r" + phi, new EquEdit(dlg, "Br" + outOfPlane + "_edit", "Br" + defaultOutOfPlane), mode.getCoeffDescr(sDimMax, "Br" + defaultOutOfPlane));
      } else {
        edits = new EquEdit[magneticComponents];
        for (int k = 0; k < magneticComponents; k++)
          edits[k] = new EquEdit(dlg, "Br_edit" + (k + 1), "Br", new int[] { k }); 
        addRow(row++, null, "#<html><b>B</b><sub>r", edits, mode.getCoeffDescr(sDimMax, "Br"));
      } 
    }
    addSpacing(row++);
    // The biased names travel in the info text key after the '#'.
    addRow(row++, "Mixed-mode_harmonic_tab_info_text#" + biasedNames.substring(1), (EquControl)null, null);
  }
}
