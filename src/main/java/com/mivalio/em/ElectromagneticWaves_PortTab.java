/*
 * Builds the "Port" tab of an equation dialog by placing labelled controls on a row grid, then
 * tying which rows are shown or enabled to the value picked in a listbox or radio group, so one
 * grid cell can hold several alternative rows. The first block covers mode specification, mode
 * type, mode number, incident field and propagation constant. The row counter then restarts at
 * zero for a lumped port block with impedance and geometry rows. The offered choices depend on
 * space dimension, formulation string, time or harmonic analysis, and which RF modes in the
 * current model offer port excitation.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.SDim;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class ElectromagneticWaves_PortTab extends EquTab {

  /**
   * The show-control calls at the end run last, once every row list they read has been filled.
   */
  public ElectromagneticWaves_PortTab(EquDlg dlg, ApplMode appl) {
    super(dlg, "port_tab", "Port", "Port_definition");
    int sd = appl.getSDimMax();
    int row = 0;
    String phi = SDim.getPhi(appl.getSDim().getOutOfPlane());

    int i_phi = appl.getSDim().outOfPlaneIndex();
    String suffix = (sd == 2) ? "port" : ""; // "port" in 2D, nothing in 3D
    String portshape = "";
    String f = (sd == 3) ? ((ElectromagneticWaves)appl).getEquationFormulation()
                          : ((InPlaneWaves)appl).getEquationFormulation();
    boolean axisymm = appl.getSDim().isAxisymmetric();
    // phasor removes the coaxial choice and, in 2D, the H0 row.
    boolean phasor = f.equals("TEH") || f.equals("TES");
    boolean eigenfrp = f.equals("ScE") || f.equals("ScH") || f.equals("TES")
                    || f.equals("TMS") || f.equals("TETMS");

    // && binds tighter than ||, so hide = (not time and not harmonic) or eigenfrp; a harmonic
    // "TES" mode hides, a time-dependent "TEH" mode does not.
    boolean hide = !((RfApplMode)appl).isTime() && !((RfApplMode)appl).isHarmonic() ||
                    eigenfrp;
    boolean isTime = ((RfApplMode)appl).isTime();

    ApplMode[] appls = CoreUtil.getCurrFem().getAppl();
    FlStringList applNames = new FlStringList();
    FlStringList applTags = new FlStringList();
    // Only RF modes offering port excitation can supply numeric mode data; labels are
    // abbreviations, values "#" plus the full name.
    for (int m = 0; m < appls.length; m++) {
      if (appls[m] instanceof RfApplMode && ((RfApplMode)appls[m]).portExcitation()) {
        applNames.add(appls[m].getAbbrev());
        applTags.add("#" + appls[m].getFullName());
      }
    }

    String[][] cc0 = appl.getValidValues(sd-1, "modespec");
    FlStringList modespecvalues = new FlStringList();
    FlStringList modelabelsvalues = new FlStringList();
    // cc0[0] holds values and cc0[1] matching labels; "numeric" is kept only with at least one
    // source mode and hide false, and "coaxial" only when not phasor, so "TEH" loses coaxial.
    for (int i = 0; i < cc0[0].length; i++) {
      if (!(cc0[0][i].equals("numeric") || cc0[0][i].equals("coaxial"))
        || (cc0[0][i].equals("numeric") && applTags.size() > 0 && !hide)
        || (cc0[0][i].equals("coaxial") && !phasor))
      {
        modespecvalues.add(cc0[0][i]);
        modelabelsvalues.add(cc0[1][i]);
      }
    }
    EquListbox modespec = new EquListbox(dlg,"modespec_list", "modespec",
      modespecvalues.toArray(), modelabelsvalues.toArray())
    {
      // A stored value missing from the filtered list, such as "numeric" with no source modes, is
      // replaced by "userdef", and the dialog is updated afterwards so dependent rows follow.
      public void setValue(CoeffValue cvalue) {
        boolean b = !FlStringUtil.contains(this.values, cvalue.getPlain(0, 0));
        if (b) cvalue.set("userdef");
        super.setValue(cvalue);
        if (b) dlg.update();
      }
    };
    this.addRow(
      row++,
      null,
      new EquString(dlg, modespec.getTag() + "_descr", "Mode_specification:"),
      null,
      modespec,
      null
    );
    if (sd == 3 && !hide) {
      cc0 = appl.getValidValues(sd-1, "sparammethod");
      EquListbox sparammethod = new EquListbox(dlg, "sparammethod_list", "sparammethod",
                                             cc0[0], cc0[1]);
      addRow(row++, null,
        new EquString(dlg, "sparammethod_list_descr", "S-parameter_output:"),
        null,
        sparammethod,
        null);
    }

    EquListbox rectmodetype = null;
    EquListbox usermodetype = null;
    EquListbox nummodetype = null;
    FlStringList rectrows = new FlStringList();
    FlStringList userdefrows = new FlStringList();
    FlStringList numrows = new FlStringList();
    // rectrows and userdefrows share one cell without advancing row, being alternatives; both
    // branches below advance row exactly once. Elsewhere the mode-type listboxes stay null, and
    // usermodetype is only used later in branches where it was built.
    if (sd == 3 || f.equals("TETMH") || f.equals("TETMS")) {
      cc0 = appl.getValidValues(sd-1, "rectmodetype");
      rectmodetype = new EquListbox(dlg, "rectmodetype_list", "rectmodetype",
                                               cc0[0], cc0[1]);
      cc0 = appl.getValidValues(sd-1, "usermodetype");
      usermodetype = new EquListbox(dlg, "usermodetype_list", "usermodetype",
                                               cc0[0], cc0[1]);
      cc0 = appl.getValidValues(sd-1, "nummodetype");
      // getValidValues may return null here, so null values and labels are passed on.
      nummodetype = new EquListbox(dlg, "nummodetype_list", "nummodetype",
                                               (cc0 == null) ? null : cc0[0], (cc0 == null) ? null : cc0[1]);
      rectrows = Em_Util.addEditRow(row, this, dlg, "rectmodetype", "Mode_type:", rectmodetype, null);
      userdefrows = Em_Util.addEditRow(row, this, dlg, "usermodetype", "Mode_type:", usermodetype, null);
      if (sd == 3 && !hide)
        numrows = Em_Util.addEditRow(row++, this, dlg, "nummodetype", "Mode_type:", nummodetype, null);
      else
        row++;
    }

    FlStringList modenumrows = new FlStringList();
    FlStringList circmodenumrows = new FlStringList();
    // Mode number rows also share one cell without advancing row; the numeric-data row and, in 3D
    // when not hidden, the incident-field row are placed on that same cell, each shown for a
    // different mode specification.
    if (sd == 3) {
      EquListbox modenum = null;
      EquListbox circmodenum = null;
      EquEdit emodenum = new EquEdit(dlg, "modenum_edit", "modenum");
      EquEdit ecircmodenum = new EquEdit(dlg, "circmodenum_edit", "circmodenum");
      String descr = "" + appl.getCoeffDescr(sd-1, "modenum") + ":";
      modenumrows = Em_Util.addEditRow(row, this, dlg, "modenum", descr, emodenum, null);
      circmodenumrows = Em_Util.addEditRow(row, this, dlg, "circmodenum", descr, ecircmodenum, null);
    } else {
      cc0 = appl.getValidBoundaryTypes("modenum");
      final EquListbox modenum =
        new EquListbox(dlg, "modenum_list", "modenum", cc0[0], cc0[1]);
      modenumrows = Em_Util.addEditRow(row, this, dlg, "modenum", "Mode_number:", modenum, null);
    }

    FlStringList fnumrows = new FlStringList();
    if (!hide)
      fnumrows = Em_Util.addEditRow(row, this, dlg, "applmode", "Use_numeric_data_from:",
        new EquListbox(dlg, "applmode_list", "applmode", applNames.toArray(), applTags.toArray()) {
            public void setValue(CoeffValue cvalue) {
              // With no source modes the value is left alone; otherwise an unknown value falls
              // back to the first source mode.
              if (values.length > 0) {
                if (!FlStringUtil.contains(values, cvalue.getPlain(0, 0)))
                  cvalue.set(values[0]);
              }
              super.setValue(cvalue);
            }
        }, null);

    // Incident electric and magnetic field
    FlStringList numberrows = new FlStringList();
    EquListbox mbsource_port = null;
    if (sd == 3 && !hide) {
      cc0 = appl.getValidBoundaryTypes("mbsource");
      mbsource_port =  new EquListbox(dlg, "mbsource_port_list", "mbsource",
                                      cc0[0], cc0[1]);
      numberrows = Em_Util.addEditRow(row++, this, dlg, "mbsource_port", "Incident_field:",
                            mbsource_port, null);
    }
    // incident magnetic field
    FlStringList h0rows = new FlStringList();
    // H0 does not advance row, so it shares its cell with E0; 3D gets one edit per component, 2D
    // one out-of-plane edit, omitted for phasor, hidden or time-dependent modes.
    EquEdit[] h0port = new EquEdit[sd];
    if (sd == 3 && !hide) {
      for (int i = 0; i < sd; i++)
        h0port[i] = new EquEdit(dlg, "H0_port_edit" + (i + 1), "H0", new int[] {i});
      h0rows = Em_Util.addEditRow(row, this, dlg, "H0_port", "#<html><b>H</b><sub>0", h0port,
                appl.getCoeffDescr(sd-1, "H0"));
    } else if (!phasor && !hide && !isTime) {
      h0rows = Em_Util.addEditRow(row, this, dlg, "H0_port", "#<html>H<sub>0" + phi,
                 new EquEdit(dlg, "H0_port_edit1", "H0", new int[] {i_phi}),
                 appl.getCoeffDescr(sd-1, "H0"));
    }

    // incident electric field
    FlStringList e0rows = new FlStringList();
    // When no E0 row is made, the else branch still advances row so the H0 cell is not reused.
    if (sd == 3 && !hide) {
      EquEdit[] e0port = new EquEdit[sd];
      for (int i = 0; i < sd; i++)
        e0port[i] = new EquEdit(dlg, "E0_port_edit" + (i + 1), "E0", new int[] {i});
      e0rows = Em_Util.addEditRow(row++, this, dlg, "E0_port", "#<html><b>E</b><sub>0", e0port,
                appl.getCoeffDescr(sd-1, "E0"));
    } else if (!f.equals("TMH") && !hide) {
      e0rows = Em_Util.addEditRow(row++, this, dlg, "E0_port", "#<html>E<sub>0" + phi,
                 new EquEdit(dlg, "E0_port_edit1", "E0", new int[] {i_phi}),
                 appl.getCoeffDescr(sd-1, "E0"));
    } else
      row++;

    // (beta0, nu0) choice
    EquRadio rf = new EquRadio(dlg, "cutofforbeta_radio_cutoff", "curofforbeta", "cutoff",
                               "Specify_cutoff_frequency");
    EquRadio rb0 = new EquRadio(dlg, "cutofforbeta_radio_beta0", "curofforbeta", "beta",
                                "Specify_beta0_and_nu0");
    EquRadio rb = new EquRadio(dlg, "cutofforbeta_radio_beta", "curofforbeta", "beta1",
                               "Specify_beta");
    // radiotags shows the whole radio group for user-defined modes.
    FlStringList radiotags = new FlStringList(new String[]{rf.getTag(), rb.getTag(), rb0.getTag()});

    // Below, β, νcutoff and β0 go on one cell and ν0 on the next; β and β0 both edit "beta" plus
    // suffix, and the radio choice decides which cell content appears.
    this.addRow(row++, rf, null, new EquControl[] {rb, rb0}, null);

    // beta
    FlStringList beta = Em_Util.addEditRow(row, this, dlg, "beta_port", "#<html>\u03B2",
      "beta" + suffix, appl.getCoeffDescr(sd-1, "beta" + suffix));
    // nu cutoff
    FlStringList nucutoff = Em_Util.addEditRow(row, this, dlg, "nucutoff", "#<html>\u03BD<sub>cutoff",
      "nucutoff", appl.getCoeffDescr(sd-1, "nucutoff"));

    // beta0
    FlStringList beta0 = Em_Util.addEditRow(row++, this, dlg, "beta0_port", "#<html>\u03B2<sub>0",
      "beta" + suffix, appl.getCoeffDescr(sd-1, "beta" + suffix));
    // nu0
    beta0.addAll(Em_Util.addEditRow(row++, this, dlg, "nu0", "#<html>\u03BD<sub>0",
      "nu0", appl.getCoeffDescr(sd-1, "nu0")).toArray());

    // The lumped port block is laid out from row 0 independently of the mode block.
    row = 0;
    cc0 = appl.getValidValues(sd-1, "lporttype");
    EquListbox lportspec = new EquListbox(dlg, "lportspec_list", "lporttype",
                                          cc0[0], cc0[1]);
    this.addRow(row++, null,
      new EquString(dlg, lportspec.getTag() + "_descr", "Port_type:"),
      null,
      lportspec,
      null);

    // The last header is the description tag in both layouts; the unit header is null without
    // units.
    String[] headers = dlg.hasUnits() ?
      new String[]{"Name_ptab", "Value_ptab", "Unit_ptab", "Description_ptab"} :
      new String[]{"Name_ptab", "Value_ptab", "Description_ptab"};

    this.addHeaders(row++, new EquString[]{
        null,
        new EquString(dlg, headers[0], "Quantity"),
        null,
        new EquString(dlg, headers[1], "Value/Expression"),
        dlg.hasUnits() ? new EquString(dlg, headers[2], "Unit") : null,
        new EquString(dlg, headers[headers.length - 1], "Description")
      });

    // Uniform and Coax
    FlStringList Z0rows = Em_Util.addEditRow(row++, this, dlg, "zref", "#<html>Z<sub>ref</sub>",
                                            "Z_ref",
                                            appl.getCoeffDescr(sd-1, "Z_ref"));
    // Adding header tags makes the column headings appear and disappear with Zref.
    Z0rows.addAll(headers);

    // Userdef
    FlStringList userdefrows2 = new FlStringList(Z0rows.toArray());
    // userdefrows2 starts as a copy of Zref plus headers, then gains wport, hport and one ah edit
    // per space dimension.
    userdefrows2.addAll(Em_Util.addEditRow(row++, this, dlg, "wport", "#<html>w<sub>port</sub>",
                                 "wport",
                                 appl.getCoeffDescr(sd-1, "wport")).toArray());
    userdefrows2.addAll(Em_Util.addEditRow(row++, this, dlg, "hport", "#<html>h<sub>port</sub>",
                                 "hport",
                                 appl.getCoeffDescr(sd-1, "hport")).toArray());
    EquEdit[] cah = new EquEdit[sd];
    for (int i = 0; i < sd; i++)
      cah[i] = new EquEdit(dlg, "ah_edit" + (i + 1), "ah", new int[] {i});
    userdefrows2.addAll(Em_Util.addEditRow(row++, this, dlg, "ah", "#<html><b>a</b><sub>h", cah,
              appl.getCoeffDescr(sd-1, "ah")).toArray());

    // portshape names the 2D analytic mode specification and stays empty in 3D, where it is
    // unused.
    if (sd == 2) {
      portshape =  axisymm ? "cylindric" : "analytic";
    }

    // Show and enable controls in the mode specification list
    if (sd == 3) {
      // 3D case:

      // Rectangular and circular
      modespec.setShowControls("rect", FlStringUtil.merge(rectrows.toArray(),
               modenumrows.toArray()));
      modespec.setShowControls("circular", FlStringUtil.merge(rectrows.toArray(),
               circmodenumrows.toArray()));

      // TE and TM mode types
      usermodetype.setShowControls("TE", radiotags.toArray());
      usermodetype.setShowControls("TM", radiotags.toArray());
      // mbsource_port was built under the same condition, so its use below cannot meet null.
      if (!hide) {
        modespec.setEnableControls("rect", new String[] {"sparammethod_list"});
        modespec.setEnableControls("coaxial", new String[] {"sparammethod_list"});

        modespec.setShowControls("numeric", FlStringUtil.merge(numrows.toArray(),
          fnumrows.toArray()));
        modespec.setEnableControls("numeric", new String[] {"sparammethod_list"});

        // Userdef
        modespec.setShowControls("userdef", FlStringUtil.merge(userdefrows.toArray(),
                               numberrows.toArray()));
        modespec.setEnableControls("userdef", new String[] {"sparammethod_list"});

        mbsource_port.setShowControls("E", e0rows.toArray());
        mbsource_port.setShowControls("H", h0rows.toArray());
      } else {
        modespec.setShowControls("userdef", userdefrows.toArray());
      }
    } else {
      // 2D case:

      if (!hide)
        modespec.setShowControls("numeric", fnumrows.toArray());

      // Outside "TETMH", user-defined 2D ports show the radio group plus H0 for "TMH", else E0.
      if (!f.equals("TETMH") && !hide) {
        modespec.setShowControls(portshape, modenumrows.toArray());
        modespec.setShowControls("userdef", FlStringUtil.merge(radiotags.toArray(),
                             (f.equals("TMH")) ? h0rows.toArray() : e0rows.toArray()));
      } else if (!hide) { // f = TETMH && !hide
        // Under "TETMH", usermodetype picks TE or TM, which shows E0 or H0 alongside the radio
        // group.
        modespec.setShowControls(portshape, FlStringUtil.merge(rectrows.toArray(),
        modenumrows.toArray()));
        modespec.setShowControls("userdef", userdefrows.toArray());

        usermodetype.setShowControls("TE", FlStringUtil.merge(radiotags.toArray(), e0rows.toArray()));
        usermodetype.setShowControls("TM", FlStringUtil.merge(radiotags.toArray(), h0rows.toArray()));
      }
      // Hidden mode has no incident field rows, so only mode numbers and the radio group appear.
      if (hide) {
        modespec.setShowControls(portshape, modenumrows.toArray());

        if (f.equals("TETMH"))
        {
          usermodetype.setShowControls("TE", radiotags.toArray());
          usermodetype.setShowControls("TM", radiotags.toArray());
        } else {
          modespec.setShowControls("userdef", radiotags.toArray());
        }
      }
    }
    // cutoff shows νcutoff, beta1 shows β, and beta shows β0 with ν0.
    rf.setShowControls(nucutoff.toArray());
    rb.setShowControls(beta.toArray());
    rb0.setShowControls(beta0.toArray());

    // Z refs
    lportspec.setShowControls("uniform", Z0rows.toArray());
    // uniform and coaxial show only Zref with headers; userdef adds width, height and ah.
    lportspec.setShowControls("coaxial", Z0rows.toArray());
    lportspec.setShowControls("userdef", userdefrows2.toArray());
  }
}
