/*
 * Builds a dialog tab of artificial-diffusion stabilization settings for an application mode, and
 * chooses its rows from a type string. The constructors turn an integer application id into that
 * type string, or take it directly, and then call buildControls. buildControls adds rows of
 * checkboxes, edit fields, list boxes and radio buttons, each bound to a named coefficient, and
 * links by tag which controls each one enables. Two helpers build the sub-tabs that the "genheat"
 * layout opens from Settings buttons. Later, isVisible compares the dialog's local "artstabtype"
 * value with the stored type, so the tab shows only when its layout matches the current selection.
 */
package com.mivalio.cfd;

import com.mivalio.api.ConvCond;
import com.mivalio.api.FlConvCond;
import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquFrame;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.EquTabDlgButton;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;
import com.mivalio.heat.GeneralHeat;
import com.mivalio.util.CoreUtil;

public class ArtStabEquTab extends EquTab {

    /**
     * Dialog kept from construction; isVisible and the anonymous checkbox read the selected
     * indices and local equation values from it.
     */
    private EquFrame dlg;
    private ApplMode app;
    /**
     * Layout key, set at the start of buildControls rather than in the constructors; isVisible
     * compares it with the "artstabtype" coefficient.
     */
    private String type;

    /**
     * Uses instance index 0, so no control tag gets a suffix.
     */
    public ArtStabEquTab(EquDlg dlg, ApplMode app, int appID) {
        this(dlg, app, appID, 0);
    }

    /**
     * Fills in the default tab id "artstab_tab", an empty description and the title key
     * "Artificial_Diffusion"; appID picks the layout and i is the instance index.
     */
    public ArtStabEquTab(EquDlg dlg, ApplMode app, int appID, int i) {
        this(dlg, "artstab_tab", "", "Artificial_Diffusion", app, appID, i);
    }

    /**
     * The caller names the layout directly instead of giving a numeric id, and the instance index
     * is fixed at 0.
     */
    public ArtStabEquTab(EquDlg dlg, ApplMode app, String id, String descr, String type, String title) {
        super(dlg, id, descr, title);
        this.dlg = dlg;
        this.app = app;
        this.buildControls(dlg, title, app, type, 0);
    }

    /**
     * Precondition: appID must be 0 to 9; any other value leaves type null, and the first
     * type.equals call in buildControls then throws NullPointerException.
     */
    public ArtStabEquTab(EquDlg dlg, String id, String descr, String title, ApplMode app, int appID, int i) {
        super(dlg, id, descr, title);
        this.dlg = dlg;
        this.app = app;
        String type = null;
        // Maps the numeric application id to a layout key, for example 9 to "navierstokes" and 7
        // to "genheat"; the order of the cases has no effect because each one breaks or is last.
        switch (appID) {
            case 0: {
                type = "deftype";
                break;
            }
            case 9: {
                type = "navierstokes";
                break;
            }
            case 1: {
                type = "compeuler";
                break;
            }
            case 2: {
                type = "ketype";
                break;
            }
            case 3: {
                type = "bmomtype";
                break;
            }
            case 4: {
                type = "bgtntype";
                break;
            }
            case 5: {
                type = "bgttype";
                break;
            }
            case 6: {
                type = "stokes";
                break;
            }
            case 7: {
                type = "genheat";
                break;
            }
            case 8: {
                type = "levelset";
            }
        }
        // The instance index i goes into buildControls' fifth parameter, which supplies both the
        // tag suffix and the index handed to the controls.
        this.buildControls(dlg, title, app, type, i);
    }

    /**
     * Each layout key matches exactly one of the if blocks below ("bgttype" and "bgtntype" share
     * one), so a single group of rows is built; an unknown key builds an empty tab. The row
     * counter is post-incremented after every addRow and addSpacing, so rows stack in the order of
     * the calls.
     */
    private void buildControls(EquDlg dlg, String title, ApplMode app, String type, int appID) {
        this.type = type;
        // Default space dimension for lookups; the bgt block replaces it with getSDimMax before
        // its description lookups.
        int sdim = app.getNSDims();
        int row = 0;
        // Tags of every instance after the first get a numeric suffix
        String suffix = "";
        // Example: index 0 keeps tags such as "idon_check", while index 1 gives "idon_check2"
        // because the suffix is index plus one.
        if (appID > 0) {
            suffix = Integer.toString(appID + 1);
        }
        if (type.equals("deftype")) {
            EquCheck idon_check = new EquCheck(dlg, "idon_check".concat(suffix), "idon", appID, "Isotropic_diffusion");
            EquCheck sdon_check = new EquCheck(dlg, "sdon_check".concat(suffix), "sdon", appID, "Streamline_diffusion");
            EquCheck cdon_check = new EquCheck(dlg, "cdon_check".concat(suffix), "cdon", appID, "Crosswind_diffusion");
            // An enable link names its target by tag string, so the string must equal the tag
            // given to the edit built on the next line, suffix included.
            idon_check.setEnableControls(new String[]{"delid_edit".concat(suffix)});
            EquEdit delid_edit = new EquEdit(dlg, "delid_edit".concat(suffix), "delid", new int[]{appID});
            this.addRow(row++, idon_check, "#<html>\u03b4<sub>id</sub>", delid_edit, "Tuning_parameter");
            this.addSpacing(row++);
            // getValidValues returns two parallel arrays; list[0] holds the values that are tested
            // against "gls" below, and both arrays go to the list box.
            String[][] list = app.getValidValues(app.getSDimMax(), "sdtype");
            sdon_check.setEnableControls(new String[]{"sdtype_list".concat(suffix)});
            EquListbox sdtype_list = new EquListbox(dlg, "sdtype_list".concat(suffix), "sdtype", appID, list[0], list[1]);
            EquEdit delsd_edit = new EquEdit(dlg, "delsd_edit".concat(suffix), "delsd", new int[]{appID});
            int i = 0;
            // Every streamline-diffusion type except "gls" enables the delsd edit, so choosing
            // "gls" leaves that field unlinked to the selection.
            while (i < list[0].length) {
                if (!list[0][i].equals("gls")) {
                    sdtype_list.setEnableControls(list[0][i], new String[]{delsd_edit.getTag()});
                }
                ++i;
            }
            // The streamline check enables only the type list; the tuning edit under it depends on
            // the list's value, not directly on the check.
            this.addRow(row++, sdon_check, null, sdtype_list, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>sd</sub>", delsd_edit, "Tuning_parameter");
            this.addSpacing(row++);
            list = app.getValidValues(app.getSDimMax(), "cdtype");
            // The crosswind check enables both its type list and its tuning edit directly, with no
            // dependence on which type is chosen.
            cdon_check.setEnableControls(new String[]{"delcd_edit".concat(suffix), "cdtype_list".concat(suffix)});
            EquListbox cdtype_list = new EquListbox(dlg, "cdtype_list".concat(suffix), "cdtype", appID, list[0], list[1]);
            EquEdit delcd_edit = new EquEdit(dlg, "delcd_edit".concat(suffix), "delcd", new int[]{appID});
            this.addRow(row++, cdon_check, null, cdtype_list, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>cd</sub>", delcd_edit, "Tuning_parameter");
            this.addSpacing(row++);
            // Pressure-stabilization rows are added only when the equation for the current
            // dimension defines a "pson" coefficient.
            if (app.getEqu(app.getNSDims()).get("pson") != null) {
                EquCheck pson_check = new EquCheck(dlg, "pson_check".concat(suffix), "pson", appID, "Pressure_stabilization");
                pson_check.setEnableControls(new String[]{"delps_edit".concat(suffix)});
                EquEdit delps_edit = new EquEdit(dlg, "delps_edit".concat(suffix), "delps", new int[]{appID});
                // A fixed text label takes the place of a type list, because this stabilization
                // has a single form.
                this.addRow(row++, pson_check, null, new EquString(dlg, "Petrov-Galerkin"), null);
                this.addRow(row++, null, "#<html>\u03b4<sub>ps</sub>", delps_edit, "Tuning_parameter");
            }
        }
        if (type.equals("stokes")) {
            EquCheck idon_check = new EquCheck(dlg, "idon_check", "idon", appID, "Isotropic_diffusion");
            EquCheck sdon_check = new EquCheck(dlg, "sdon_check", "sdon", appID, "Anisotropic_diffusion");
            idon_check.setEnableControls(new String[]{"delid_edit"});
            EquEdit delid_edit = new EquEdit(dlg, "delid_edit", "delid", new int[]{appID});
            // The cast to EquString picks which addRow overload the null third argument resolves
            // to.
            this.addRow(row++, idon_check, null, (EquString)null, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>id</sub>", delid_edit, "Tuning_parameter");
            this.addSpacing(row++);
            sdon_check.setEnableControls(new String[]{"delsd_edit"});
            EquEdit delsd_edit = new EquEdit(dlg, "delsd_edit", "delsd", new int[]{appID});
            this.addRow(row++, sdon_check, null, (EquString)null, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>sd</sub>", delsd_edit, "Tuning_parameter");
        }
        // Here the edits are built inline without an index array, and their enable links are set
        // after the rows are added.
        if (type.equals("compeuler")) {
            EquCheck idon_check = new EquCheck(dlg, "idon_check".concat(suffix), "idon", appID, "Isotropic_diffusion");
            EquCheck sdon_check = new EquCheck(dlg, "sdon_check".concat(suffix), "sdon", appID, "Streamline_diffusion");
            this.addRow(row++, idon_check, "#<html>\u03b4<sub>id</sub>", new EquEdit(dlg, "delid_edit", "delid"), "Tuning_parameter");
            this.addSpacing(row++);
            this.addRow(row++, sdon_check, "#<html>\u03b4<sub>sd</sub>", new EquEdit(dlg, "delsd_edit", "delsd"), "Tuning_parameter");
            idon_check.setEnableControls(new String[]{"delid_edit"});
            sdon_check.setEnableControls(new String[]{"delsd_edit"});
        }
        // These checks and the list take no index argument, and the edits take empty index arrays,
        // unlike the other layouts.
        if (type.equals("ketype")) {
            EquCheck idTon_check = new EquCheck(dlg, "idTon_check", "idTon", "Turbulent_isotropic_diffusion");
            EquCheck sdTon_check = new EquCheck(dlg, "sdTon_check", "sdTon", "Streamline_diffusion");
            EquEdit delidT_edit = new EquEdit(dlg, "delidT_edit", "delidT", new int[0]);
            EquEdit delsdT_edit = new EquEdit(dlg, "delsdT_edit", "delsdT", new int[0]);
            String[][] list = app.getValidValues(app.getSDimMax(), "sdTtype");
            EquListbox sdTtype_list = new EquListbox(dlg, "sdTtype_list", "sdTtype", list[0], list[1]);
            int i = 0;
            while (i < list[0].length) {
                if (!list[0][i].equals("gls")) {
                    sdTtype_list.setEnableControls(list[0][i], new String[]{delsdT_edit.getTag()});
                }
                ++i;
            }
            // Rows go in this order: turbulent isotropic check, its δ edit, spacing, streamline
            // check with type list, then its δ edit.
            this.addRow(row++, idTon_check, null, (EquString)null, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>id,T</sub>", delidT_edit, "Tuning_parameter");
            this.addSpacing(row++);
            this.addRow(row++, sdTon_check, null, sdTtype_list, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>sd,T</sub> ", delsdT_edit, "Tuning_parameter");
            // The turbulent streamline check enables only the type list; delsdT follows the list
            // value through the non-"gls" loop above.
            idTon_check.setEnableControls(new String[]{delidT_edit.getTag()});
            sdTon_check.setEnableControls(new String[]{sdTtype_list.getTag()});
        }
        if (type.equals("bmomtype")) {
            EquCheck idon_check = new EquCheck(dlg, "idon_check".concat(suffix), "idon", appID, "Isotropic_diffusion");
            EquCheck sdon_check = new EquCheck(dlg, "sdon_check".concat(suffix), "sdon", appID, "Streamline_diffusion");
            idon_check.setEnableControls(new String[]{"delid_edit".concat(suffix)});
            EquEdit delid_edit = new EquEdit(dlg, "delid_edit".concat(suffix), "delid", new int[]{appID});
            this.addRow(row++, idon_check, null, (EquString)null, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>id</sub>", delid_edit, "Tuning_parameter");
            this.addSpacing(row++);
            // Type choices come from getValidBoundaryTypes here; sdtype_list holds the raw arrays
            // and sdtype the list box built from them.
            String[][] sdtype_list = app.getValidBoundaryTypes("sdtype");
            sdon_check.setEnableControls(new String[]{"delsd_edit".concat(suffix), "sdtype_list".concat(suffix)});
            EquListbox sdtype = new EquListbox(dlg, "sdtype_list".concat(suffix), "sdtype", appID, sdtype_list[0], sdtype_list[1]);
            EquEdit delsd_edit = new EquEdit(dlg, "delsd_edit".concat(suffix), "delsd", new int[]{appID});
            this.addRow(row++, sdon_check, null, sdtype, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>sd</sub> ", delsd_edit, "Tuning_parameter");
            this.addSpacing(row++);
        }
        // Both bgt variants share this block; only "bgtntype" adds the third scale row and links
        // it to the list.
        if (type.equals("bgttype") || type.equals("bgtntype")) {
            // Coefficient descriptions below are looked up at the maximum space dimension.
            sdim = app.getSDimMax();
            EquCheck idon_check = new EquCheck(dlg, "idGon_check".concat(suffix), "idGon", appID, "Isotropic_diffusion");
            EquCheck sdon_check = new EquCheck(dlg, "sdGon_check".concat(suffix), "sdGon", appID, "Streamline_diffusion");
            String[][] idGtype_list = app.getValidBoundaryTypes("idGtype");
            // The isotropic check directly enables only the first δ edit and the type list; the
            // scale edits depend on the list value set further down.
            idon_check.setEnableControls(new String[]{"delGid_edit1", "idGtype_list".concat(suffix)});
            EquListbox idGtype = new EquListbox(dlg, "idGtype_list".concat(suffix), "idGtype", appID, idGtype_list[0], idGtype_list[1]);
            EquEdit delGid_edit1 = new EquEdit(dlg, "delGid_edit1", "delGid1", new int[]{appID});
            EquEdit delGid_edit2 = new EquEdit(dlg, "delGid_edit2", "delGid2", new int[]{appID});
            EquEdit delGid_edit3 = new EquEdit(dlg, "delGid_edit3", "delGid3", new int[]{appID});
            this.addRow(row++, idon_check, null, idGtype, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>id</sub>", delGid_edit1, app.getCoeffDescr(sdim, "delGid1"));
            this.addRow(row++, null, "#<html>\u03b4<sub>scale,\u03c1</sub>", delGid_edit2, app.getCoeffDescr(sdim, "delGid2"));
            // The empty initial array is always replaced by one of the two branches below.
            String[] controls = new String[]{};
            if (type.equals("bgtntype")) {
                controls = new String[]{"delGid_edit2", "delGid_edit3"};
                this.addRow(row++, null, "#<html>\u03b4<sub>scale,n</sub> ", delGid_edit3, app.getCoeffDescr(sdim, "delGid3"));
            } else {
                controls = new String[]{"delGid_edit2"};
            }
            // Only the list value "h2" enables the scale edits: {"delGid_edit2"} for bgttype, and
            // both edit2 and edit3 for bgtntype.
            idGtype.setEnableControls("h2", controls);
            this.addSpacing(row++);
            String[][] sdGtype_list = app.getValidBoundaryTypes("sdGtype");
            sdon_check.setEnableControls(new String[]{"delGsd_edit".concat(suffix), "sdGtype_list".concat(suffix)});
            EquListbox sdGtype = new EquListbox(dlg, "sdGtype_list".concat(suffix), "sdGtype", appID, sdGtype_list[0], sdGtype_list[1]);
            EquEdit delGsd_edit = new EquEdit(dlg, "delGsd_edit".concat(suffix), "delGsd", new int[]{appID});
            this.addRow(row++, sdon_check, null, sdGtype, null);
            this.addRow(row++, null, "#<html>\u03b4<sub>sd</sub> ", delGsd_edit, "Tuning_parameter");
            this.addSpacing(row++);
        }
        // Streamline settings live on a sub-tab opened by a button, and the check enables that
        // button rather than the fields inside it.
        if (type.equals("genheat")) {
            EquTab sd_settings_tab = this.createSdOptionsTab(dlg, app);
            EquTabDlgButton sd_settings = new EquTabDlgButton(dlg, "sd_options_button", sd_settings_tab, "Streamline_Diffusion_Settings", "Settings...");
            EquCheck sdon_check = new EquCheck(dlg, "sdon_check", "sdon", appID, "Streamline_diffusion");
            this.addRow(row++, sdon_check, null, sd_settings, "");
            this.addSpacing(row++);
            sdon_check.setEnableControls(new String[]{sd_settings.getTag()});
            // Crosswind diffusion is offered only when the mode has more than one space dimension.
            if (app.getNSDims() > 1) {
                EquTab cd_settings_tab = this.createCdOptionsTab(dlg, app);
                EquTabDlgButton cd_settings = new EquTabDlgButton(dlg, "cd_options_button", cd_settings_tab, "Crosswind_Diffusion_Settings", "Settings...");
                EquCheck cdon_check = new EquCheck(dlg, "cdon_check", "cdon", appID, "Crosswind_diffusion");
                this.addRow(row++, cdon_check, null, cd_settings, "");
                this.addSpacing(row++);
                cdon_check.setEnableControls(new String[]{cd_settings.getTag()});
            }
            EquCheck idon_check = new EquCheck(dlg, "idon_check", "idon", appID, "Isotropic_diffusion");
            EquEdit delid_edit = new EquEdit(dlg, "delid_edit", "delid");
            this.addRow(row++, idon_check, "#<html>\u03b4<sub>id</sub>", delid_edit, "Tuning_parameter");
            this.addSpacing(row++);
            // Two spacing rows in a row give a wider gap before the heading line.
            this.addSpacing(row++);
            idon_check.setEnableControls(new String[]{delid_edit.getTag()});
            // Heading row with text only and no control.
            this.addRow(row++, "Discrete_stabilization_expressions_optimized_for:", (EquControl)null, (String)null);
            String[][] usedElement = app.getValidValues(sdim, "usedElement");
            // Both radios write the coefficient "stabElmType", as "usesELM" or "usesGMG", and each
            // one enables only its own list box.
            EquRadio usesELM_radio = new EquRadio(dlg, "usesELM_radio", "stabElmType", "usesELM", "Elements_of_type");
            EquListbox usedElement_list = new EquListbox(dlg, "usedElement_list", "usedElement", usedElement[0], usedElement[1]);
            this.addRow(row++, usesELM_radio, null, new EquControl[]{usedElement_list}, null);
            String[][] finestMCelem = app.getValidValues(sdim, "finestMCelem");
            EquRadio usesGMG_radio = new EquRadio(dlg, "usesGMG_radio", "stabElmType", "usesGMG", "Geometric_multigrid_with");
            EquListbox finestMCelem_list = new EquListbox(dlg, "finestMCelem_list", "finestMCelem", finestMCelem[0], finestMCelem[1]);
            this.addRow(row++, usesGMG_radio, null, new EquControl[]{finestMCelem_list}, "elements_on_the_finest_mesh_hierarchy");
            usesELM_radio.setEnableControls(new String[]{usedElement_list.getTag()});
            usesGMG_radio.setEnableControls(new String[]{finestMCelem_list.getTag()});
        }
        // Neither level-set check has linked controls; the element list sits on the heading row
        // itself, followed by the word "elements".
        if (type.equals("levelset")) {
            EquCheck sdlson_check = new EquCheck(dlg, "sdlson_check", "sdlson", appID, "Streamline_diffusion");
            EquCheck cdlson_check = new EquCheck(dlg, "cdlson_check", "cdlson", appID, "Crosswind_diffusion");
            EquControl noControl = null;
            this.addRow(row++, sdlson_check, null, noControl, null);
            this.addSpacing(row++);
            this.addRow(row++, cdlson_check, null, noControl, null);
            this.addSpacing(row++);
            String[][] usedelm_ls = app.getValidValues(sdim, "usedelm_ls");
            EquListbox usedelm_ls_list = new EquListbox(dlg, "usedelm_ls_list", "usedelm_ls", usedelm_ls[0], usedelm_ls[1]);
            this.addSpacing(row++);
            this.addRow(row++, "Discrete_stabilization_expressions_optimized_for:", new EquControl[]{usedelm_ls_list}, "elements");
        }
        if (type.equals("navierstokes")) {
            // This cast requires that the mode passed for id 9 is a NavierStokes instance;
            // otherwise it throws ClassCastException.
            NavierStokes first_ns_app = (NavierStokes)app;
            EquControl noControl = null;
            EquCheck sdon_check = new EquCheck(dlg, "sdon_check", "sdon", appID, "Streamline_diffusion_(GLS)");
            this.addRow(row++, sdon_check, null, noControl, "");
            this.addSpacing(row++);
            // Crosswind diffusion with its Ck tuning parameter appears only when the mode has more
            // than one space dimension.
            if (app.getNSDims() > 1) {
                EquEdit ck_edit = new EquEdit(dlg, "ck_edit", "ck", new int[]{appID});
                EquCheck cdon_check = new EquCheck(dlg, "cdon_check", "cdon", appID, "Crosswind_diffusion");
                this.addRow(row++, cdon_check, "#<html>C<sub>k</sub>", ck_edit, "Tuning_parameter");
                this.addSpacing(row++);
                cdon_check.setEnableControls(new String[]{ck_edit.getTag()});
            }
            EquCheck idon_check = new EquCheck(dlg, "idon_check", "idon", appID, "Isotropic_diffusion");
            EquEdit delid_edit = new EquEdit(dlg, "delid_edit", "delid");
            this.addRow(row++, idon_check, "#<html>\u03b4<sub>id</sub>", delid_edit, "Tuning_parameter");
            this.addSpacing(row++);
            this.addSpacing(row++);
            idon_check.setEnableControls(new String[]{delid_edit.getTag()});
            this.addRow(row++, "Discrete_stabilization_expressions_optimized_for:", (EquControl)null, (String)null);
            String[][] usedElement = app.getValidValues(sdim, "usedElement");
            EquRadio usesELM_radio = new EquRadio(dlg, "usesELM_radio", "stabElmType", "usesELM", "Elements_of_type");
            EquListbox usedElement_list = new EquListbox(dlg, "usedElement_list", "usedElement", usedElement[0], usedElement[1]);
            this.addRow(row++, usesELM_radio, null, new EquControl[]{usedElement_list}, null);
            String[][] finestMCelem = app.getValidValues(sdim, "finestMCelem");
            EquRadio usesGMG_radio = new EquRadio(dlg, "usesGMG_radio", "stabElmType", "usesGMG", "Geometric_multigrid_with");
            EquListbox finestMCelem_list = new EquListbox(dlg, "finestMCelem_list", "finestMCelem", finestMCelem[0], finestMCelem[1]);
            this.addRow(row++, usesGMG_radio, null, new EquControl[]{finestMCelem_list}, "elements_on_the_finest_mesh_hierarchy");
            usesELM_radio.setEnableControls(new String[]{usedElement_list.getTag()});
            usesGMG_radio.setEnableControls(new String[]{finestMCelem_list.getTag()});
            // Anonymous subclass that narrows isEnabled by checking the stabilization element
            // settings of the selected entries.
            EquCheck impreson_check = new EquCheck(dlg, "impreson_check", "impreson", "Improved_residual_approximation_for_linear_elements"){
                NavierStokes navierStokes = (NavierStokes)app;

                // Only available when every selected domain uses multigrid or linear Lagrange elements
                public boolean isEnabled() {
                    // Checks each selected index. An entry passes if its stabElmType is "usesGMG",
                    // or if its usedElement is "Lag1"; usedElement is not checked when usesGMG is
                    // set. The first entry that fails makes the method return false.
                    int[] selInd = ArtStabEquTab.this.dlg.getSelInd();
                    int i = 0;
                    while (i < selInd.length) {
                        if (!(ArtStabEquTab.this.dlg.getLocalEqu().get("stabElmType").get(selInd[i]).getPlain(0, 0).equals("usesGMG") || ArtStabEquTab.this.dlg.getLocalEqu().get("usedElement").get(selInd[i]).getPlain().equals("Lag1"))) {
                            return false;
                        }
                        ++i;
                    }
                    // Reached when every selected entry passes, including when nothing is
                    // selected; the base class then decides.
                    return super.isEnabled();
                }
            };
            this.addRow(row++, impreson_check, null, noControl, "");
            // Flow-type radios appear only when the weak-compressible setting is exactly "On".
            if (first_ns_app.getWeakCompFlow().equals("On")) {
                // Both radios share the coefficient "Tflowtype"; only the non-isothermal one
                // enables the temperature-variable name edit.
                EquRadio isoT_radio = new EquRadio(dlg, "isoT_radio", "Tflowtype", "isoT", "Isothermal_flow");
                this.addRow(row++, isoT_radio, null, noControl, "");
                EquRadio nonisoT_radio = new EquRadio(dlg, "nonisoT_radio", "Tflowtype", "nonisoT", "Non-isothermal_flow");
                EquEdit rhofcnTname_edit = new EquEdit(dlg, "rhofcnTname_edit", "rhofcnTname");
                this.addRow(row++, nonisoT_radio, "#T", rhofcnTname_edit, "Name_of_temperature_variable");
                nonisoT_radio.setEnableControls(new String[]{rhofcnTname_edit.getTag()});
            }
        }
    }

    /**
     * Builds the streamline sub-tab: a type row, a bold header row, and a δsd row. Tags carry no
     * suffix, so this tab belongs to the unsuffixed controls of the genheat layout.
     */
    private EquTab createSdOptionsTab(EquDlg dlg, ApplMode app) {
        EquTab sdTab = new EquTab(dlg, "sd_options_tab", "Streamline_Diffusion", "Streamline_Diffusion_Settings");
        String[][] list = app.getValidValues(app.getSDimMax(), "sdtype");
        EquListbox opt1sdtype_list = new EquListbox(dlg, "sdtype_list", "sdtype", list[0], list[1]);
        EquEdit opt1delsd_edit = new EquEdit(dlg, "delsd_edit", "delsd");
        EquString opt1type_preDescr = new EquString(dlg, "sdtype_preDescr", "Type:");
        EquString opt1delsd_preDescr = new EquString(dlg, "delsd_preDescr", "#<html>\u03b4<sub>sd</sub>");
        EquString opt1delsd_postDescr = new EquString(dlg, "delsd_postDescr", "Tuning_parameter");
        // Selecting "ad" enables the label, the edit and the description of the δsd row together,
        // so the whole row is enabled or disabled as one.
        opt1sdtype_list.setEnableControls("ad", new String[]{opt1delsd_preDescr.getTag(), opt1delsd_edit.getTag(), opt1delsd_postDescr.getTag()});
        int row = 0;
        sdTab.addRow(row++, null, opt1type_preDescr, null, opt1sdtype_list, (EquString)null);
        // The header texts are localized first and then wrapped in HTML bold, so they are not
        // passed through as locale keys.
        sdTab.addRow(row++, null, new EquString(dlg, "#<html><b>" + FlLocale.getString("Quantity") + "</b>"), null, new EquString(dlg, "#<html><b>" + FlLocale.getString("Value/Expression") + "</b>"), new EquString(dlg, "#<html><b>" + FlLocale.getString("Description") + "</b>"));
        // row is not incremented here because this is the last row.
        sdTab.addRow(row, null, opt1delsd_preDescr, null, opt1delsd_edit, opt1delsd_postDescr);
        return sdTab;
    }

    /**
     * Builds the crosswind sub-tab with a gradient-limit row, adding a type list in front of it
     * when weak compressible flow is found.
     */
    private EquTab createCdOptionsTab(EquDlg dlg, ApplMode app) {
        EquTab cdTab = new EquTab(dlg, "cd_options_tab", "Crosswind_Diffusion", "Crosswind_Diffusion_Settings");
        int row = 0;
        boolean weakFlow = false;
        ApplMode[] apples = CoreUtil.getCurrFem().getAppl();
        // Because && binds tighter than ||, this reads as GeneralHeat, or ConvCond that is not
        // FlConvCond; other modes skip the scan, and weakFlow stays false.
        if (app instanceof GeneralHeat || app instanceof ConvCond && !(app instanceof FlConvCond)) {
            int i = 0;
            // Scans every application mode of the current model; weakFlow becomes true if any
            // NavierStokes mode has a weak-compressible setting other than "Off". Not breaking
            // early does not change the result.
            while (i < apples.length) {
                if (apples[i] instanceof NavierStokes && !((NavierStokes)apples[i]).getWeakCompFlow().equals("Off")) {
                    weakFlow = true;
                }
                ++i;
            }
        }
        if (weakFlow) {
            String[][] list = app.getValidValues(app.getSDimMax(), "cdtypesystem");
            EquListbox cdtype_list = new EquListbox(dlg, "type_list", "cdtypesystem", list[0], list[1]);
            cdTab.addRow(row++, "Type:", cdtype_list, "");
            // Only the "scalar" system type enables the gradient-limit edit, which is linked by
            // tag before the edit is built on the next line.
            cdtype_list.setEnableControls("scalar", new String[]{"glim_edit"});
        }
        EquEdit glim_edit = new EquEdit(dlg, "glim_edit", "glim");
        // The header row is row 1 when the type list was added and row 0 otherwise.
        cdTab.addHeaders(row++, new String[]{"Quantity", null, null, "Value/Expression", "Description"});
        cdTab.addRow(row++, "#<html>g<sub>lim</sub>", glim_edit, "Lower_gradient_limit");
        return cdTab;
    }

    /**
     * Shows the tab only when its layout key fits the current selection, and also sets the
     * visibility of its controls in one case.
     */
    @Override
    public boolean isVisible() {
        boolean showTab;
        // If the base class hides the tab, no further checks run.
        if (!super.isVisible()) {
            return false;
        }
        int[] selInd = this.dlg.getSelInd();
        Equ localEqu = this.dlg.getLocalEqu();
        // A phase-field NavierStokes mode always shows the tab; this test comes before the
        // CfdApplMode branch, so that branch is never reached for it.
        if (this.app instanceof NavierStokes && ((NavierStokes)this.app).isPhaseField()) {
            showTab = true;
        } else if (this.app instanceof CfdApplMode) {
            EquControl[] equControls;
            if (((CfdApplMode)this.app).isMems()) {
                showTab = true;
            } else if (selInd.length > 0) {
                // When the local equation has no "artstabtype" coefficient, the tab always shows.
                if (localEqu.get("artstabtype") == null) {
                    showTab = true;
                } else {
                    // Only the first selected entry decides. Example: with type "navierstokes" and
                    // a first entry of "navierstokes" the tab shows, while a tab built as
                    // "deftype" stays hidden.
                    showTab = localEqu.get("artstabtype").get(selInd[0]).getPlain().equals(this.type);
                    // Every control is set to the tab's visibility only in this branch; the other
                    // branches leave the controls' visibility unchanged.
                    equControls = this.getEquControls();
                    int i = 0;
                    while (i < equControls.length) {
                        equControls[i].setVisible(showTab);
                        ++i;
                    }
                }
            } else {
                // With no selection, the coefficient's default value is compared instead of an
                // entry's value.
                showTab = localEqu.get("artstabtype") == null || this.type.equals(localEqu.get("artstabtype").getDefault().getPlain());
            }
        } else {
            // Modes that are not CfdApplMode always show the tab once the base class allows it.
            showTab = true;
        }
        return showTab;
    }
}
