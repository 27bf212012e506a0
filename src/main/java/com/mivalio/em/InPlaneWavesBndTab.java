/*
 * Builds the boundary-conditions tab of an in-plane wave dialog, laying out the rows of labels and
 * edit fields that each boundary type, source type, wave type and periodicity type needs. The
 * equation formulation and the time/harmonic flags of the application mode decide which rows exist
 * and which field components they edit. Groups that are never visible together are placed on the
 * same grid rows by resetting the row counter to a shared start row. The tags of each group's
 * controls are gathered into string lists. Only after all lists are filled are they registered
 * with the listboxes and checkboxes, so that a selection shows or enables just the matching rows.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

/**
 * Dialog tab whose whole layout and control wiring happen in the constructor; it keeps no fields
 * of its own.
 */
public class InPlaneWavesBndTab extends EquTab {

    /**
     * The application mode must be both an InPlaneWaves and an RfApplMode, because the casts below
     * throw ClassCastException otherwise; the formulation it returns must be non-null because
     * equals is called on it.
     */
    public InPlaneWavesBndTab(EquDlg equdlg, ApplMode appl) {
        super(equdlg, "coefficients_tab", "Conditions",
                "Boundary_sources_and_constraints");
        // Several sections reset this counter to tpnr or tpnr + 1 so that rows shown for different
        // selections overlay one another in the grid.
        int row = 0;	// Current row
        
        String formulation = ((InPlaneWaves) appl).getEquationFormulation();
        boolean ax = appl.getSDim().isAxisymmetric();
        boolean time = ((InPlaneWaves) appl).isTime();
        // The hybrid (wett), TE (wete) and TM (wetm) flags each match four formulation strings, so
        // at most one of them is true.
        boolean wett = formulation.equals("TETMH") || formulation.equals("TETMT")
                || formulation.equals("TETMS") || formulation.equals("TETME");
        boolean wete = formulation.equals("TEH") || formulation.equals("TET")
                || formulation.equals("TES") || formulation.equals("TEE");
        boolean wetm = formulation.equals("TMH") || formulation.equals("TMT")
                || formulation.equals("TMS") || formulation.equals("TME");
        // Steady state means the mode is neither harmonic nor time dependent.
        boolean steadystate = !((RfApplMode) appl).isHarmonic() && !time;
        
        // When true, the excitation checkboxes and the H0/E0 rows below beta are not built, so
        // portaton1 and portaton2 stay null; every later use of them is guarded by the same flag.
        boolean allspecify = (formulation.equals("TMS") || formulation.equals("TES") ||
                              formulation.equals("TETMS") || (steadystate));
        
        // The Es edit below stores its value under the default out-of-plane name but is tagged and
        // labelled with the current one.
        String defaultAxisym = appl.getSDim().defaultSDim().getOutOfPlane();
        String axisym = appl.getSDim().getOutOfPlane();
        String pAxisym = SDim.getPhi(axisym);
        int[] ip = appl.getSDim().inPlaneIndices();
        int iax = appl.getSDim().outOfPlaneIndex();
        int sct = appl.getSDimMax();
        String[] dims = appl.getSDim().getSDim();
        // Hybrid modes get one edit per coordinate name; TE and TM vector rows get sct edits,
        // indexed through the in-plane indices ip.
        int pct = (wett) ? dims.length : sct;
        ///////////////////////////////////////////////////
        // Boundary type
        String[][] tmp;
        // Returns two parallel arrays that become the listbox entries; the same call is repeated
        // below for the source, wave and periodicity listboxes.
        tmp = appl.getValidBoundaryTypes("type");
        EquListbox typeL = new EquListbox(equdlg, "type_list_boundary", "type", 0, 0,
                tmp[0], tmp[1], new UpdateDomainDiffValues(equdlg, appl, sct - 1));
        // Boundary type selector on row 0; the controls it shows or enables are registered near
        // the end of the constructor.
        addRow(row++, null, "Boundary_condition:", typeL, null);
        ///////////////////////////////////////////////////
        // Port
        row++;
        // First row after the boundary type row and one blank row; the port, field and periodicity
        // groups all start here.
        int tpnr = row;  // top port number row
        // The Unit column exists only when the dialog has units, so the Description tag sits at
        // index 3 with units and at index 2 without.
        String[] hlp = equdlg.hasUnits() ? new String[]{"Name", "Value", "Unit", "Description"}
                : new String[]{"Name", "Value", "Description"};
        // Header tag sets for the field group, the periodicity group and the port excitation
        // group.
        String[] fliphlp2 = FlApiUtil.addStringAfter(hlp, "_field");
        String[] fliphlp3 = FlApiUtil.addStringAfter(hlp, "_field2");
        String[] fliphlp4 = FlApiUtil.addStringAfter(hlp, "_port");
            
        // port holds the port-number row; portphi, porti and porte hold the extra tags shown for
        // the "port", "lport" and "cport" boundary types.
        FlStringList port = new FlStringList();
        FlStringList portphi = new FlStringList();
        FlStringList porti = new FlStringList();
        FlStringList porte = new FlStringList();
        // Mode-specification lists are skipped only for time-dependent TE; the same condition
        // guards the lport/cport enable calls near the end.
        if (!wete || !time) {
            portphi.addAll(new String[]{"modespec_list", "modespec_list_descr"});
            porti.addAll(new String[]{"lportspec_list", "lportspec_list_descr"});
        }
        FlStringList pcol1 = new FlStringList();
        FlStringList pcol2 = new FlStringList();
        // Starting with the header tags means that showing pcol3 also shows its header row.
        FlStringList pcol3 = new FlStringList(fliphlp4);

        EquCheck portaton1 = null, portaton2 = null;
            
        port.addAll(Em_Util.addEditRow(row++, this, equdlg, "portnr",
                appl.getCoeffDescr(sct-1, "portnr") + ":",
                new EquEdit(equdlg, "portnr_edit", "portnr"), "").toArray());
        // Excitation rows exist only when values are not fully specified. Both checkboxes go on
        // one row, and the Quantity header follows on the next row.
        if (!allspecify) {
            portaton1 = new EquCheck(equdlg, "inport_check", "inport",
                    "Wave_excitation_at_this_port");
            portaton2 = new EquCheck(equdlg, "inport_check2", "inport",
                    "Voltage_generator_at_this_port");
            portphi.add(portaton1.getTag());
            porti.add(portaton2.getTag());
            if (!wete || !time)
                porte.addAll(new String[]{"lportspec_list", "lportspec_list_descr"});
            addRow(row, portaton1, null, (EquControl) null, null);
            addRow(row++, portaton2, null, (EquControl) null, null);
            addHeaders(row++, new EquString[] { null, 
                new EquString(equdlg, pcol3.get(0), "Quantity"), null, 
                new EquString(equdlg, pcol3.get(1), "Value/Expression"),
                equdlg.hasUnits() ? new EquString(equdlg, pcol3.get(2), "Unit") : null,
                new EquString(equdlg, pcol3.get(equdlg.hasUnits() ? 3 : 2), "Description")});
            // Pin and Vin share one grid row; portaton1 shows the power column and portaton2 shows
            // the voltage column, so only the checked kind appears.
            if (!time)
                pcol1.addAll(Em_Util.addEditRow(row, this, equdlg, "powerpower",
                    "#<html>P<sub>in", new EquEdit(equdlg, "portpower_edit", "Pport"), 
                    appl.getCoeffDescr(sct-1, "Pport")).toArray());
            pcol2.addAll(Em_Util.addEditRow(row++, this, equdlg, "portvoltage",
                    "#<html>V<sub>in", new EquEdit(equdlg, "portvoltage_edit", "V0"), 
                    appl.getCoeffDescr(sct-1, "V0")).toArray());
            // The phase row is shared by both excitation kinds, because pcol3 is merged into both
            // checkbox show lists.
            if (!time)
                pcol3.addAll(Em_Util.addEditRow(row++, this, equdlg, "portphase",
                    "#<html>\u03A6<sub>P", new EquEdit(equdlg, "portphase_edit", "Pphase"), 
                    appl.getCoeffDescr(sct-1, "Pphase")).toArray());
        }

        // Field rows reuse the port rows, since only one boundary type's controls are visible at a
        // time.
        row = tpnr;
        
        addHeaders(row++, new EquString[] {
            null, new EquString(equdlg, fliphlp2[0], "Quantity"), 
            null, new EquString(equdlg, fliphlp2[1], "Value/Expression"),
            equdlg.hasUnits() ? new EquString(equdlg, fliphlp2[2], "Unit") : null,
            new EquString(equdlg, fliphlp2[equdlg.hasUnits() ? 3 : 2], "Description")});
      
        // These lists start with the field header tags, so any type that shows them also shows the
        // header.
        FlStringList h0 = new FlStringList(fliphlp2);   // H0
        FlStringList h02 = new FlStringList(fliphlp2);  // H02
        FlStringList hhh0 = new FlStringList(fliphlp2); // H03
        // These lists collect only the tags of the single H03 and E03 edits, so "EE0" and "HH0"
        // can each enable just one of the combined row's edits.
        FlStringList ee0_0 = new FlStringList();
        FlStringList hh0_0 = new FlStringList();
        EquEdit[] editsH0 = new EquEdit[pct];
        EquEdit[] editsH02 = new EquEdit[pct];
        // sH0 accumulates the HTML label, while oldsH0 keeps the bare prefix for building other
        // labels.
        String sH0 = "#<html>";
        String oldsH0 = sH0;
        // TE edits the in-plane H vector, TM a single out-of-plane H component, and the final
        // branch edits every coordinate component.
        if (wete) {
            for (int i = 0; i < pct; i++)
                editsH02[i] = new EquEdit(equdlg, "H02_edit" + (i+1), "H0", new int[]{ip[i]});
            sH0 += "<b>H</b><sub>0";
        } else if (wetm) {
            // Replaces the pct-sized arrays with single out-of-plane edits for TM.
            editsH0 = new EquEdit[]{new EquEdit(equdlg, "H0" + axisym + "_edit", "H0", new int[]{iax})};
            editsH02 = new EquEdit[]{new EquEdit(equdlg, "H02" + axisym + "_edit", "H0", new int[]{iax})};
            sH0 += "H<sub>0" + pAxisym;
            // H0 goes one row below the H02 row; beta's list reuses it later so the "M" type shows
            // it beneath beta.
            if (!time && !allspecify)
                h0.addAll(Em_Util.addEditRow(row+1, this, equdlg, "H0",
                sH0, editsH0, appl.getCoeffDescr(sct-1, "H0")).toArray());
        } else {
            // Hybrid mode
            EquEdit[] editsH0E0 = {
                    new EquEdit(equdlg, "H0_edit" + (iax+1), "H0", new int[]{iax}),
                    new EquEdit(equdlg, "E0_edit" + (iax+1), "E0", new int[]{iax})};
            EquEdit[] editsH03 = {
                    new EquEdit(equdlg, "H03_edit" + (iax+1), "H0", new int[]{iax}),
                    new EquEdit(equdlg, "E03_edit" + (iax+1), "E0", new int[]{iax})};
            // The combined H/E label of the hybrid H03 and H0 rows is built from the bare prefix.
            String sH03 = oldsH0 + "H<sub>0" + pAxisym + "</sub>, E<sub>0" + pAxisym;
            for (int i = 0; i < pct; i++) {
                editsH02[i] = new EquEdit(equdlg, "H02_edit" + (i+1), "H0", new int[]{i});
                // Each component adds a closing "</sub>, "; the next statement removes the final
                // two characters, leaving the last component's label ending in "</sub>".
                sH0 += "H<sub>0" + SDim.getPhi(dims[i]) + "</sub>, ";
            }
            sH0 = sH0.substring(0, sH0.length() - 2);

            // In the hybrid non-time case, the H03 row holds both the H and E out-of-plane edits
            // and is shown for "EE0", "HH0" and "EH".
            if (!time) {
                hhh0.addAll(Em_Util.addEditRow(row, this, equdlg, "H03",
                        sH03, editsH03, "Magnetic_and_electric_fields").toArray());
                hh0_0.add("H03_edit" + (iax+1));
                ee0_0.add("E03_edit" + (iax+1));
                if (!allspecify)
                    h0.addAll(Em_Util.addEditRow(row+1, this, equdlg, "H0",
                        sH03, editsH0E0, "Magnetic_and_electric_fields").toArray());
            }
        }
        // Built for every formulation, on the first field row; it is shown for the "H" boundary
        // type.
        h02.addAll(Em_Util.addEditRow(row, this, equdlg, "H02",
                sH0, editsH02, appl.getCoeffDescr(sct-1, "H0")).toArray());
        
        // Surface current
        FlStringList js = new FlStringList();
        EquEdit[] editsJs = new EquEdit[pct];
        String sJs = oldsH0;
        boolean makeJs = true;
        // TE and non-time hybrid get one out-of-plane Js edit; time hybrid gets every component;
        // time TM gets the in-plane vector. Non-time TM gets no Js row, so js stays empty.
        if (wete || (wett && !time)) {
            editsJs = new EquEdit[]{new EquEdit(equdlg, "Js0" + axisym + "_edit", "Js0", new int[]{iax})};
            sJs += "J<sub>s" + pAxisym;
        } else if (time && wett) {
            for (int i = 0; i < pct; i++) {
                editsJs[i] = new EquEdit(equdlg, "Js0_edit" + (i+1), "Js0", new int[]{i});
                sJs += "Js<sub>0" + SDim.getPhi(dims[i]) + "</sub>, ";
            }
            sJs = sJs.substring(0, sJs.length() - 2);
        } else if (time && wetm) {
            for (int i = 0; i < pct; i++)
                editsJs[i] = new EquEdit(equdlg, "Js0_edit" + (i+1), "Js0", new int[]{ip[i]});
            sJs += "<b>J</b><sub>s";
        } else
            makeJs = false;
        if (makeJs) {
            js.addAll(Em_Util.addEditRow(row, this, equdlg, "Js",
                    sJs, editsJs, appl.getCoeffDescr(sct-1, "Js0")).toArray());
            // Header tags are appended after the row so that "Js" also shows the field header.
            js.addAll(fliphlp2);
        }
        // Electric field
        FlStringList ee0 = new FlStringList(fliphlp2);  // E0
        FlStringList ee02 = new FlStringList(fliphlp2); // E02
        EquEdit[] editsE0 = new EquEdit[pct];
        EquEdit[] editsE02 = new EquEdit[pct];
        String sE0 = "#<html>";
        String oldsE0 = sE0;
        // TM edits the in-plane E vector, TE the out-of-plane component, and the final branch
        // every component. E02 is always built, while E0 is placed one row lower.
        if (wetm) {
            for (int i = 0; i < pct; i++) {
                editsE0[i] = new EquEdit(equdlg, "E0_edit" + (i+1), "E0", new int[]{ip[i]});
                editsE02[i] = new EquEdit(equdlg, "E02_edit" + (i+1), "E0", new int[]{ip[i]});    
            }
            sE0 += "<b>E</b><sub>0";
            // For TM, the E0 row exists only when time dependent.
            if (time)
                ee0.addAll(Em_Util.addEditRow(row+1, this, equdlg, "E0",
                        sE0, editsE0, appl.getCoeffDescr(sct-1, "E0")).toArray());
        } else if (wete) {
            editsE0 = new EquEdit[]{new EquEdit(equdlg, "E0" + axisym + "_edit", "E0", new int[]{iax})};
            editsE02 = new EquEdit[]{new EquEdit(equdlg, "E02" + axisym + "_edit", "E0", new int[]{iax})};
            sE0 += "E<sub>0" + pAxisym;
            // For TE, the E0 row exists whenever values are not fully specified, including
            // non-time cases; beta's list picks it up.
            if (!allspecify)
                ee0.addAll(Em_Util.addEditRow(row+1, this, equdlg, "E0",
                        sE0, editsE0, appl.getCoeffDescr(sct-1, "E0")).toArray());
        } else {
            for (int i = 0; i < pct; i++) {
                editsE0[i] = new EquEdit(equdlg, "E0_edit" + (i+1), "E0", new int[]{i});
                editsE02[i] = new EquEdit(equdlg, "E02_edit" + (i+1), "E0", new int[]{i});
                sE0 += "E<sub>0" + SDim.getPhi(dims[i]) + "</sub>, ";
            }
            // Same trailing ", " trim as for the H label.
            sE0 = sE0.substring(0, sE0.length() - 2);
            if (time)
                ee0.addAll(Em_Util.addEditRow(row+1, this, equdlg, "E0",
                        sE0, editsE0, appl.getCoeffDescr(sct-1, "E0")).toArray());
        }
        ee02.addAll(Em_Util.addEditRow(row, this, equdlg, "E02",
            sE0, editsE02, appl.getCoeffDescr(sct-1, "E0")).toArray());

        // Vector potential
        FlStringList aa0 = new FlStringList(fliphlp2); // A0
        FlStringList aa02 = new FlStringList(fliphlp2); // A02
        EquEdit[] editsA0 = new EquEdit[pct];
        EquEdit[] editsA02 = new EquEdit[pct];
        String sA0 = "#<html>";

        // Vector potential rows exist only when time dependent: A02 on the field row and A0 one
        // row below, with the same TE/TM/hybrid component choice as E.
        if (time) {
            if (wete) {
                editsA0 = new EquEdit[]{new EquEdit(equdlg, "A0" + axisym + "_edit", "A0",
                            new int[]{iax}) };
                editsA02 = new EquEdit[]{ new EquEdit(equdlg, "A02" + axisym + "_edit", "A0",
                            new int[]{iax})};
                sA0 += "A<sub>0" + pAxisym;
            } else if (wetm) {
                for (int i = 0; i < pct; i++) {
                    editsA0[i] = new EquEdit(equdlg, "A0_edit" + (i+1), "A0", new int[]{ip[i]});                   
                    editsA02[i] = new EquEdit(equdlg, "A02_edit" + (i+1), "A0", new int[]{ip[i]});                  
                }
                sA0 += "<b>A</b><sub>0";
            } else {
                for (int i = 0; i < pct; i++) {
                    editsA0[i] = new EquEdit(equdlg, "A0_edit" + (i+1), "A0", new int[]{i});
                    editsA02[i] = new EquEdit(equdlg, "A02_edit" + (i+1), "A0", new int[]{i});
                    sA0 += "A<sub>0" + SDim.getPhi(dims[i]) + "</sub>, ";
                }
                sA0 = sA0.substring(0, sA0.length() - 2);
            }
            aa02.addAll(Em_Util.addEditRow(row, this, equdlg, "A02",
                sA0, editsA02, appl.getCoeffDescr(sct-1, "A0")).toArray());
            aa0.addAll(Em_Util.addEditRow(row+1, this, equdlg, "A0",
                sA0, editsA0, appl.getCoeffDescr(sct-1, "A0")).toArray());            
        }
        // surface resistance Es = Zs*Js
        FlStringList esrow = new FlStringList();
        FlStringList eta = new FlStringList();
        // Surface impedance rows exist only for non-time TE or hybrid. Starting at tpnr + 1, Es
        // lands on tpnr + 1 and eta on tpnr + 2.
        if (!time && (wete || wett)) {
            esrow.addAll(Em_Util.addEditRow(row++, this, equdlg, "Es",
                    "#<html>E<sub>s" + pAxisym, 
                    new EquEdit(equdlg, "Es" + axisym + "_edit", "Es" + defaultAxisym),
                    appl.getCoeffDescr(sct-1, "Es" + defaultAxisym)).toArray());
            // Header tags are added to the Es list so that both "IM" and "sIM" show the header.
            esrow.addAll(fliphlp2);
            eta = Em_Util.addEditRow(row++, this, equdlg, "eta",
                    "#\u03B7", new EquEdit(equdlg, "eta_edit", "eta"),
                    appl.getCoeffDescr(sct-1, "eta"));
        }
        
        // beta starts right below the field header, at tpnr + 1.
        row = tpnr + 1;

        // propagation constant beta
 
        FlStringList beta = new FlStringList(fliphlp2);
        if (!time) {
            if (wete) {
                beta.addAll(Em_Util.addEditRow(row++, this, equdlg, "beta",
                        "#\u03B2", new EquEdit(equdlg, "beta_edit", "betaTE"),
                        appl.getCoeffDescr(sct-1, "betaTE")).toArray());
            } else if (wetm) {
                beta.addAll(Em_Util.addEditRow(row++, this, equdlg, "beta",
                        "#\u03B2", new EquEdit(equdlg, "beta_edit", "betaTM"),
                        appl.getCoeffDescr(sct-1, "betaTM")).toArray());
            } else {
                // Hybrid shows both TM and TE propagation constants in one row.
                EquEdit[] betaedits = { new EquEdit(equdlg, "betaTM_edit", "betaTM"),
                    new EquEdit(equdlg, "betaTE_edit", "betaTE")};
                beta.addAll(Em_Util.addEditRow(row++, this, equdlg, "beta",
                    "#<html>\u03B2<sub>TM</sub>, \u03B2<sub>TE</sub>",
                    betaedits, appl.getCoeffDescr(sct-1, "betaTE") + "s_hybrid_mode").toArray());
            }
            // Appending the E0 or H0 tags (built at tpnr + 2) makes the "M" type show that field
            // row directly below beta.
            if (!allspecify) {
                if (wete)
                    beta.addAll(ee0.toArray());
                else if (wetm || wett)
                    beta.addAll(h0.toArray());
            }
        }

        // source field, wave type, source point (cylindrical wave only)
        
        row = tpnr + 1;
        FlStringList srctype = new FlStringList();
        // The source header is included only when not axisymmetric.
        if (!ax)
            srctype.addAll(fliphlp2);
        tmp = appl.getValidBoundaryTypes("srctype");
        EquListbox stEquData= new EquListbox(equdlg, "srctype_list", "srctype", tmp[0], tmp[1]);
        
        // Source field row on tpnr + 1, built for time-dependent modes or for non-axisymmetric
        // modes that are not fully specified.
        if (time || (!ax && !allspecify))
            srctype.addAll(Em_Util.addEditRow(row++, this, equdlg, "srctype",
                "Source_field:", stEquData, null).toArray());
    
        // After a source row, row is tpnr + 2; adding 1 skips tpnr + 2, which holds the H0/E0/A0
        // rows shown by the source lists, so wave type lands on tpnr + 3. Non-time axisymmetric
        // builds no source row: row tpnr + 1 minus 1 puts wave type on tpnr. Non-time,
        // non-axisymmetric and fully specified leaves it on tpnr + 1.
        row += (!ax && !allspecify) ? 1 : (time) ? 1 : (ax) ? -1 : 0;
        tmp = appl.getValidBoundaryTypes("wavetype");
        EquListbox wtEquData = new EquListbox(equdlg, "wavetype_list", "wavetype", 
                tmp[0], tmp[1]);
        
        // The wave type row goes into the same srctype list, so the "SC" boundary type shows it
        // too.
        if (!time)
            srctype.addAll(Em_Util.addEditRow(row++, this, equdlg, "wavetype",
                "Wave_type:", wtEquData, null).toArray());

        FlStringList Hsource = new FlStringList();
        FlStringList Esource = new FlStringList();
        FlStringList Asource = new FlStringList();
        // Axisymmetric modes give the H source no H0 row; the E and A sources always include their
        // tpnr + 2 row.
        if (!ax)
            Hsource.addAll(h0.toArray());
        Esource.addAll(ee0.toArray());
        Asource.addAll(aa0.toArray());
        
        // One direction edit per space dimension; its tags are appended to all three source lists,
        // so every source type shows it.
        if (time || (!ax && !allspecify)) {
            EquEdit[] editskdir = new EquEdit[sct];
            for (int i = 0; i < sct; i++)
                editskdir[i] = new EquEdit(equdlg, "kdir_edit" + (i+1), "kdir", new int[]{i});

            String[] res = Em_Util.addEditRow(row++, this, equdlg, "kdir",
                "#<html><b>k</b>", editskdir, appl.getCoeffDescr(sct-1, "kdir")).toArray();
            Esource.addAll(res);
            Hsource.addAll(res);
            Asource.addAll(res);
        }
        
        // spherical or cylindical wave
        FlStringList cylwave = new FlStringList();        
        // Source point row for non-time, non-axisymmetric modes, shown only for the "cyl" wave
        // type.
        if (!time && !ax) {
            EquEdit[] editssrcpnt = new EquEdit[sct];
            for (int i = 0; i < sct; i++)
                editssrcpnt[i] = new EquEdit(equdlg, "srcpnt_edit" + (i+1), "srcpnt", new int[]{i});
            
            cylwave.addAll(Em_Util.addEditRow(row++, this, equdlg, "srcpnt",
                "#<html><b>r</b><sub>0", editssrcpnt, appl.getCoeffDescr(sct-1, "srcpnt")).toArray());
        }
        
        // floquet periodicity
        row = tpnr;
        FlStringList periodic = new FlStringList();
        tmp = appl.getValidBoundaryTypes("pertype");
        EquListbox ptEquData = new EquListbox(equdlg, "pertype_list", "pertype", tmp[0], tmp[1]);
        periodic = Em_Util.addEditRow(row++, this, equdlg, "pertype", "Type_of_periodicity:",
            ptEquData, null);
        EquEdit EquData = new EquEdit(equdlg, "pernr_edit", "index");
        periodic.addAll(Em_Util.addEditRow(row++, this, equdlg, "pernr", "Periodic_pair_index:",
                EquData, "").toArray());
            
        EquCheck jrinbox = new EquCheck(equdlg, "chsrcdst_check", "chsrcdst",
                "Change_source_and_destination_order");
        periodic.add(jrinbox.getTag());
        addRow(row++, jrinbox, null, (EquControl) null, null);

        FlStringList floquekper = new FlStringList();

        // The wave-vector header and the kper row exist only when not time dependent; kper shares
        // the header's next row.
        if (!time) {
            addHeaders(row++, new EquString[] { null, 
                new EquString(equdlg, fliphlp3[0], "Quantity"), null, 
                new EquString(equdlg, fliphlp3[1], "Value/Expression"),
                equdlg.hasUnits() ? new EquString(equdlg, fliphlp3[2], "Unit") : null,
                new EquString(equdlg, fliphlp3[equdlg.hasUnits() ? 3 : 2], "Description")});
            EquEdit[] editskper = new EquEdit[sct];
            for (int i = 0; i < sct; i++)
                editskper[i] = new EquEdit(equdlg, "kper_edit" + (i+1), "kper", new int[]{i});

            floquekper = Em_Util.addEditRow(row, this, equdlg, "kper", 
                "#<html><b>k</b>", editskper, appl.getCoeffDescr(sct-1, "kper"));
            // The header tags go after the row so that the "floque" choice shows both.
            floquekper.addAll(fliphlp3);
        }
        typeL.setShowControls("Js", js.toArray());
        typeL.setShowControls("H", h02.toArray());
        typeL.setShowControls("E", ee02.toArray());
        typeL.setShowControls("SC", srctype.toArray());
        typeL.setShowControls("A", aa02.toArray());
        // "EE0", "HH0" and "EH" show the same combined row; the enable lists below decide which of
        // its edits are editable.
        typeL.setShowControls("EE0", hhh0.toArray());
        typeL.setShowControls("HH0", hhh0.toArray());
        typeL.setShowControls("EH", hhh0.toArray());
        typeL.setShowControls("M", beta.toArray());
        typeL.setShowControls("periodic", periodic.toArray());
        typeL.setEnableControls("EE0", ee0_0.toArray());
        typeL.setEnableControls("HH0", hh0_0.toArray());
        // hhh0 holds both edits plus the header tags, so "EH" enables both fields.
        typeL.setEnableControls("EH", hhh0.toArray());
        // Each port type shows the port-number row plus its own extra tags.
        typeL.setShowControls("port", FlStringUtil.merge(port.toArray(), portphi.toArray()));
        if (!wete || !time) {
            typeL.setEnableControls("lport", new String[]{"port_tab", "zref_edit"});
            typeL.setEnableControls("cport", new String[]{"port_tab"});
        }
        typeL.setShowControls("lport", FlStringUtil.merge(port.toArray(), porti.toArray()));
        typeL.setShowControls("cport", FlStringUtil.merge(port.toArray(), porte.toArray()));
        
        stEquData.setShowControls("E", Esource.toArray());
        stEquData.setShowControls("H", Hsource.toArray());
        stEquData.setShowControls("A", Asource.toArray());        
        stEquData.setShowControls("EH", Hsource.toArray());
        // "I" reuses the E source rows for TE and the H source rows otherwise.
        stEquData.setShowControls("I", (wete) ? Esource.toArray() : Hsource.toArray());
        stEquData.setEnableControls("E", Esource.toArray());
        stEquData.setEnableControls("A", Asource.toArray());
        stEquData.setEnableControls("H", Hsource.toArray());
        stEquData.setEnableControls("EH", Hsource.toArray());
                
        wtEquData.setShowControls("cyl", cylwave.toArray());
        
        ptEquData.setShowControls("floque", floquekper.toArray());
        
        // Voltage/phase ports
        if (!allspecify)
            portaton2.setShowControls(FlStringUtil.merge(pcol3.toArray(), pcol2.toArray()));

        if (!time) {
            if (!allspecify) {
                // The wave-excitation checkbox shows the shared phase row and the power row.
                portaton1.setShowControls(FlStringUtil.merge(pcol3.toArray(), pcol1.toArray()));
                // Registers the inport checkbox with the dialog-level enable list, using the two
                // listed numbers.
                equdlg.setEnableControls(new int[] { 2, 50 }, new String[] { "inport_check", });
            }
            typeL.setEnableControls("port", new String[] { "port_tab" });

            // TM enables the H0 row for "M". TE and hybrid enable the impedance tab, show Es for
            // "IM" and eta plus Es for "sIM", and enable E0 (TE) or H0 and E0 (hybrid) for "M".
            if (!wete && !wett) {
                typeL.setEnableControls("M", h0.toArray());
                typeL.setEnableControls("IM", new String[] { "impedance_tab" });
            } else {
                typeL.setEnableControls("IM", new String[] { "impedance_tab" });
                typeL.setShowControls("IM", esrow.toArray());
                typeL.setShowControls("sIM", FlStringUtil.merge(eta.toArray(), esrow.toArray()));
                if (!wett)
                    typeL.setEnableControls("M", ee0.toArray());
                else
                    typeL.setEnableControls("M", FlStringUtil.merge(h0.toArray(), ee0.toArray()));
            }
        }
    }
}
