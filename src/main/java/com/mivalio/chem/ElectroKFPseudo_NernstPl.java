/*
 * The same pseudo-dimensional mode under a Nernst–Planck name. Only the navigator listing differs:
 * one transient node with its own identifier, at position 7 instead of the parent's 6.
 */
package com.mivalio.chem;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.controls.FlLocale;

public class ElectroKFPseudo_NernstPl extends ElectroKFPseudo {

    public ElectroKFPseudo_NernstPl(EmptyApplModeArgs args) {
        super(args);
    }

    public ElectroKFPseudo_NernstPl(ApplModeArgs args) {
        super(args);
    }

    public String getName() {
        return "Nernst-Planck_without_Electroneutrality";
    }

    public ModNavNode[] getModNavNodes(int n, String subMode) {

        // This uses the same gate as the parent: n=1 or the "2D" submode. With n=1 and an axi
        // submode, the result is pseudo "3D" with axial symmetry.
        if (n != 1 && !subMode.equals("2D"))
            return new ModNavNode[] {};
        int pseudoDim;
        String dim;
        String axi = "";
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
        // The identifier "electrokf_pseudo_2" and position 7 keep this node apart from the
        // parent's, while it shares the same group and key.
        NewApplNode pse2 = new NewApplNode(
            defaultApplProp(), "electrokf_pseudo_2", "massbal_pseudo", "modnav_npek" + "pse" + axi,
            "#" + FlLocale.getString("ElectroKF_descr") + tstr, 7);
        GuiDefaults pid = new GuiDefaults();
        setSolverDefaults(pid, "time", n);
        pse2.setGuiDefaults(pid);

        return new ModNavNode[] {pse2};
    }

}
