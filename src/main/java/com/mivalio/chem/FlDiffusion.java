/*
 * Diffusion application mode that lists three model-navigator entries for a given space dimension.
 * It keeps a fixed number of dependent variables, names no extra modules and reports no
 * related-import info. Help text is built from localized strings keyed by the dimension label.
 */
package com.mivalio.chem;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.controls.FlLocale;

public class FlDiffusion extends Diffusion {

    public FlDiffusion(EmptyApplModeArgs eama) {
        super(eama);
    }

    public FlDiffusion(ApplModeArgs ama) {
        super(ama);
    }

    public String defaultAbbrev() {
        return "di";
    }

    /**
     * Builds a parent node, a stationary node and a transient node, each with a localized
     * description plus help text for the dimension. For example, sDim 2 with "axi2D" gives the
     * label "2D" followed by the localized axial-symmetry text.
     */
    public ModNavNode[] getModNavNodes(int sDim, String axialStart) {
        String specString = String.valueOf(sDim) + "D";
        if (axialStart.startsWith("axi"))
            specString += " " + FlLocale.getString("axial_symmetry");
        String nlhlp = FlLocale.getString("tssastr_xD#" + specString + ".");
        String shlp = FlLocale.getString("tastr_xD#" + specString + ".");
        String ahlp = FlLocale.getString("transstr_xD#" + specString + ".");
        NewApplNode appl1 = new NewApplNode(this.buildProps("static"), "diffusion",
                "diffusiongroup", "Diffusion", null,
                "#" + FlLocale.getString("Diffusion_descr")+nlhlp);
        NewApplNode appl2 = new NewApplNode(this.buildProps("static"),
                "diffusion_stat", "diffusion", "Steady-state_analysis", null, 
                "#" + FlLocale.getString("Diffusion_descr")+shlp);
        NewApplNode appl3 = new NewApplNode(this.buildProps("time"),
                "diffusion_time", "diffusion", "Transient_analysis", null,
                "#" + FlLocale.getString(("Diffusion_descr"))+ahlp);
        // The parent and stationary nodes share one nonlinear-solver defaults object, while the
        // transient node gets its own time-solver defaults.
        GuiDefaults nlGdef = new GuiDefaults();
        GuiDefaults timeGdef = new GuiDefaults();
        this.setSolverDefaults(nlGdef, "nonlin", sDim);
        this.setSolverDefaults(timeGdef, "time", sDim);
        appl1.setGuiDefaults(nlGdef);
        appl2.setGuiDefaults(nlGdef);
        appl3.setGuiDefaults(timeGdef);
        return new ModNavNode[]{appl1, appl2, appl3};
    }

    /**
     * A fixed number of dependent variables, unlike MaxwStef, which allows a variable count.
     */
    public boolean isVarDims() {
        return false;
    }

    public String[] getModules() {
        return new String[]{};
    }

    /**
     * Null means this mode offers no related-import type.
     */
    public RelImportInfo getRelImportInfo() {
        return null;
    }

}
