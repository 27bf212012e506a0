/*
 * Dialog tab that groups artificial-diffusion settings. It adds one ArtStabEquTab frame per
 * identifier and puts a list bound to artstabtype above the frames for NavierStokes modes.
 * isEnabled combines the parent's state with the current selection read from the stored dialog, so
 * the dialog and mode fields are needed after construction.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquFrame;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.heat.GeneralHeat;

public class StabilizationEquTab extends EquTab {
    private ApplMode app;
    private EquFrame dlg; 
   /**
    * Single-setting form, fixed to the tab id artstab_tab.
    */
   public StabilizationEquTab(EquDlg D, String stabtabNode, ApplMode app, String stabIdent, String stabTitle) {
      this(D, "artstab_tab", stabtabNode, app,
    	  new String[] {stabIdent}, new String[] {stabTitle});
   }
   public StabilizationEquTab(EquDlg D, String stabtabId, 
          String stabtabString, 
          ApplMode app,
          String stabIdent[], 
          String stabTitle[]) {
      super(D, stabtabId, stabtabString, null);
      this.app = app;
      dlg = D;
      int num=0;
   	 // Show the drop-down list only when there are several settings.
   	 if (app instanceof NavierStokes  && stabIdent.length > 1) {
   	     EquListbox stabsel = 
   	         new EquListbox(
   	             D, 
    	              "type_list", "artstabtype",
   	             stabIdent,
   	             stabTitle);
   	     // add the drop down list:
   	     addRow(num++, "Artificial_diffusion_settings_for:", stabsel, "");
        }
        // Every frame goes to row num, which is 0 without the list and 1 with it, since num isn't
        // advanced in the loop.
        for (int i=0; i < stabIdent.length; i++) {
            addFrame(num, 0,
   	         new ArtStabEquTab(D, app, 
   	                                  stabIdent[i]+"_tab", 
   	                                  stabIdent[i],
   	                                  stabIdent[i],
   	                                  stabTitle[i]), 20, 20);
        }
   }
   /**
    * Returns false when a CfdApplMode, cast to NavierStokes, has Brinkman enabled and any selected
    * domain has brinkmaneqns "(1)". A GeneralHeat mode is also disabled when any selected domain's
    * Stype isn't "(none)". An empty selection leaves only the parent's state.
    */
   public boolean isEnabled() {
      boolean enabled = 
         super.isEnabled();
      boolean hasSource = false;
      Equ localEqu = dlg.getLocalEqu();
      int selind[] = dlg.getSelInd();
      if (app instanceof GeneralHeat) {
         for (int ia=0; ia<selind.length; ++ia) {
            hasSource |= 
         	      localEqu.get("Stype") 
         	         != null   &&
         	     !localEqu.
         	        get("Stype").get(selind[ia]).get().
         	            equals("(none)");
         }
      }
      if (app instanceof CfdApplMode) {
        int hasSrc = 0;
        Coeff kappac = localEqu.get("brinkmaneqns");
        for (int i=0; i<selind.length; i++ ) {
          hasSrc |= ((NavierStokes)app).hasBrinkman()&&
                   (kappac != null && kappac.get(selind[i]).get().equals("(1)")) ? 1:0;
        }
        if (hasSrc != 0) return false;
      } 

      return enabled && !hasSource;
   }
}
