/*
 * Static factories that build the dialog tabs for boundary settings: one for the current/potential
 * condition and one per species. Each tab has a listbox of valid types and value editors, and ties
 * the selected type to which description labels are shown and which editors are enabled.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;

public class NernstPl_BndTab {
    public static EquTab CurrPotTab(EquDlg dlg, ChemApplMode app ) {
        EquListbox el;
        // The tab label "Current/Potential" is the same string NernstPl_BndDescr compares against
        // to choose the cpType equation.
        EquTab cpTab = new EquTab(dlg,"cpType","Current/Potential","Boundary_conditions");
        String[][] values = app.getValidBoundaryTypes("cpType");
        int j = 0;
        el = new EquListbox(dlg,"currPot_type_list_boundary","cpType",0,0,
                values[0], values[1],new UpdateDomainDiffValues(dlg,app,app.getNSDims()-1));
        cpTab.addRow(j++,null,"Boundary_condition:",el,null);
        // Skipping a row index leaves a blank row between the listbox and the headers.
        j++;
        cpTab.addHeaders(j++,new String[]{
            null,"Quantity",null,"Value/Expression","Description"});
        cpTab.addRow(j,null,
                     new EquString(dlg,null,"#<html>i<sub>0</sub>"),
                     null,
                     new EquEdit(dlg,"i0_edit","J"),
                     new EquString(dlg,"J_postDescr","Inward_current_density"));
        // This row reuses index j, so the current-source label shares the J row's description cell
        // and the show rules below decide which one is visible.
        cpTab.addRow(j++,null,null,null,(EquControl)null,new EquString(dlg,"Jsource_postDescr",
                     "Current_source"));
        cpTab.addRow(j,null,
                     new EquString(dlg,null,"#<html>V<sub>0</sub>"),
                     null,
                     new EquEdit(dlg,"V0_edit","V0"),
                     new EquString(dlg,"V0","Potential"));
        el.setShowControls("i",new String[]{"J_postDescr"});
        el.setShowControls("iax",new String[]{"J_postDescr"});
        el.setShowControls("V0",new String[]{"J_postDescr"});
        el.setShowControls("i0",new String[]{"J_postDescr"});
        el.setShowControls("di",new String[]{"Jsource_postDescr"});
        el.setShowControls("di0",new String[]{"Jsource_postDescr"});
        // The J editor is enabled for "i" and "di", and the V0 editor for "V0", the codes whose
        // compute branches read those values.
        el.setEnableControls("i",new String[]{"i0_edit"});
        el.setEnableControls("di",new String[]{"i0_edit"});
        el.setEnableControls("V0",new String[]{"V0_edit"});

        return cpTab;
    }    

    /**
     * j is the dim index of the species; its sType column and its N and c0 entries are at j-2, and
     * the suffix makes control names unique per tab.
     */
    public static EquTab SpeciesTab(EquDlg dlg, ChemApplMode app, int j) {
        EquListbox el;
        String[] dim = app.getDim();
        String suffix = String.valueOf(j);
        String[][] values = app.getValidBoundaryTypes("sType");
        EquTab spTab = new EquTab(dlg,"speciesBnd_tab"+suffix,"C#"+dim[j],"Boundary_conditions");
        el = new EquListbox(dlg,"type_list_boundary"+suffix,
                            "sType",j-2,0,values[0],values[1],
                            new UpdateDomainDiffValues(dlg,app,app.getNSDims()-1));
        int k = 0;
        spTab.addRow(k++,null,"Boundary_condition:",el,null);
        k++;
        spTab.addHeaders(k++,new String[]{
            null,"Quantity",null,"Value/Expression","Description"});
        spTab.addRow(k++,null,
                  new EquString(dlg,null,"#<html>N<sub>0</sub>"),
                  null,
                  new EquEdit(dlg,"N_edit"+suffix,"N",new int[]{j-2}),
                  new EquString(dlg,"N_postDescr"+suffix,"Flux_C#"+ dim[j]));
        spTab.addRow(k,null,
                  new EquString(dlg,null,"#<html>c<sub>0</sub>"),
                  null,
                  new EquEdit(dlg,"c0_edit"+suffix,"c0",new int[]{j-2}),
                  new EquString(dlg,"c0_postDescr"+suffix,"Concentration_C#"+dim[j]));

        // N is editable for "N" and "dN" and c0 for "C", matching the codes for which compute
        // reads N_ and c0_ values.
        el.setEnableControls("N",new String[]{"N_edit"+suffix});        
        el.setEnableControls("dN",new String[]{"N_edit"+suffix});        
        el.setEnableControls("C",new String[]{"c0_edit"+suffix});        
    return spTab;
    }
    
}
