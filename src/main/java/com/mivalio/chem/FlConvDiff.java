/*
 * A convection-diffusion mode with abbreviation "cd". It reports isVarDims false, belongs to no
 * module, and has no relation import info. It lists three navigator nodes: "convdiff" in the
 * diffusion group, and its steady-state and transient children.
 */
package com.mivalio.chem;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.controls.FlLocale;

public class FlConvDiff extends ConvDiff {

    public FlConvDiff(EmptyApplModeArgs args) {
        super(args);
    }

    public FlConvDiff(ApplModeArgs args) {
        super(args);
    }

    public String defaultAbbrev() {
        return "cd";
    }

    public ModNavNode[] getModNavNodes(int n, String subMode) {
        // For n=3 the label is "3D", and axisymmetric submodes add the localized text. Unlike the
        // electrokinetic modes, no key suffix is built.
        String dim = String.valueOf(n) + "D";
        if (subMode.startsWith("axi"))
            dim += " " + FlLocale.getString("axial_symmetry");
        String sTimeStr = FlLocale.getString("tssastr_xD#" + dim + ".");
        String sTimeStr2 = FlLocale.getString("tastr_xD#" + dim + ".");
        String sTimeStr3 = FlLocale.getString("transstr_xD#" + dim + ".");

            // The parent node and the steady-state child take static properties, while the
            // transient child takes time properties.
            NewApplNode appl = new NewApplNode(
            ApplProp("static"), "convdiff", "diffusiongroup", "Convection_and_Diffusion", null,
                "#" + FlLocale.getString("ConvDiff_descr") + sTimeStr);
            NewApplNode applst = new NewApplNode(
            ApplProp("static"), "convdiffstat", "convdiff", "Steady-state_analysis", null,
                "#" + FlLocale.getString("ConvDiff_descr") + sTimeStr2);
            // The nonlinear defaults are shared by the parent and the steady-state child. The
            // transient child gets a fresh object with time-solver defaults.
            GuiDefaults id = new GuiDefaults();
        setSolverDefaults(id, "nonlin", n);
        appl.setGuiDefaults(id);
            applst.setGuiDefaults(id);
            NewApplNode appltime = new NewApplNode(
            ApplProp("time"), "convdifftime", "convdiff", "Transient_analysis", null,
                "#" + FlLocale.getString("ConvDiff_descr") + sTimeStr3);
            id = new GuiDefaults();
        setSolverDefaults(id, "time", n);
            appltime.setGuiDefaults(id);
            return new ModNavNode[] {appl, applst, appltime};
    }

    public boolean isVarDims() {
        return false;
    }

    public String[] getModules() {
        return new String[0];
    }

    /**
     * Returning null means no relation import info is offered for this mode.
     */
    public RelImportInfo getRelImportInfo() {
        return null;
    }
}
