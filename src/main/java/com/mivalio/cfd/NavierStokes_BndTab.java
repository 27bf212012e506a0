/*
 * Builds the boundary-conditions coefficients tab of a Navier–Stokes equation dialog, entirely in
 * one constructor. It reads the model's dimension, axisymmetry, two-phase, swirl and turbulence
 * settings, then lays out listboxes, edits, radios, checkboxes and images on a grid of rows. Most
 * quantity groups restart at the same row (firstRow), so the quantities of different conditions
 * share grid rows. The second half builds lists of control names and binds them to listbox values
 * through setShowControls. Control names such as "uw_edit" are the only link between the layout
 * half and those lists, so renaming a control means renaming it in both.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquImage;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringList;

/**
 * Has no fields of its own. Every control is a constructor local handed to the base tab through
 * addRow, addRows or addHeaders, and is later referred to only by its string name.
 */
public class NavierStokes_BndTab
extends EquTab {
    /**
     * The coefficient rows that reach the grid depend on what the model reports when this runs.
     * Any getSDimMax() other than 2 takes the three-component branches, which index sDimNames[2].
     * The name lists always read defaultSDimNames[0..1] and dim[0..1], so those arrays need at
     * least two entries.
     */
    public NavierStokes_BndTab(EquDlg equDlg, NavierStokes navierStokes) {
        super(equDlg, "coefficients_tab", "Coefficients", "Boundary_conditions");
        // Row 0 of the result feeds the listbox's first array argument and row 1 its second, so
        // the call must return at least two parallel rows.
        String[][] boundaryTypes = navierStokes.getValidBoundaryTypes("type");
        int sDimMax = navierStokes.getSDimMax();
        // Zero-based index of the space dimension, e.g. 1 for a 2D model. It is passed to every
        // getCoeffDescr call and to getValidValues for the turbulence types.
        int dimIndex = sDimMax - 1;
        String[] dim = navierStokes.getDim();
        String[] sDimNames = navierStokes.getSDim().sDimCompute();
        boolean axisymmetric = navierStokes.getSDim().isAxisymmetric();
        String[] defaultSDimNames = navierStokes.getSDim().defaultSDim().sDimCompute();
        // twophase is true for any value other than exactly "Off". usePhi narrows it to "cons" or
        // "noncons". Any other non-Off value gets the Vf0 and theta_w rows instead of the phi0,
        // theta and beta rows.
        boolean twophase = !navierStokes.getTwophase().equals("Off");
        boolean usePhi = twophase && (navierStokes.getTwophase().equals("cons") || navierStokes.getTwophase().equals("noncons"));
        // A missing "swirl" property counts as "Off". Some later tests call
        // navierStokes.getSwirl() directly instead of using this local.
        String swirl = navierStokes.getProp("swirl") != null ? navierStokes.getProp("swirl").get() : "Off";
        // Top-level selector. Its values are mapped at the end to the condition listbox that
        // belongs to each boundary type. Each listbox gets its own UpdateDomainDiffValues built
        // with the same dimension index.
        EquListbox typeListbox = new EquListbox(equDlg, "type_list", "type", 0, 0, boundaryTypes[0], boundaryTypes[1], new UpdateDomainDiffValues(equDlg, navierStokes, sDimMax - 1));
        int row = 0;
        // Occupies row 0. After this increment, row 1 holds the condition listboxes below.
        this.addRow(row, "Boundary_type:", (EquControl)typeListbox, null);
        ++row;
        // This repeats the call at the top with the same "type" argument, so every condition
        // listbox below offers the same value/label pairs as typeListbox.
        String[][] listTypes = navierStokes.getValidBoundaryTypes("type");
        EquListbox inListbox = new EquListbox(equDlg, "in_list", "intype", 0, 0, listTypes[0], listTypes[1], new UpdateDomainDiffValues(equDlg, navierStokes, sDimMax - 1));
        // The shared "Boundary_condition:" label and all condition listboxes go into the same row
        // 1. The typeListbox bindings near the end list bc_string with exactly one of them for
        // each type.
        this.addRow(row, new EquString(equDlg, "bc_string", "Boundary_condition:"), null, inListbox, null);
        EquListbox outListbox = new EquListbox(equDlg, "out_list", "outtype", 0, 0, listTypes[0], listTypes[1], new UpdateDomainDiffValues(equDlg, navierStokes, sDimMax - 1));
        this.addRow(row, null, outListbox, null);
        EquListbox wallListbox = new EquListbox(equDlg, "wall_list", "walltype", 0, 0, listTypes[0], listTypes[1], new UpdateDomainDiffValues(equDlg, navierStokes, sDimMax - 1));
        this.addRow(row, null, wallListbox, null);
        EquListbox openListbox = new EquListbox(equDlg, "open_list", "opentype", 0, 0, listTypes[0], listTypes[1], new UpdateDomainDiffValues(equDlg, navierStokes, sDimMax - 1));
        this.addRow(row, null, openListbox, null);
        // The symmetry listbox exists only for axisymmetric models. Its binding under "sym" is
        // guarded by the same flag, so the two checks must stay together.
        if (axisymmetric) {
            EquListbox symListbox = new EquListbox(equDlg, "sym_list", "symtype", 0, 0, listTypes[0], listTypes[1], new UpdateDomainDiffValues(equDlg, navierStokes, sDimMax - 1));
            this.addRow(row, null, symListbox, null);
        }
        EquListbox stressListbox = new EquListbox(equDlg, "stress_list", "stresstype", 0, 0, listTypes[0], listTypes[1], new UpdateDomainDiffValues(equDlg, navierStokes, sDimMax - 1));
        this.addRow(row, null, stressListbox, null);
        // int_list is not bound to any typeListbox value. It and bc_string are governed by the
        // dialog-level setShowControls call with the integer array {3, 50}.
        EquListbox intListbox = new EquListbox(equDlg, "int_list", "inttype", 0, 0, listTypes[0], listTypes[1], new UpdateDomainDiffValues(equDlg, navierStokes, sDimMax - 1));
        this.addRow(row, null, intListbox, null);
        // Leaves row 2 empty. With row at 1 this puts the headers on row 3 and makes firstRow 4.
        row += 2;
        // The two leading nulls leave the radio column and the column after it without headers,
        // matching the two leading arguments of the addRow calls that follow.
        this.addHeaders(row++, new EquString[]{null, null, new EquString(equDlg, "Quantity", "Quantity"), new EquString(equDlg, "Value", "Value/Expression"), new EquString(equDlg, "Unit", "Unit"), new EquString(equDlg, "Description", "Description")});
        // Anchor row that almost every quantity group below restarts from, so their rows overlap
        // on purpose.
        int firstRow = row;
        // In 2D, the combined uvw row goes at firstRow and advances row. wallRow then rewinds to
        // firstRow, so uw_edit and uvw_edit share the first row.
        if (navierStokes.getSDimMax() == 2) {
            if (navierStokes.getSwirl().equals("On")) {
                // With swirl on, the description carries the first two coordinate names after the
                // '#'. Without swirl it is the plain key "u_wall".
                this.addRow(row++, null, null, new EquString(equDlg, "uvw_string", "#<html>U<sub>w</sub>"), new EquEdit(equDlg, "uvw_edit", "uvw", new int[0]), new EquString(equDlg, "uvw_descr", new StringBuffer().append("Velocity_of_moving_wall_along_tangent_in_X-plane#").append(sDimNames[0]).append(sDimNames[1]).toString()));
            } else {
                this.addRow(row++, null, null, new EquString(equDlg, "uvw_string", "#<html>U<sub>w</sub>"), new EquEdit(equDlg, "uvw_edit", "uvw", new int[0]), new EquString(equDlg, "uvw_descr", "u_wall"));
            }
            int wallRow = firstRow;
            // In 2D the wall components bind to the properties "uwall" and "vwall". The 3D branch
            // binds the same control names to "uw" and "vw". ww_edit binds to "ww" in both.
            this.addRow(wallRow++, null, null, new EquString(equDlg, "uw_string", "#<html>u<sub>w</sub>"), new EquEdit(equDlg, "uw_edit", "uwall", new int[0]), new EquString(equDlg, "uw_descr", new StringBuffer().append("x-velocity_of_moving_wall#").append(sDimNames[0]).toString()));
            // Uses the same description key as the previous row; only the appended coordinate name
            // differs.
            this.addRow(wallRow++, null, null, new EquString(equDlg, "vw_string", "#<html>v<sub>w</sub>"), new EquEdit(equDlg, "vw_edit", "vwall", new int[0]), new EquString(equDlg, "vw_descr", new StringBuffer().append("x-velocity_of_moving_wall#").append(sDimNames[1]).toString()));
            if (swirl.equals("On")) {
                // Added only when swirl is on. The mvwall list adds the ww names whenever swirl is
                // anything but "Off".
                this.addRow(wallRow++, null, null, new EquString(equDlg, "ww_string", "#<html>w<sub>w</sub>"), new EquEdit(equDlg, "ww_edit", "ww", new int[0]), new EquString(equDlg, "ww_descr", "x-velocity_of_moving_wall#\u03c6"));
            }
        } else {
            // The 3D branch advances row three times, but the reset below discards that, so it has
            // no effect on later placement.
            this.addRow(row++, null, null, new EquString(equDlg, "uw_string", "#<html>u<sub>w</sub>"), new EquEdit(equDlg, "uw_edit", "uw", new int[0]), new EquString(equDlg, "uw_descr", new StringBuffer().append("x-velocity_of_moving_wall#").append(sDimNames[0]).toString()));
            this.addRow(row++, null, null, new EquString(equDlg, "vw_string", "#<html>v<sub>w</sub>"), new EquEdit(equDlg, "vw_edit", "vw", new int[0]), new EquString(equDlg, "vw_descr", new StringBuffer().append("x-velocity_of_moving_wall#").append(sDimNames[1]).toString()));
            this.addRow(row++, null, null, new EquString(equDlg, "ww_string", "#<html>w<sub>w</sub>"), new EquEdit(equDlg, "ww_edit", "ww", new int[0]), new EquString(equDlg, "ww_descr", new StringBuffer().append("x-velocity_of_moving_wall#").append(sDimNames[2]).toString()));
        }
        // From here the two-phase row and every later group start again at firstRow. Only the
        // optional phi0 or Vf0 row shifts the velocity and pressure groups down.
        int twophaseRow = firstRow;
        row = firstRow;
        // A single two-phase row at firstRow. Both variants take their description from the "phi0"
        // coefficient; only the label and the bound property ("phi0" or "Vf0") differ.
        if (twophase) {
            if (usePhi) {
                this.addRow(twophaseRow++, null, null, new EquString(equDlg, "phi0_string", "#<html> \u0278<sub>0</sub>"), new EquEdit(equDlg, "phi0_edit", "phi0"), new EquString(equDlg, "phi0_descr", navierStokes.getCoeffDescr(dimIndex, "phi0")));
            } else {
                this.addRow(twophaseRow++, null, null, new EquString(equDlg, "Vf0_string", "#<html> Vf<sub>0</sub>"), new EquEdit(equDlg, "Vf0_edit", "Vf0"), new EquString(equDlg, "Vf0_descr", navierStokes.getCoeffDescr(dimIndex, "phi0")));
            }
            // Pushes the velocity and pressure groups one row below the two-phase row, e.g. from
            // row 4 to row 5 when firstRow is 4.
            ++row;
        }
        int velocityRow = row;
        // Two radios in the "velType" group. "u_radio" selects the component entry (u0, v0, w0),
        // and "n_radio" selects the single U0in or U0out value.
        EquRadio u0inRadio = new EquRadio(equDlg, "n_radio", "velType", "U0in", "");
        EquRadio uRadio = new EquRadio(equDlg, "u_radio", "velType", "u0", "");
        this.addRow(velocityRow++, uRadio, null, new EquString(equDlg, "u0_string", "#<html>u<sub>0</sub>"), new EquEdit(equDlg, "u0_edit", "u0", new int[0]), new EquString(equDlg, "u0_descr", navierStokes.getCoeffDescr(dimIndex, "u0")));
        this.addRow(velocityRow++, null, null, new EquString(equDlg, "v0_string", "#<html>v<sub>0</sub>"), new EquEdit(equDlg, "v0_edit", "v0", new int[0]), new EquString(equDlg, "v0_descr", navierStokes.getCoeffDescr(dimIndex, "v0")));
        // The third velocity component appears for 3D or for swirl. The same test decides the
        // enable lists below and the w0 names added to the velocity lists, so all three must
        // change together.
        if (navierStokes.getSDimMax() == 3 || swirl.equals("On")) {
            this.addRow(velocityRow++, null, null, new EquString(equDlg, "w0_string", "#<html>w<sub>0</sub>"), new EquEdit(equDlg, "w0_edit", "w0", new int[0]), new EquString(equDlg, "w0_descr", navierStokes.getCoeffDescr(dimIndex, "w0")));
        }
        // U0in and U0out take the same row, since velocityRow is advanced only on the second call.
        // The same n_radio instance is passed to both rows. The inlet list shows the U0in names
        // and the outlet list the U0out names.
        this.addRow(velocityRow, (EquControl)u0inRadio, null, new EquString(equDlg, "U0in_string", "#<html>U<sub>0</sub>"), new EquEdit(equDlg, "U0in_edit", "U0in", new int[0]), new EquString(equDlg, "U0in_descr", navierStokes.getCoeffDescr(dimIndex, "U0in")));
        this.addRow(velocityRow++, (EquControl)u0inRadio, null, new EquString(equDlg, "U0out_string", "#<html>U<sub>0</sub>"), new EquEdit(equDlg, "U0out_edit", "U0out", new int[0]), new EquString(equDlg, "U0out_descr", navierStokes.getCoeffDescr(dimIndex, "U0out")));
        // One radio enables both scalar edits. Only one of them is named in any velocity list.
        u0inRadio.setEnableControls(new String[]{"U0in_edit", "U0out_edit"});
        if (navierStokes.getSDimMax() == 3 || swirl.equals("On")) {
            uRadio.setEnableControls(new String[]{"u0_edit", "v0_edit", "w0_edit"});
            // On the interior listbox, the "uv" value enables the same component edits that
            // u_radio enables.
            intListbox.setEnableControls("uv", new String[]{"u0_edit", "v0_edit", "w0_edit"});
        } else {
            uRadio.setEnableControls(new String[]{"u0_edit", "v0_edit"});
            intListbox.setEnableControls("uv", new String[]{"u0_edit", "v0_edit"});
        }
        // Pressure starts where velocity started. After p0 at r, the pre-increment puts p_explain
        // at r + 2 and leaves r + 1 empty, e.g. p0 at row 4 and the explanation at row 6.
        int pressureRow = row;
        this.addRow(pressureRow++, null, null, new EquString(equDlg, "p0_string", "#<html>p<sub>0</sub>"), new EquEdit(equDlg, "p0_edit", "p0"), new EquString(equDlg, "p0_descr", navierStokes.getCoeffDescr(dimIndex, "p0")));
        // Placed in the value column with no label. The text is a localized sentence followed by
        // the cell Reynolds number formula written in HTML with Greek letters.
        this.addRow(++pressureRow, null, null, null, new EquString(equDlg, "p_explain", new StringBuffer().append("#<html>").append(FlLocale.getString("The_cell_Reynolds_number_must_fulfill")).append(" Re<sup>c</sup> = ").append("\u03c1").append("|<b>u</b>|h/(2").append("\u03b7").append(") >> 1").toString()), null);
        // The normal-stress row always starts at firstRow, even when the two-phase row is present.
        int f0Row = firstRow;
        this.addRow(f0Row++, null, null, new EquString(equDlg, "f0_string", "#<html>f<sub>0</sub>"), new EquEdit(equDlg, "f0_edit", "f0"), new EquString(equDlg, "f0_descr", navierStokes.getCoeffDescr(dimIndex, "f0")));
        // The explanation goes one row lower when no turbulence model is set. With firstRow 4 it
        // lands on row 6 without turbulence and on row 5 with it.
        this.addRow(f0Row + (navierStokes.getTurbulenceModel().equals("None") ? 1 : 0), null, null, null, new EquString(equDlg, "f0_explain", new StringBuffer().append("#<html>").append(FlLocale.getString("Implies")).append(" p ").append("\u2248").append(" f<sub>0</sub>").toString()), null);
        int forceRow = firstRow;
        // One edit per component, named F_edit1, F_edit2, ... and all bound to "Fbnd" with the
        // component index {i}. The stress list names F_edit1 and F_edit2 always and F_edit3 only
        // for 3D.
        EquEdit[] forceEdits = new EquEdit[sDimMax];
        for (int i = 0; i < sDimMax; ++i) {
            forceEdits[i] = new EquEdit(equDlg, new StringBuffer().append("F_edit").append(1 + i).toString(), "Fbnd", new int[]{i});
        }
        // The edit array fills the value position of one row, with a single label and description
        // for the whole vector.
        this.addRow(forceRow++, null, null, new EquString(equDlg, "F_string", "#<html><b>F</b>"), forceEdits, new EquString(equDlg, "F_descr", navierStokes.getCoeffDescr(dimIndex, "Fbnd")));
        // Same offset rule as the f0 explanation, so both explanations sit at firstRow + 2 without
        // turbulence.
        this.addRow(forceRow + (navierStokes.getTurbulenceModel().equals("None") ? 1 : 0), null, null, null, new EquString(equDlg, "F_explain", new StringBuffer().append("#<html>").append(FlLocale.getString("Implies")).append(" p ").append("\u2248").append(" -<b>n</b> ").append('\u2219').append(" <b>F</b>").toString()), null);
        // The listbox is created regardless of the model, but it is added to the grid and bound
        // under "inlet" only when a turbulence model is set.
        String[][] turbTypes = navierStokes.getValidValues(dimIndex, "turbtype");
        EquListbox turbListbox = new EquListbox(equDlg, "turb_list", "turbtype", 0, 0, turbTypes[0], turbTypes[1], new UpdateDomainDiffValues(equDlg, navierStokes, sDimMax - 1));
        if (!navierStokes.getTurbulenceModel().equals("None")) {
            // Starts below the force components and the optional two-phase row. For example, 2D
            // single-phase with firstRow 4 gives turbRow 6.
            int turbRow = firstRow + sDimMax + (twophase ? 1 : 0);
            // Any model other than "None" and "k-epsilon" takes the k–omega label and, below, the
            // omega0 row.
            if (navierStokes.getTurbulenceModel().equals("k-epsilon")) {
                this.addRow(turbRow++, null, null, new EquString(equDlg, "ketype", "Type_for_k_and_e:"), turbListbox, (EquString)null);
            } else {
                this.addRow(turbRow++, null, null, new EquString(equDlg, "kwtype", "Type_for_k_and_w:"), turbListbox, (EquString)null);
            }
            // The three radios share the "TinType" group. LTIT_radio and LTITU_radio carry the
            // same value "LTIT" and differ only in the edits they enable. The inlet velocity list
            // shows LTIT_radio, and the inlet pressure and turbulence inlet lists show
            // LTITU_radio.
            String k0d0Type = "k0d0";
            String ltitType = "LTIT";
            EquRadio k0d0Radio = new EquRadio(equDlg, new StringBuffer().append(k0d0Type).append("_radio").toString(), "TinType", k0d0Type, "");
            EquRadio ltitRadio = new EquRadio(equDlg, new StringBuffer().append(ltitType).append("_radio").toString(), "TinType", ltitType, "");
            EquRadio ltituRadio = new EquRadio(equDlg, "LTITU_radio", "TinType", ltitType, "");
            EquEdit urefEdit = new EquEdit(equDlg, "Uref_edit", "Uref", new int[0]);
            // The Uref row belongs to the LTITU_radio variant, which enables Uref along with LT
            // and IT.
            this.addRow(turbRow++, (EquControl)ltituRadio, null, new EquString(equDlg, "Uref_string", "#<html>U<sub>ref</sub>"), urefEdit, new EquString(equDlg, "Uref_descr", navierStokes.getCoeffDescr(dimIndex, "Uref")));
            EquEdit ltEdit = new EquEdit(equDlg, "LT_edit", "LT", new int[0]);
            this.addRow(turbRow++, (EquControl)ltitRadio, null, new EquString(equDlg, "LT_string", "#<html>L<sub>T</sub>"), ltEdit, new EquString(equDlg, "LT_descr", navierStokes.getCoeffDescr(dimIndex, "LT")));
            EquEdit itEdit = new EquEdit(equDlg, "IT_edit", "IT", new int[0]);
            this.addRow(turbRow++, null, null, new EquString(equDlg, "IT_string", "#<html>I<sub>T</sub>"), itEdit, new EquString(equDlg, "IT_descr", navierStokes.getCoeffDescr(dimIndex, "IT")));
            EquEdit k0Edit = new EquEdit(equDlg, "k0_edit", "k0", new int[0]);
            // k0 and the dissipation value below share k0d0_radio. Only the first of the two rows
            // carries the radio.
            this.addRow(turbRow++, (EquControl)k0d0Radio, null, new EquString(equDlg, "k0_string", "#<html>k<sub>0</sub>"), k0Edit, new EquString(equDlg, "k0_descr", navierStokes.getCoeffDescr(dimIndex, "k0")));
            if (navierStokes.getTurbulenceModel().equals("k-epsilon")) {
                EquEdit d0Edit = new EquEdit(equDlg, "d0_edit", "d0", new int[0]);
                this.addRow(turbRow++, null, null, new EquString(equDlg, "d0_string", "#<html>\u03b5<sub>0</sub>"), d0Edit, new EquString(equDlg, "d0_descr", navierStokes.getCoeffDescr(dimIndex, "d0")));
            } else {
                EquEdit omega0Edit = new EquEdit(equDlg, "omega0_edit", "omega0", new int[0]);
                this.addRow(turbRow++, null, null, new EquString(equDlg, "omega0_string", "#<html>\u03c9<sub>0</sub>"), omega0Edit, new EquString(equDlg, "omega0_descr", navierStokes.getCoeffDescr(dimIndex, "omega0")));
            }
            // Both radios must show the second turbulence edit, because either choice can leave it
            // on screen. Only k0d0_radio enables it.
            if (navierStokes.getTurbulenceModel().equals("k-epsilon")) {
                k0d0Radio.setShowControls(new String[]{"d0_edit"});
                k0d0Radio.setEnableControls(new String[]{"k0_edit", "d0_edit"});
            } else {
                k0d0Radio.setShowControls(new String[]{"omega0_edit"});
                k0d0Radio.setEnableControls(new String[]{"k0_edit", "omega0_edit"});
            }
            if (navierStokes.getTurbulenceModel().equals("k-epsilon")) {
                ltitRadio.setShowControls(new String[]{"d0_edit"});
            } else {
                ltitRadio.setShowControls(new String[]{"omega0_edit"});
            }
            // LTIT_radio enables LT and IT only. LTITU_radio adds Uref_edit.
            ltitRadio.setEnableControls(new String[]{"LT_edit", "IT_edit"});
            ltituRadio.setEnableControls(new String[]{"LT_edit", "IT_edit", "Uref_edit"});
            // The wall-distance pair starts two rows below firstRow, or three for 3D or swirl,
            // e.g. rows 6 and 7 for 2D without swirl when firstRow is 4. Unlike most tests, this
            // one reads getSwirl() instead of the local swirl.
            int wallDistRow = firstRow + (sDimMax == 3 || navierStokes.getSwirl().equals("On") ? 3 : 2);
            // "dwType" group: each radio enables only its own edit, so exactly one wall-distance
            // value is editable at a time.
            EquRadio dwRadio = new EquRadio(equDlg, "dw_radio", "dwType", "dw", "");
            EquRadio dwplusRadio = new EquRadio(equDlg, "dwplus_radio", "dwType", "dwplus", "");
            EquEdit dwEdit = new EquEdit(equDlg, "dw_edit", "dw", new int[0]);
            this.addRow(wallDistRow++, (EquControl)dwRadio, null, new EquString(equDlg, "dw_string", "#<html>\u03b4<sub>w</sub>"), dwEdit, new EquString(equDlg, "dw_descr", navierStokes.getCoeffDescr(dimIndex, "dw")));
            EquEdit dwplusEdit = new EquEdit(equDlg, "dwplus_edit", "dwplus", new int[0]);
            this.addRow(wallDistRow++, (EquControl)dwplusRadio, null, new EquString(equDlg, "dwplus_string", "#<html>\u03b4<sub>w</sub><sup>+</sup>"), dwplusEdit, new EquString(equDlg, "dwplus_descr", navierStokes.getCoeffDescr(dimIndex, "dwplus")));
            dwRadio.setEnableControls(new String[]{"dw_edit"});
            dwplusRadio.setEnableControls(new String[]{"dwplus_edit"});
        }
        // Electroosmotic rows start at firstRow: one field edit per component named
        // "E_<name>_edit" after defaultSDimNames, with 1-based label names E_string1..E_stringN.
        // The eoList near the end uses the same names and must stay in step with them.
        if (navierStokes.useElectroosmoticFlowBc()) {
            int eoRow = firstRow;
            for (int i = 0; i < sDimMax; ++i) {
                EquEdit fieldEdit = new EquEdit(equDlg, new StringBuffer().append("E_").append(defaultSDimNames[i]).append("_edit").toString(), new StringBuffer().append("E_").append(defaultSDimNames[i]).toString());
                this.addRow(eoRow++, null, null, new EquString(equDlg, new StringBuffer().append("E_string").append(i + 1).toString(), new StringBuffer().append("#<html>E<sub>").append(defaultSDimNames[i]).append("</sub>").toString()), fieldEdit, new EquString(equDlg, new StringBuffer().append("E_descr").append(i + 1).toString(), new StringBuffer().append("Electric_field_component_descr#").append(defaultSDimNames[i]).toString()));
            }
            // Mobility and zeta potential share the "eotype" group, and each radio enables only
            // its own edit.
            EquRadio eomobRadio = new EquRadio(equDlg, "eomob_radio", "eotype", "mueo", "");
            eomobRadio.setEnableControls(new String[]{"mueo_edit"});
            EquRadio zetaRadio = new EquRadio(equDlg, "zeta_radio", "eotype", "zeta", "");
            zetaRadio.setEnableControls(new String[]{"zeta_edit"});
            this.addRow(eoRow++, (EquControl)eomobRadio, null, new EquString(equDlg, "mu_string", "#<html>\u03bc<sub>eo</sub>"), new EquEdit(equDlg, "mueo_edit", "mueo"), new EquString(equDlg, "mu_descr", "Electroosmotic_mobility"));
            this.addRow(eoRow++, (EquControl)zetaRadio, null, new EquString(equDlg, "zeta_string", "#<html>\u03b6"), new EquEdit(equDlg, "zeta_edit", "zeta"), new EquString(equDlg, "zeta_descr", "Zeta_potential"));
        }
        // The wall-velocity edits are named dim[i] + "w0_edit", with zero-based label names
        // w0_string0, w0_string1, ... The slip list repeats these exact names.
        if (navierStokes.useSemislipBc()) {
            int slipRow = firstRow;
            for (int i = 0; i < sDimMax; ++i) {
                EquEdit wallVelocityEdit = new EquEdit(equDlg, new StringBuffer().append(dim[i]).append("w0").append("_edit").toString(), new StringBuffer().append(dim[i]).append("w0").toString());
                this.addRow(slipRow++, null, null, new EquString(equDlg, new StringBuffer().append("w0_string").append(i).toString(), new StringBuffer().append("#<html>").append(dim[i]).append("<sub>wall</sub>").toString()), wallVelocityEdit, new EquString(equDlg, new StringBuffer().append("w0_descr").append(i).toString(), new StringBuffer().append("Wall_velocity_component#").append(sDimNames[i]).toString()));
            }
            // Checking viscous slip enables the two slip-length radios. Each of those enables only
            // its own edit, Ls or alphav.
            EquCheck viscousSlipCheck = new EquCheck(equDlg, "isViscousSlip_checkbox", "isViscousSlip", "Use_viscous_slip");
            this.addRow(slipRow++, (EquControl)viscousSlipCheck, null, null, (EquControl)null, null);
            viscousSlipCheck.setEnableControls(new String[]{"definels_radio", "calculatels_radio"});
            EquRadio defineLsRadio = new EquRadio(equDlg, "definels_radio", "lsvalue", "definels", "");
            defineLsRadio.setEnableControls(new String[]{"Ls_edit"});
            this.addRow(slipRow++, (EquControl)defineLsRadio, null, new EquString(equDlg, "Ls_string", "#<html>L<sub>s</sub>"), new EquEdit(equDlg, "Ls_edit", "Ls"), new EquString(equDlg, "Ls_descr", "Slip_length_descr"));
            EquRadio calculateLsRadio = new EquRadio(equDlg, "calculatels_radio", "lsvalue", "calculatels", "");
            calculateLsRadio.setEnableControls(new String[]{"alphav_edit"});
            this.addRow(slipRow++, (EquControl)calculateLsRadio, null, new EquString(equDlg, "alphav_string", "#<html>\u03b1<sub>v</sub>"), new EquEdit(equDlg, "alphav_edit", "alphav"), new EquString(equDlg, "alphav_descr", "Tangential_momentum_accommodation_coeff."));
            // Checking thermal creep enables the temperature and thermal slip coefficient edits.
            // Those two rows carry no radio.
            EquCheck thermalCreepCheck = new EquCheck(equDlg, "isThermalCreep_checkbox", "isThermalCreep", "Use_thermal_creep");
            this.addRow(slipRow++, (EquControl)thermalCreepCheck, null, null, (EquControl)null, null);
            thermalCreepCheck.setEnableControls(new String[]{"T_edit", "sigmat_edit"});
            this.addRow(slipRow++, null, null, new EquString(equDlg, "T_string", "#T"), new EquEdit(equDlg, "T_edit", "T"), new EquString(equDlg, "T_descr", "Fluid_temperature"));
            this.addRow(slipRow++, null, null, new EquString(equDlg, "sigmat_string", "#<html>\u03c3<sub>T</sub>"), new EquEdit(equDlg, "sigmat_edit", "sigmat"), new EquString(equDlg, "sigmat_descr", "Thermal_slip_coefficient"));
        }
        // The volume flow option is hidden in 2D when no thickness is defined
        boolean volumeFlow = true;
        String sDimType = navierStokes.getSDim().getSDimType();
        navierStokes.getSDim();
        if (sDimType.equals("2D") && navierStokes.getEqu(2).get("thickness") == null) {
            volumeFlow = false;
        }
        // Laminar-flow rows start at row, e.g. with row 4: U0 at 4, V0 at 5 when volume flow is
        // allowed, and p0_entr and Lentr at 6 and 7. The exit rows then restart at 6, so entrance
        // and exit fields share rows, and the constrain checkbox goes to 8.
        if (navierStokes.useLaminarInflowBc()) {
            int laminarRow = row;
            // Three radios in the "flowtype" group. The pressure radio enables both the entrance
            // and exit pressure edits and is placed on both pressure rows.
            EquRadio velocityFlowRadio = new EquRadio(equDlg, "uvelon_radio", "flowtype", "velocity", "");
            velocityFlowRadio.setEnableControls(new String[]{"U0_edit"});
            EquRadio volumeFlowRadio = new EquRadio(equDlg, "uvolon_radio", "flowtype", "volume", "");
            volumeFlowRadio.setEnableControls(new String[]{"V0_edit"});
            EquRadio pressureFlowRadio = new EquRadio(equDlg, "presson_radio", "flowtype", "pressure", "");
            pressureFlowRadio.setEnableControls(new String[]{"p0_entr_edit", "p0_exit_edit"});
            // A checkbox despite its "_edit" name. Its label key and the V0 description key both
            // end in the geometry type string.
            EquCheck constrainCheck = new EquCheck(equDlg, "constr0_edit", "constr0", new StringBuffer().append("Constrain_to_zero_").append(navierStokes.getSDim().getSDimType()).toString());
            this.addRow(laminarRow++, (EquControl)velocityFlowRadio, null, new EquString(equDlg, "U0_string", "#<html>U<sub>0</sub>"), new EquEdit(equDlg, "U0_edit", "U0"), new EquString(equDlg, "U0_descr", "Laminar_average_velocity"));
            if (volumeFlow) {
                this.addRow(laminarRow++, (EquControl)volumeFlowRadio, null, new EquString(equDlg, "V0_string", "#<html>V<sub>0</sub>"), new EquEdit(equDlg, "V0_edit", "V0"), new EquString(equDlg, "V0_descr", new StringBuffer().append("Laminar_volume_flow_").append(navierStokes.getSDim().getSDimType()).toString()));
            }
            // The row of the first pressure field, saved so the exit rows can reuse it.
            int pressureChoiceRow = laminarRow;
            this.addRow(laminarRow++, (EquControl)pressureFlowRadio, null, new EquString(equDlg, "p0_entr_string", "#<html>p<sub>0,entr</sub>"), new EquEdit(equDlg, "p0_entr_edit", "p0_entr"), new EquString(equDlg, "p0_entr_descr", "Entrance_pressure"));
            this.addRow(laminarRow++, null, null, new EquString(equDlg, "Lentr_string", "#<html>L<sub>entr</sub>"), new EquEdit(equDlg, "Lentr_edit", "Lentr"), new EquString(equDlg, "Lentr_descr", "Entrance_length"));
            int exitRow = pressureChoiceRow;
            this.addRow(exitRow++, (EquControl)pressureFlowRadio, null, new EquString(equDlg, "p0_exit_string", "#<html>p<sub>0,exit</sub>"), new EquEdit(equDlg, "p0_exit_edit", "p0_exit"), new EquString(equDlg, "p0_exit_descr", "Exit_pressure"));
            this.addRow(exitRow++, null, null, new EquString(equDlg, "Lexit_string", "#<html>L<sub>exit</sub>"), new EquEdit(equDlg, "Lexit_edit", "Lexit"), new EquString(equDlg, "Lexit_descr", "Exit_length"));
            this.addRow(exitRow++, (EquControl)constrainCheck, null, null, (EquControl)null, null);
            // Skips one row after the checkbox. Both images are then placed at the same row and
            // column, and the laminar in and out lists each name only one of them.
            ++exitRow;
            this.addRows(exitRow, 0, new EquImage(equDlg, "laminarInImag", "laminar_entr"), 6, 3);
            this.addRows(exitRow++, 0, new EquImage(equDlg, "laminarOutImag", "laminar_exit"), 6, 3);
        }
        // Two-phase wall quantities restart at firstRow. They fill the lists for the wall values
        // "ww" and "mvww" instead of the general wall lists built later.
        if (twophase) {
            row = firstRow;
            FlStringList wwList = new FlStringList(new String[]{"Quantity", "Value", "Description"});
            FlStringList mvwwList = new FlStringList(new String[]{"Quantity", "Value", "Description"});
            // The "Unit" header is added only when the dialog has units. The general lists get it
            // the same way further down.
            if (equDlg.hasUnits()) {
                wwList.add("Unit");
                mvwwList.add("Unit");
            }
            // With phi, theta and beta take firstRow and the next row, sharing them with the
            // moving-wall rows. Only "ww" shows them; the moving-wall list "mvww" stays empty
            // except for headers.
            if (usePhi) {
                this.addRow(row++, null, null, new EquString(equDlg, "theta_string", "#<html>\u03b8"), new EquEdit(equDlg, "theta_edit", "theta"), new EquString(equDlg, "theta_descr", navierStokes.getCoeffDescr(dimIndex, "theta")));
                this.addRow(row++, null, null, new EquString(equDlg, "beta_string", "#<html>\u03b2"), new EquEdit(equDlg, "beta_edit", "beta"), new EquString(equDlg, "beta_descr", navierStokes.getCoeffDescr(dimIndex, "beta")));
                wwList.addAll(new String[]{"theta_string", "theta_edit", "theta_descr", "beta_string", "beta_edit", "beta_descr"});
                if (swirl.equals("On")) {
                    wwList.addAll(new String[]{"w0_string", "w0_edit", "w0_descr"});
                }
            } else {
                // Without phi, row skips past the moving-wall component rows so theta_w sits below
                // them. In 2D without swirl and firstRow 4, theta lands on row 6; with swirl, on
                // row 7.
                if (sDimMax == 2) {
                    row += 2;
                    mvwwList.addAll(new String[]{"uw_string", "uw_edit", "uw_descr", "vw_string", "vw_edit", "vw_descr"});
                    if (swirl.equals("On")) {
                        ++row;
                        mvwwList.addAll(new String[]{"ww_string", "ww_edit", "ww_descr"});
                        wwList.addAll(new String[]{"ww_string", "ww_edit", "ww_descr"});
                    }
                }
                if (sDimMax == 3) {
                    row += 3;
                    mvwwList.addAll(new String[]{"uw_string", "uw_edit", "uw_descr", "vw_string", "vw_edit", "vw_descr", "ww_string", "ww_edit", "ww_descr"});
                }
                this.addRow(row++, null, null, new EquString(equDlg, "theta_string", "#<html>\u03b8<sub>w</sub>"), new EquEdit(equDlg, "theta_edit", "theta"), new EquString(equDlg, "theta_descr", navierStokes.getCoeffDescr(dimIndex, "theta")));
                wwList.addAll(new String[]{"theta_string", "theta_edit", "theta_descr"});
                mvwwList.addAll(new String[]{"theta_string", "theta_edit", "theta_descr"});
            }
            // These bindings exist only for two-phase models. The general wall bindings below are
            // made under other values.
            wallListbox.setShowControls("ww", wwList.toArray());
            wallListbox.setShowControls("mvww", mvwwList.toArray());
        }
        // Each boundary type shows its own condition listbox plus the shared label. The wall
        // type's value is "walltype", not "wall".
        typeListbox.setShowControls("inlet", new String[]{"in_list", "bc_string"});
        typeListbox.setShowControls("outlet", new String[]{"out_list", "bc_string"});
        typeListbox.setShowControls("walltype", new String[]{"wall_list", "bc_string"});
        typeListbox.setShowControls("open", new String[]{"open_list", "bc_string"});
        if (axisymmetric) {
            typeListbox.setShowControls("sym", new String[]{"sym_list", "bc_string"});
        }
        typeListbox.setShowControls("stress", new String[]{"stress_list", "bc_string"});
        // Dialog-level rules keyed by integer arrays rather than listbox values. The second covers
        // the interior listbox, which has no typeListbox binding.
        equDlg.setEnableControls(new int[]{2}, new String[]{"type_list"});
        equDlg.setShowControls(new int[]{3, 50}, new String[]{"int_list", "bc_string"});
        // The moving-wall list gets the wall-distance controls when a turbulence model is set. It
        // also gets the combined uvw row in 2D or the three components in 3D. Its swirl test
        // passes any value except "Off", unlike the equals("On") tests elsewhere.
        FlStringList mvwallList = new FlStringList(new String[]{"Quantity", "Value", "Description"});
        if (!navierStokes.getTurbulenceModel().equals("None")) {
            mvwallList.addAll(new String[]{"dw_string", "dw_edit", "dw_descr", "dwplus_string", "dwplus_edit", "dwplus_descr", "dw_radio", "dwplus_radio"});
        }
        if (sDimMax == 2) {
            mvwallList.addAll(new String[]{"uvw_string", "uvw_edit", "uvw_descr"});
            if (!swirl.equals("Off")) {
                mvwallList.addAll(new String[]{"ww_string", "ww_edit", "ww_descr"});
            }
        } else {
            mvwallList.addAll(new String[]{"uw_string", "uw_edit", "uw_descr", "vw_string", "vw_edit", "vw_descr", "ww_string", "ww_edit", "ww_descr"});
        }
        // The plain wall list holds only headers and wall-distance controls. It is bound only when
        // a turbulence model is set.
        FlStringList wallList = new FlStringList(new String[]{"Quantity", "Value", "Description", "dw_string", "dw_edit", "dw_descr", "dwplus_string", "dwplus_edit", "dwplus_descr", "dw_radio", "dwplus_radio"});
        // Base lists of names. The header names "Quantity", "Value" and "Description" appear in
        // each, so every group is shown under the column headers.
        FlStringList velocityList = new FlStringList(new String[]{"u0_string", "u0_edit", "u0_descr", "v0_string", "v0_edit", "v0_descr", "n_radio", "u_radio", "Quantity", "Value", "Description"});
        FlStringList pressureList = new FlStringList(new String[]{"p0_string", "p0_edit", "p0_descr", "Quantity", "Value", "Description"});
        FlStringList normalStressList = new FlStringList(new String[]{"f0_string", "f0_edit", "f0_descr", "f0_explain", "Quantity", "Value", "Description"});
        // Lists the first two force edits. The third is added below for 3D only, matching the
        // number of edits created.
        FlStringList stressList = new FlStringList(new String[]{"F_string", "F_descr", "F_edit1", "F_edit2", "F_explain", "Quantity", "Value", "Description"});
        FlStringList laminarList = new FlStringList(new String[]{"Quantity", "Value", "Description", "uvelon_radio", "presson_radio", "constr0_edit", "U0_string", "U0_edit", "U0_descr"});
        FlStringList intVelocityList = new FlStringList(new String[]{"u0_string", "u0_edit", "u0_descr", "v0_string", "v0_edit", "v0_descr", "Quantity", "Value", "Description"});
        // The first two field-edit names are built exactly as in the electroosmotic layout loop.
        // The third is added only for 3D.
        FlStringList eoList = new FlStringList(new String[]{new StringBuffer().append("E_").append(defaultSDimNames[0]).append("_edit").toString(), new StringBuffer().append("E_").append(defaultSDimNames[1]).append("_edit").toString(), "E_string1", "E_descr1", "E_string2", "E_descr2", "eomob_radio", "zeta_radio", "mu_string", "mueo_edit", "mu_descr", "zeta_string", "zeta_edit", "zeta_descr", "Quantity", "Value", "Description"});
        FlStringList slipList = new FlStringList(new String[]{new StringBuffer().append(dim[0]).append("w0_edit").toString(), new StringBuffer().append(dim[1]).append("w0_edit").toString(), "w0_string0", "w0_descr0", "w0_string1", "w0_descr1", "isViscousSlip_checkbox", "isThermalCreep_checkbox", "definels_radio", "calculatels_radio", "Ls_string", "Ls_edit", "Ls_descr", "alphav_string", "alphav_edit", "alphav_descr", "T_string", "T_edit", "T_descr", "sigmat_string", "sigmat_edit", "sigmat_descr", "Quantity", "Value", "Description"});
        // Holds the moving-wall component names. Turbulent models add the wall-distance controls
        // further down.
        FlStringList lwallList = new FlStringList(new String[]{"uw_string", "uw_edit", "uw_descr", "vw_string", "vw_edit", "vw_descr", "Quantity", "Value", "Description"});
        if (sDimMax == 3 || swirl.equals("On")) {
            lwallList.addAll(new String[]{"ww_string", "ww_edit", "ww_descr"});
        }
        if (sDimMax == 3 || swirl.equals("On")) {
            velocityList.addAll(new String[]{"w0_string", "w0_edit", "w0_descr"});
            intVelocityList.addAll(new String[]{"w0_string", "w0_edit", "w0_descr"});
        }
        // Only 3D adds the third force edit, field component and wall-velocity names. Swirl does
        // not, because those groups create only sDimMax edits.
        if (sDimMax == 3) {
            stressList.add("F_edit3");
            eoList.addAll(new String[]{new StringBuffer().append("E_").append(defaultSDimNames[2]).append("_edit").toString(), "E_string3", "E_descr3"});
            slipList.addAll(new String[]{new StringBuffer().append(dim[2]).append("w0_edit").toString(), "w0_string2", "w0_descr2"});
        }
        // The volume-flow names are added only when the V0 row was laid out.
        if (volumeFlow) {
            laminarList.addAll(new String[]{"uvolon_radio", "V0_string", "V0_descr", "V0_edit"});
        }
        // "Unit" is added before the inlet, outlet and stress lists below are built from these
        // lists' arrays, so all of them include it too.
        if (equDlg.hasUnits()) {
            velocityList.add("Unit");
            mvwallList.add("Unit");
            wallList.add("Unit");
            pressureList.add("Unit");
            laminarList.add("Unit");
            stressList.add("Unit");
            normalStressList.add("Unit");
            intVelocityList.add("Unit");
            eoList.add("Unit");
            slipList.add("Unit");
            lwallList.add("Unit");
        }
        // The inlet velocity list starts from velocityList's names and then gains the U0in row
        // and, for turbulent or two-phase models, inlet-only quantities.
        FlStringList inletVelocityList = new FlStringList(velocityList.toArray());
        FlStringList inletPressureList = new FlStringList(pressureList.toArray());
        // The outlet "p0" list is the pressure list plus the Reynolds-number explanation. The
        // plain "p" value uses pressureList itself.
        FlStringList outletPressureList = new FlStringList(pressureList.toArray());
        outletPressureList.addAll(new String[]{"p_explain"});
        inletVelocityList.addAll(new String[]{"U0in_string", "U0in_edit", "U0in_descr"});
        // Starts from the normal-stress names. Turbulent models then add the turbulence type
        // listbox and its label to this list and to stressList, but not to normalStressList.
        FlStringList noViscStressList = new FlStringList(normalStressList.toArray());
        // Turbulent inlets get LT, IT and k0. The velocity inlet uses LTIT_radio, and the pressure
        // inlet uses LTITU_radio with Uref.
        if (!navierStokes.getTurbulenceModel().equals("None")) {
            inletVelocityList.addAll(new String[]{"LT_string", "LT_edit", "LT_descr", "IT_string", "IT_edit", "IT_descr", "k0_string", "k0_edit", "k0_descr", "k0d0_radio", "LTIT_radio"});
            inletPressureList.addAll(new String[]{"LT_string", "LT_edit", "LT_descr", "IT_string", "IT_edit", "IT_descr", "Uref_string", "Uref_edit", "Uref_descr", "k0_string", "k0_edit", "k0_descr", "k0d0_radio", "LTITU_radio"});
            stressList.add("turb_list");
            noViscStressList.add("turb_list");
            if (navierStokes.getTurbulenceModel().equals("k-epsilon")) {
                intVelocityList.addAll(new String[]{"LT_string", "LT_edit", "LT_descr", "IT_string", "IT_edit", "IT_descr", "LTIT_radio", "k0_string", "k0_edit", "k0_descr", "k0d0_radio", "d0_string", "d0_descr"});
            } else {
                intVelocityList.addAll(new String[]{"LT_string", "LT_edit", "LT_descr", "IT_string", "IT_edit", "IT_descr", "LTIT_radio", "k0_string", "k0_edit", "k0_descr", "k0d0_radio", "omega0_string", "omega0_descr"});
            }
            // On a turbulent model the wall-function list also shows the wall-distance pair.
            lwallList.addAll(new String[]{"dw_string", "dw_edit", "dw_descr", "dwplus_string", "dwplus_edit", "dwplus_descr", "dw_radio", "dwplus_radio"});
            // The second turbulence quantity and the type label follow the model: d0 and ketype
            // for k-epsilon, omega0 and kwtype otherwise.
            if (navierStokes.getTurbulenceModel().equals("k-epsilon")) {
                inletVelocityList.addAll(new String[]{"d0_string", "d0_edit", "d0_descr"});
                inletPressureList.addAll(new String[]{"d0_string", "d0_edit", "d0_descr"});
                stressList.add("ketype");
                noViscStressList.add("ketype");
            } else {
                inletVelocityList.addAll(new String[]{"omega0_string", "omega0_edit", "omega0_descr"});
                inletPressureList.addAll(new String[]{"omega0_string", "omega0_edit", "omega0_descr"});
                stressList.add("kwtype");
                noViscStressList.add("kwtype");
            }
        }
        // Built after the turbulence block from velocityList, which that block never extends, so
        // the outlet velocity list holds no turbulence names.
        FlStringList outletVelocityList = new FlStringList(velocityList.toArray());
        outletVelocityList.addAll(new String[]{"U0out_string", "U0out_edit", "U0out_descr"});
        // Both laminar lists share the base laminar names. Each adds only its own pressure, length
        // and image, matching the shared rows laid out above.
        FlStringList laminarInList = new FlStringList(laminarList.toArray());
        laminarInList.addAll(new String[]{"p0_entr_string", "p0_entr_edit", "p0_entr_descr", "Lentr_string", "Lentr_edit", "Lentr_descr", "laminarInImag"});
        FlStringList laminarOutList = new FlStringList(laminarList.toArray());
        laminarOutList.addAll(new String[]{"p0_exit_string", "p0_exit_edit", "p0_exit_descr", "Lexit_string", "Lexit_edit", "Lexit_descr", "laminarOutImag"});
        // Two-phase inlets show the inflow phase value (phi0 or Vf0) for velocity, laminar and
        // pressure inlets alike.
        if (twophase) {
            if (usePhi) {
                inletVelocityList.addAll(new String[]{"phi0_string", "phi0_edit", "phi0_descr"});
                laminarInList.addAll(new String[]{"phi0_string", "phi0_edit", "phi0_descr"});
                inletPressureList.addAll(new String[]{"phi0_string", "phi0_edit", "phi0_descr"});
            } else {
                inletVelocityList.addAll(new String[]{"Vf0_string", "Vf0_edit", "Vf0_descr"});
                laminarInList.addAll(new String[]{"Vf0_string", "Vf0_edit", "Vf0_descr"});
                inletPressureList.addAll(new String[]{"Vf0_string", "Vf0_edit", "Vf0_descr"});
            }
        }
        // General wall bindings. "wall", "eovel" and "semislip" are made only when their rows were
        // laid out, so no list names a control that was never created.
        wallListbox.setShowControls("mvwall", mvwallList.toArray());
        wallListbox.setShowControls("lwall", lwallList.toArray());
        if (!navierStokes.getTurbulenceModel().equals("None")) {
            wallListbox.setShowControls("wall", wallList.toArray());
        }
        if (navierStokes.useElectroosmoticFlowBc()) {
            wallListbox.setShowControls("eovel", eoList.toArray());
        }
        if (navierStokes.useSemislipBc()) {
            wallListbox.setShowControls("semislip", slipList.toArray());
        }
        // The laminar inlet value is bound only when the laminar rows exist.
        inListbox.setShowControls("uv", inletVelocityList.toArray());
        inListbox.setShowControls("p", inletPressureList.toArray());
        if (navierStokes.useLaminarInflowBc()) {
            inListbox.setShowControls("laminar", laminarInList.toArray());
        }
        // The outlet offers velocity, pressure, pressure with explanation, normal stress and, when
        // enabled, laminar outflow. The open boundary reuses the normal-stress list.
        outListbox.setShowControls("uv", outletVelocityList.toArray());
        outListbox.setShowControls("p", pressureList.toArray());
        outListbox.setShowControls("p0", outletPressureList.toArray());
        outListbox.setShowControls("ntotstress", normalStressList.toArray());
        openListbox.setShowControls("ntotstress", normalStressList.toArray());
        if (navierStokes.useLaminarInflowBc()) {
            outListbox.setShowControls("laminar", laminarOutList.toArray());
        }
        // Total stress shows the force vector. The two normal-stress variants share one list of
        // names.
        stressListbox.setShowControls("totstress", stressList.toArray());
        stressListbox.setShowControls("ntotstress", noViscStressList.toArray());
        stressListbox.setShowControls("ntotnflow", noViscStressList.toArray());
        // Interior boundaries show the velocity components, and for turbulent models also the
        // LT/IT and k0 rows with their radios.
        intListbox.setShowControls("uv", intVelocityList.toArray());
        // The turbulence listbox's "inlet" value shows the LT, IT, Uref and k0 rows with
        // LTITU_radio, plus d0 or omega0 according to the model.
        if (!navierStokes.getTurbulenceModel().equals("None")) {
            FlStringList turbInletList = new FlStringList(new String[]{"LT_string", "LT_edit", "LT_descr", "IT_string", "IT_edit", "IT_descr", "Uref_string", "Uref_edit", "Uref_descr", "k0_string", "k0_edit", "k0_descr", "k0d0_radio", "LTITU_radio"});
            if (navierStokes.getTurbulenceModel().equals("k-epsilon")) {
                turbInletList.addAll(new String[]{"d0_string", "d0_edit", "d0_descr"});
            } else {
                turbInletList.addAll(new String[]{"omega0_string", "omega0_edit", "omega0_descr"});
            }
            turbListbox.setShowControls("inlet", turbInletList.toArray());
        }
    }
}
