/*
 * Provides a pseudo-dimensional variant of the Nernst-Planck mode that reuses the parent's
 * equations, tabs and variable data. It defines no application properties, and it adds only ion
 * specs, leaving out velocity, stabilization and relExpr specs. It offers a single transient
 * navigation node, and only for a 1D space dimension or the "2D" smooth type. Because isPseudo
 * returns true, the inherited globalCompute returns before adding any continuity terms.
 */
package com.mivalio.chem;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.controls.FlLocale;

/**
 * Pseudo-dimensional Nernst-Planck application mode.
 */

public class NernstPlPseudo extends NernstPl {

    public NernstPlPseudo(EmptyApplModeArgs ema) {
        super(ema);
    }

    /**
     * Construct this using ApplModeArgs.
     * 
     * @param appl the appl mode args
     */
    public NernstPlPseudo(ApplModeArgs appl) {
        super(appl);
    }

    public String defaultAbbrev() {
        return "chnpp";
    }

    public ApplProp[] defaultApplProp() {
        // No properties are defined, so there is no analysis or "equform" setting.
        return new ApplProp[0];
    }

    /**
     * The submode string is ignored because no "equform" property exists to receive it.
     */
    protected void setPropsFromSubmode(String conf) {
    }

    public ModNavNode[] getModNavNodes(int sDim, String smooth) {
        if (sDim != 1 && !smooth.equals("2D")) {
            return new ModNavNode[0];
        }
        // For example, sDim 1 gives "pseudo 2D", or "pseudo 3D" when smooth starts with "axi".
        int dim = smooth.startsWith("axi") ? sDim + 2 : sDim + 1; // Use smooth type, it
                                                                    // has axi statement in
                                                                    // it
        String dDim = FlLocale.getString("pseudo") + " " + String.valueOf(dim) + "D";
        String axiStr = "";
        if (smooth.startsWith("axi")) {
            dDim += " " + FlLocale.getString("axial_symmetry");
            axiStr = "axi";
        }

        // Create analysis string part
        String tastr = FlLocale.getString("tastr_xD#" + dDim + ".");

        // Create nav nodes
        NewApplNode nan = new NewApplNode(defaultApplProp(), "nernstpl_pseudo", "massbal_pseudo",
                "modnav_npekpse" + axiStr, "#" + FlLocale.getString("NernstPl_descr") + tastr, 8);

        GuiDefaults solImpTrans = new GuiDefaults();
        // Only time-dependent solver defaults apply, since no stationary node is offered.
        setSolverDefaults(solImpTrans, "time", sDim);
        nan.setGuiDefaults(solImpTrans);
        return new ModNavNode[] { nan };
    }

    public AppSpec appSpec() {
        final int SDimMax = getSDimMax();
        final int iEnd = getDim().length - 1;
        ChemSpec spec = new NernstPl_Spec(SDimMax, iEnd, diffusion, this);
        spec.addIonSpecs(this, SDimMax, iEnd);
        return spec;
    }

    public boolean isPseudo() {
        // This makes the inherited globalCompute exit immediately.
        return true;
    }
}
