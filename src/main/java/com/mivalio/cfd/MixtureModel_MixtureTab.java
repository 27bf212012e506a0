/*
 * Builds the Mixture_Model tab: paired liquid and solid listboxes for the slip and viscosity
 * models, a per-dimension user-defined slip velocity row, and a maximum packing fraction row. The
 * velocity and packing rows appear only when a listbox selects "userdef" or "krieger", through
 * name lists passed to setShowControls. The listbox names match those shown or hidden by the
 * dispersed-type listbox on the Material tab.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class MixtureModel_MixtureTab extends EquTab
{

    public MixtureModel_MixtureTab(EquDlg equdlg, ApplMode applmode)
    {
        super(equdlg, "mixture", "Mixture_Model", "Mixture_model");
        int i = applmode.getSDimMax();
        int row = 0;
        String slipLValues[][] = applmode.getValidValues(i, "slipLtype");
        EquListbox equlistbox = new EquListbox(equdlg, "slipL_list", "slipLtype", slipLValues[0], slipLValues[1]);
        // row is not advanced here, so the liquid and solid slip listboxes share one row and the
        // dispersed type decides which one is visible.
        addRow(row, null, null, new EquString(equdlg, "Slip_model:"), equlistbox, null);
        String slipSValues[][] = applmode.getValidValues(i, "slipStype");
        EquListbox equlistbox1 = new EquListbox(equdlg, "slipS_list", "slipStype", slipSValues[0], slipSValues[1]);
        addRow(row++, null, null, null, equlistbox1, null);
        addHeaders(row++, new EquString[] {
            null, null, new EquString(equdlg, "NameS", "Quantity"), new EquString(equdlg, "ValueS", "Value/Expression"), new EquString(equdlg, "UnitS", "Unit"), new EquString(equdlg, "DescriptionS", "Description")
        });
        EquEdit equedit[] = new EquEdit[i];
        String editNames[] = new String[i];
        // One edit per space dimension, u_edit(j+1) for component j of uslipud; their names are
        // also collected for the show list below.
        for(int j = 0; j < i; j++)
        {
            equedit[j] = new EquEdit(equdlg, "u_edit" + (j + 1), "uslipud", new int[] {
                j
            });
            editNames[j] = "u_edit" + (j + 1);
        }

        addRow(row++, null, null, new EquString(equdlg, "u_string", "#<html><b>u</b><sub>slip</sub>"), equedit, new EquString(equdlg, "u_descr", "Slip_velocity"));
        addSpacing(row++);
        String viscLValues[][] = applmode.getValidValues(i, "viscLtype");
        EquListbox equlistbox2 = new EquListbox(equdlg, "visc_list", "viscLtype", viscLValues[0], viscLValues[1]);
        String viscSValues[][] = applmode.getValidValues(i, "viscStype");
        EquListbox equlistbox3 = new EquListbox(equdlg, "viscS_list", "viscStype", viscSValues[0], viscSValues[1]);
        addRow(row, null, null, new EquString(equdlg, "Mixture_viscosity_model:"), equlistbox2, null);
        addRow(row++, null, null, null, equlistbox3, null);
        addHeaders(row++, new EquString[] {
            null, null, new EquString(equdlg, "NameV", "Quantity"), new EquString(equdlg, "ValueV", "Value/Expression"), new EquString(equdlg, "UnitV", "Unit"), new EquString(equdlg, "DescriptionV", "Description")
        });
        addRow(row++, null, null, new EquString(equdlg, "phim_string", "#<html>\u0278<sub>max</sub>"), new EquEdit(equdlg, "phim_edit", "phimax"), new EquString(equdlg, "phim_descr", applmode.getCoeffDescr(i, "phimax")));
        // The "userdef" list holds the slip velocity label, description, edits and header cells,
        // plus the unit header only when the dialog has units.
        FlStringList flstringlist = new FlStringList(new String[] {
            "u_string", "u_descr"
        });
        flstringlist.addAll(editNames);
        flstringlist.addAll(new String[] {
            "NameS", "ValueS", "DescriptionS"
        });
        if(equdlg.hasUnits())
            flstringlist.add("UnitS");
        // Both slip listboxes get the same list, so the user-defined row appears whichever phase
        // type's listbox selects "userdef".
        equlistbox1.setShowControls("userdef", flstringlist.toArray());
        equlistbox.setShowControls("userdef", flstringlist.toArray());
        // The "krieger" list works the same way for the packing-fraction row, so that row is
        // visible only under the Krieger viscosity model.
        FlStringList flstringlist1 = new FlStringList(new String[] {
            "phim_string", "phim_edit", "phim_descr"
        });
        flstringlist1.addAll(new String[] {
            "NameV", "ValueV", "DescriptionV"
        });
        if(equdlg.hasUnits())
            flstringlist1.add("UnitV");
        equlistbox2.setShowControls("krieger", flstringlist1.toArray());
        equlistbox3.setShowControls("krieger", flstringlist1.toArray());
    }
}
