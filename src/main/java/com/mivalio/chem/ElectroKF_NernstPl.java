/*
 * An electrokinetic-flow mode listed under the Nernst–Planck name. All physics is inherited, and
 * only the navigator nodes differ: a parent "Electrokinetic_Flow_2" in the mass-balance group at
 * position 6, plus steady-state and transient children that name it as their parent.
 */
package com.mivalio.chem;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.controls.FlLocale;

public class ElectroKF_NernstPl extends ElectroKF {

    public ElectroKF_NernstPl(EmptyApplModeArgs args) {
        super(args);
    }

    public ElectroKF_NernstPl(ApplModeArgs args) {
        super(args);
    }

    public String getName() {
        return "Nernst-Planck_without_Electroneutrality";
    }

    public ModNavNode[] getModNavNodes(int n, String subMode) {

        // For n=1 the label is "1D". An axi submode adds the localized axial-symmetry text and the
        // "axi" key suffix.
        String dim = String.valueOf(n) + "D";
        String axi = "";
        if (subMode.startsWith("axi")) {
            dim += " " + FlLocale.getString("axial_symmetry");
            axi = "axi";
        }
        String sTimeStr = FlLocale.getString("tssastr_xD#" + dim + ".");
        String sTimeStr2 = FlLocale.getString("tastr_xD#" + dim + ".");
        String sTimeStr3 = FlLocale.getString("transstr_xD#" + dim + ".");

        GuiDefaults id = new GuiDefaults();
        setSolverDefaults(id, "nonlin", n);
        // Unlike the parent's helper, this call passes a display title between the group and the
        // key.
        NewApplNode appl = new NewApplNode(
                                  createApplProps("static"), "Electrokinetic_Flow_2", "massbal",
            "Nernst-Planck_without_Electroneutrality", "modnav_np" + "ek" + axi,
            "#" + FlLocale.getString("ElectroKF_descr") + sTimeStr, 6);
        // The steady-state child shares the nonlinear-solver defaults object with the parent node.
        NewApplNode applst = new NewApplNode(
            createApplProps("static"), "Electrokinetic_Flow_2_stat", "Electrokinetic_Flow_2",
            "Steady-state_analysis", null,
            "#" + FlLocale.getString("ElectroKF_descr") + sTimeStr2);
        appl.setGuiDefaults(id);
        applst.setGuiDefaults(id);

        // A fresh defaults object keeps the transient time settings from altering the two static
        // nodes.
        id = new GuiDefaults();
		setSolverDefaults(id, "time", n);
		NewApplNode appltime = new NewApplNode(
				createApplProps("time"), "Electrokinetic_Flow_2_time", "Electrokinetic_Flow_2",
                "Transient_analysis", null,
                "#" + FlLocale.getString("ElectroKF_descr") + sTimeStr3);
        appltime.setGuiDefaults(id);

		ModNavNode[] mn = new ModNavNode[] {appl, applst, appltime};
        return mn;
    }

}
