/*
 * Lays out the coefficient tab for one species index of the Nernst–Planck equation dialog, one row
 * per quantity with an edit field and a description key. Rows are numbered as they are added, and
 * the anisotropy edits return the next free row so the later rows follow them. Pseudo mode
 * replaces the time scaling, velocity and artificial-diffusion rows with a single u_dl row.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTabDlgButton;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.cfd.ArtStabEquTab;

public class NernstPl_EquTab extends LibEquTab {
   public NernstPl_EquTab(EquDlg dlg, ChemApplMode mode, Anisotropy anisotropy, String name, int index) {
      // The title carries the one-based species number when the mode has more than one dimension
      // name, otherwise the plain Species label.
      super(dlg, "coefficients_tab" + (index + 1), "C#" + name, mode.getDim().length > 1 ? "Species_X#" + (index + 1) : "Species", "material", index);
      int sDimMax = mode.getSDimMax();
      int row = 1;
      String suffix = String.valueOf(index + 1);
      boolean pseudo = mode.isPseudo();
      this.addHeaders(row, new String[]{"Quantity", null, null, "Value/Expression", "Description"});
      ++row;
      if (!pseudo) {
         // Dts, R, um and z edits carry the species index array, while u, v, w and udl edits carry
         // none, matching compute, which reads the velocities and udl without a species suffix.
         this.addRow(row++, null, "#<html>δ<sub>ts</sub>", new EquEdit(dlg, "Dts_edit" + suffix, "Dts", new int[]{index}), "Time_scaling_coefficient");
      }

      row = anisotropy.addEdits(this, mode, dlg, sDimMax, sDimMax, row, index);
      this.addRow(row++, null, "#R", new EquEdit(dlg, "R_edit" + suffix, "R", new int[]{index}), "Reaction_rate");
      this.addRow(row++, null, "#<html>u<sub>m</sub>", new EquEdit(dlg, "um_edit" + suffix, "um", new int[]{index}), "Mobility");
      this.addRow(row++, null, "#<html>z", new EquEdit(dlg, "z_edit" + suffix, "z", new int[]{index}), "Charge_number");
      if (!pseudo) {
         this.addRow(row++, null, "#u", new EquEdit(dlg, "u_edit" + suffix, "u"), "x-velocity#" + mode.getSDim().sDimCompute()[0]);
         if (sDimMax > 1) {
            this.addRow(row++, null, "#v", new EquEdit(dlg, "v_edit" + suffix, "v"), "x-velocity#" + mode.getSDim().sDimCompute()[1]);
         }

         if (sDimMax > 2) {
            this.addRow(row++, null, "#w", new EquEdit(dlg, "w_edit" + suffix, "w"), "x-velocity#" + mode.getSDim().sDimCompute()[2]);
         }

         // The first tab gets no artificial-diffusion button, in line with compute adding
         // stabilization only for slots above 0.
         if (index != 0) {
            this.addSpacing(row++);
            this.addRow(row++, new EquTabDlgButton(dlg, "artstab_button" + suffix, new ArtStabEquTab(dlg, mode, 0, index), "Artificial_Diffusion..."), null, null, (EquControl)null, null);
         }
      } else {
         this.addRow(row++, null, "#<html>u<sub>dl</sub>", new EquEdit(dlg, "udl_edit" + suffix, "udl"), "Dimensionless_velocity");
      }

   }
}
