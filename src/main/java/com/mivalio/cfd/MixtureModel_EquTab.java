/*
 * Lays out the Physics tab of the equation dialog: a header, the dispersed-phase diameter edit,
 * gravity and volume-force edits for each space dimension, and a button that opens
 * artificial-diffusion sub-tabs. Row numbers come from a counter that advances after each addRow,
 * so inserting a row shifts every row below it. Which sub-tabs the button offers depends on the
 * turbulence model and the interfacial property.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.EquTabDlgButton;
import com.mivalio.api.server.ApplMode;

public class MixtureModel_EquTab extends EquTab
{

    public MixtureModel_EquTab(EquDlg equdlg, ApplMode applmode)
    {
        super(equdlg, "physics", "Physics", "Fluid_properties_and_sources/sinks");
        int nOldCoord = applmode.getSDimMax();
        boolean axiSymmetric = applmode.getSDim().isAxisymmetric();
        String coordNames[] = applmode.getSDim().sDimCompute();
        int row = 0;
        addHeaders(row++, new String[] {
            "Quantity", null, null, "Value/Expression", "Description"
        });
        addRow(row++, null, "#<html>d<sub>d", new EquEdit(equdlg, "dd_edit", "diam"), applmode.getCoeffDescr(nOldCoord, "diam"));
        // In axisymmetric geometry only gravity component 1 gets an edit, named g_edit2, the same
        // name that component has in the per-dimension branch below.
        if(axiSymmetric)
            addRow(row++, null, "#<html>g<sub>" + coordNames[1], new EquEdit(equdlg, "g_edit2", "g", new int[] {
                1
            }), "Gravity");
        else
        {
            EquEdit gravityEdits[] = new EquEdit[nOldCoord];
            // Edits are named g_edit1, g_edit2, … and edit components 0 to nOldCoord-1 of
            // coefficient g.
            for(int i = 0; i < nOldCoord; i++)
                gravityEdits[i] = new EquEdit(equdlg, "g_edit" + (i + 1), "g", new int[] {
                    i
                });

            addRow(row++, null, "#<html><b>g</b>", gravityEdits, "Gravity");
        }
        // The force edits follow the same scheme, F_edit(j+1) editing component j of F.
        EquEdit forceEdits[] = new EquEdit[nOldCoord];
        for(int j = 0; j < nOldCoord; j++)
            forceEdits[j] = new EquEdit(equdlg, "F_edit" + (j + 1), "F", new int[] {
                j
            });

        addRow(row++, null, "#<html><b>F</b>", forceEdits, "Volume_force");
        addSpacing(row++);
        // The momentum tab always gets 3 and the turbulence tab always gets 2, while the
        // dispersed-phase tab below gets 4 with interfacial on and 5 with it off.
        ArtStabEquTab momentumTab = new ArtStabEquTab(equdlg, "adTabMB", "Momentum_Transport", "Artificial_diffusion_for_momentum_transport", applmode, 3, 0);
        ArtStabEquTab artStabTabs[];
        // With k-epsilon the turbulence tab comes first, followed by momentum and dispersed phase;
        // without it only the momentum and dispersed-phase tabs are offered.
        if(((CfdApplMode)applmode).getTurbulenceModel().equals("k-epsilon"))
        {
            ArtStabEquTab turbulenceTab = new ArtStabEquTab(equdlg, "adTabTurb", "Turbulence_Equations", "Artificial_diffusion_for_turbulence_equations", applmode, 2, 0);
            if(applmode.getProp("interfacial").equals("on"))
            {
                ArtStabEquTab dispersedTab = new ArtStabEquTab(equdlg, "adTabGT", "Dispersed_Phase_Transport", "Artificial_diffusion_for_dispersed_phase_transport", applmode, 4, 0);
                artStabTabs = new ArtStabEquTab[] {
                    turbulenceTab, momentumTab, dispersedTab
                };
            } else
            {
                ArtStabEquTab dispersedTab = new ArtStabEquTab(equdlg, "adTabGT", "Dispersed_Phase_Transport", "Artificial_diffusion_for_dispersed_phase_transport", applmode, 5, 0);
                artStabTabs = new ArtStabEquTab[] {
                    turbulenceTab, momentumTab, dispersedTab
                };
            }
        } else
        if(applmode.getProp("interfacial").equals("on"))
        {
            ArtStabEquTab dispersedTab = new ArtStabEquTab(equdlg, "adTabGT", "Dispersed_Phase_Transport", "Artificial_diffusion_for_dispersed_phase_transport", applmode, 4, 0);
            artStabTabs = new ArtStabEquTab[] {
                momentumTab, dispersedTab
            };
        } else
        {
            ArtStabEquTab dispersedTab = new ArtStabEquTab(equdlg, "adTabGT", "Dispersed_Phase_Transport", "Artificial_diffusion_for_dispersed_phase_transport", applmode, 5, 0);
            artStabTabs = new ArtStabEquTab[] {
                momentumTab, dispersedTab
            };
        }
        // The button owns the sub-tab array chosen above, and the other cells of its row are left
        // empty.
        addRow(row++, null, new EquTabDlgButton(equdlg, "artstab_button", artStabTabs, "Artificial_Diffusion", "Artificial_Diffusion..."), null, (EquControl)null, null);
    }
}
