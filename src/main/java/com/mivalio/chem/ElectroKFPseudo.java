/*
 * Pseudo-dimensional variant of the electrokinetic-flow mode. It is registered only with the CHEM
 * module, has no default application properties, and lists a single transient navigator node.
 * isPseudo returns true, so the inherited globalCompute returns at once. Its spec keeps the ion
 * specs but drops the parent's velocity, stabilization and relExpr entries.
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

public class ElectroKFPseudo extends ElectroKF {

    public ElectroKFPseudo(EmptyApplModeArgs args) {
        super(args);
    }

    public ElectroKFPseudo(ApplModeArgs args) {
        super(args);
    }


    public String[] getModules() {
        return new String[] {"CHEM"};
    }

    public String defaultAbbrev() {
        return "chekfp";
    }

    public ApplProp[] defaultApplProp() {
        return new ApplProp[0];
    }

    /**
     * Overrides the parent's write into equform with nothing.
     */
    protected void setPropsFromSubmode(String submode) {
	}

    public ModNavNode[] getModNavNodes(int n, String subMode) {

        // Only n=1 or the "2D" submode get a node. Because "2D" does not start with "axi", the
        // axisymmetric branch is reached only when n is 1.
        if (n != 1 && !subMode.equals("2D"))
            return new ModNavNode[] {};
        int pseudoDim;
        String dim;
        String axi = "";
        // The pseudo dimension is n+1, or n+2 with axial symmetry, so n=1 axi gives "3D".
        if (subMode.startsWith("axi")) {
            pseudoDim = n + 2;
        }
        else {
            pseudoDim = n + 1;
        }
        dim = FlLocale.getString("pseudo") + " " + pseudoDim + "D";
        if (subMode.startsWith("axi")) {
            dim += " " + FlLocale.getString("axial_symmetry");
            axi = "axi";
        }
        String tstr = FlLocale.getString("tastr_xD#" + dim + ".");

        NewApplNode appl = new NewApplNode(
            defaultApplProp(), "electrokf_pseudo", "massbal_pseudo", "modnav_npek" + "pse" + axi,
            "#" + FlLocale.getString("ElectroKF_descr") + tstr, 6);
        // Only time-solver defaults are set, matching the single transient node.
        GuiDefaults id = new GuiDefaults();
        setSolverDefaults(id, "time", n);
        appl.setGuiDefaults(id);

        ModNavNode[] mn = new ModNavNode[] {appl};
        return mn;
    }

    public AppSpec appSpec() {

        int n = getSDimMax();
        int nSpec = getDim().length;

        ChemSpec spec = new ConvDiff_Spec(n, nSpec, diffusionAnisotropy, this);
        spec.addIonSpecs(this, n, nSpec);
		return spec;
    }

	public boolean isPseudo() {
		return true;
	}

}
