/*
 * Builds the Material tab from two framed panels, one for the continuous phase and one for the
 * dispersed phase, each holding density and viscosity edits whose coefficient names end in "c" or
 * "d". The dispersed panel also gets a listbox that writes the dispersed type into disptype,
 * copies slip settings between the solid and liquid slip coefficients, and shows or hides controls
 * by type.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.LibFrameEquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.util.FlException;

public class MixtureModel_MaterialTab extends EquTab
{

    public MixtureModel_MaterialTab(EquDlg equdlg, ApplMode applmode)
    {
        super(equdlg, "material", "Material", "Material_properties");
        int i = 0;
        // i goes from 0 to 1 and then jumps by 2, so the dispersed frame lands at row 3, below the
        // continuous frame.
        addFrame(i++, 0, createPhaseTab(equdlg, applmode, "Continuous"), 6, 2);
        i += 2;
        addFrame(i++, 0, createPhaseTab(equdlg, applmode, "Dispersed"), 6, 1);
    }

    public LibFrameEquTab createPhaseTab(EquDlg equdlg, ApplMode applmode, String phase)
    {
        LibFrameEquTab libframeequtab = new LibFrameEquTab(equdlg, phase + "_phase", phase + "_phase", phase + "_phase", "material", phase);
        int i = 0;
        int sDimMax = applmode.getSDimMax();
        // Any phase name other than "Continuous" gets suffix "d" and so also receives the
        // dispersed-type listbox.
        String suffix = phase.equals("Continuous") ? "c" : "d";
        if(suffix.equals("d"))
        {
            String validValues[][] = applmode.getValidValues(applmode.getSDimMax(), "disptype");
            EquListbox equlistbox = new EquListbox(equdlg, "disp_list", null, validValues[0], validValues[1]) {

                public Equ getValue(Equ equ, int selInd[])
                    throws FlException
                {
                    // All three coefficients are dereferenced without checks, so the edited Equ
                    // must contain disptype, slipStype and slipLtype.
                    Coeff dispCoeff = equ.get("disptype");
                    Coeff slipSCoeff = equ.get("slipStype");
                    Coeff slipLCoeff = equ.get("slipLtype");
                    // For each selected domain the chosen type is stored first, and the slip
                    // coefficient for that type then takes the other type's value. For example,
                    // switching to "(solid)" while slipLtype is "(HR)" sets slipStype to "(HR)".
                    for(int k = 0; k < selInd.length; k++)
                    {
                        dispCoeff.set(selInd[k], getValue(dispCoeff.get(selInd[k])));
                        // Keep the slip model of the chosen phase type in step with the other one
                        if(dispCoeff.get(selInd[k]).get().equals("(solid)"))
                            slipSCoeff.set(selInd[k], slipLCoeff.get(selInd[k]));
                        else
                            slipLCoeff.set(selInd[k], slipSCoeff.get(selInd[k]));
                    }

                    return equ;
                }

                public void setValue(Equ equ, int index)
                {
                    setValue(equ.get("disptype").get(index));
                }

                protected Coeff getEnableShowCoeff()
                {
                    return dlg.getLocalEqu().get("disptype");
                }
            };
            libframeequtab.addRow(i++, "Dispersed_phase:", equlistbox, null);
            // These names must match controls created in this panel and on the Mixture_Model tab:
            // liquid shows the dispersed viscosity row and the liquid lists, and solid shows only
            // the solid lists.
            equlistbox.setShowControls("liquid", new String[] {
                suffix + "_string", "eta" + suffix + "_edit", suffix + "_descr", "visc_list", "slipL_list"
            });
            equlistbox.setShowControls("solid", new String[] {
                "viscS_list", "slipS_list"
            });
        }
        libframeequtab.addHeaders(i++, new String[] {
            "Quantity", null, null, "Value/Expression", "Description"
        });
        // Control and coefficient names come from the suffix, so the dispersed panel edits rhod
        // through rhod_edit and the continuous panel edits rhoc.
        libframeequtab.addRow(i++, null, null, new EquString(equdlg, "#<html>ρ<sub>" + suffix), new EquEdit(equdlg, "rho" + suffix + "_edit", "rho" + suffix), new EquString(equdlg, applmode.getCoeffDescr(sDimMax, "rho" + suffix)));
        libframeequtab.addRow(i++, null, null, new EquString(equdlg, suffix + "_string", "#<html>η<sub>" + suffix), new EquEdit(equdlg, "eta" + suffix + "_edit", "eta" + suffix), new EquString(equdlg, suffix + "_descr", applmode.getCoeffDescr(sDimMax, "eta" + suffix)));
        return libframeequtab;
    }
}
