/*
 * Keeps the per-row controls of a far-field equation dialog in step with its coefficient table.
 * update points the x_check, symlist and radio controls at the selected table row.
 * applyCoeffMapping hands the same kind of controls the old positions of remapped values. Each
 * control is looked up by the dialog tag and its id, and skipped when the dialog has none.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.ExprEquTable;
import com.mivalio.api.client.UpdateEquControl;
import com.mivalio.api.server.Coeff;
import com.mivalio.util.FlArrayUtil;

public class FarFieldControlUpdater extends UpdateEquControl {


     /**
      * row is -1 without a selection. Controls are retargeted only when a row is selected and
      * indAll is non-negative, and controls that are not tables are ignored.
      */
     public void update(EquControl control, int indAll) {
	
    	if (!(control instanceof ExprEquTable))
    		return;

	 	((FarFieldEquTable)control).getEquTab();
        EquDlg dlg = ((FarFieldEquTable)control).getEquDlg();
        int row = dlg.getTable("table").getSelectedRow();
	   
        if (row > -1  && indAll > -1) {
        	
	        // Each found control gets the selected row through setDim and is refreshed to show it;
	        // e.g. row 2 calls setDim(2) on all eight controls.
	        for (int i = 0; i < 3; i++) {
            	// set x_checkI
            	String checkId = "x_check"+(i+1);
            	EquCheck tmp = (EquCheck)EquTab.getEquControl(dlg.getTag(),checkId);
            	if (tmp != null) {
            		tmp.setDim(row);
            		tmp.refresh();
            	}
            	// set  symlistI
            	String listId = "symlist"+(i+1);
            	EquListbox templist = (EquListbox)EquTab.getEquControl(dlg.getTag(),listId);
            	if (templist != null) {
            		templist.setDim(row);
            		templist.refresh();
            	}
            }
	        
	        // set near_radio
	        String radioId = "near_radio";
	        EquRadio temp = (EquRadio)EquTab.getEquControl(dlg.getTag(), radioId);
	        if (temp != null) {
	        	temp.setDim(row);
	            temp.refresh();
	        }
	        
	        // set far_radio
	        String radioId2 = "far_radio";
	           EquRadio temp2 = (EquRadio)EquTab.getEquControl(dlg.getTag(), radioId2);
	           if (temp2 != null) {
	           	temp2.setDim(row);
	               temp2.refresh();
	           }
	    }
	    else {
	    	// Without a valid selection only the symlist controls are touched, and each has its
	    	// current enabled state set again.
	    	for (int i = 0; i < 3; i++) {
            	// set symlistI
            	String listId = "symlist"+(i+1);
            	EquListbox templist = (EquListbox)EquTab.getEquControl(dlg.getTag(),listId);
            	if (templist != null) {
            		templist.setEnabled(templist.isEnabled());        		
            	}
            }
        }
     }
    
    /**
     * rows must be non-empty, because rows[0] picks the coefficient entry whose values are
     * tracked. The coefficient comes from the dialog's local equation under the table's
     * coefficient name.
     */
    public void applyCoeffMapping(EquControl control, int[] rows, int[] slots) {
       
	 	((FarFieldEquTable)control).getEquTab();
        EquDlg dlg = ((FarFieldEquTable)control).getEquDlg();
        
		String controlName = ((FarFieldEquTable)control).getCoeffName();
    	    	
		Coeff ceff = dlg.getLocalEqu().get(controlName);
			    	
    	int dim = rows[0];
    	    	
    	// iOldAll[i] and jOldAll[i] become the row and position of value i in a row outside rows,
    	// or stay -1 when no such row holds it.
    	int[] iOldAll = new int[ceff.get(dim).length()];
    	int[] jOldAll = new int[ceff.get(dim).length()];
    	    	
    	// locate each value of the first row among the rows not being mapped
    	for (int i = 0; i < ceff.get(dim).length(); i++) {
    		String tmp = ceff.get(dim).getPlain(i,0);
  
    		iOldAll[i] = -1;
    		jOldAll[i] = -1;	
    		for (int j = 0; j < ceff.length(); j++) {
    			for (int k = 0; k < ceff.get(j).length(); k++) {
    				if (ceff.get(j).getPlain(k,0).equals(tmp) && !(FlArrayUtil.contains(rows, j))) {
    					iOldAll[i] = j;
    					jOldAll[i] = k;
    					// break ends only the k loop, so later rows are still searched and the
    					// last matching row wins; e.g. a value at position 0 of unmapped rows 1
    					// and 4 gives row 4, position 0.
    					break;
    				}    				
    			}
    		}
    	}
    	    	    	
    	
    	// Each check, list and near_radio control receives rows, the old positions and slots, and
    	// does its own remapping.
    	for (int h = 0; h < 3; h++) {
        	// set x_checkI
        	String checkId = "x_check"+(h+1);
        	EquCheck tmp = (EquCheck)EquTab.getEquControl(dlg.getTag(),checkId);
        	if (tmp != null) {
        		tmp.remapCoeffs(rows, iOldAll, jOldAll, slots);
        	}
        	// set  symlistI
        	String listId = "symlist"+(h+1);
        	EquListbox templist = (EquListbox)EquTab.getEquControl(dlg.getTag(), listId);
        	if (templist != null) {
        		templist.remapCoeffs(rows, iOldAll, jOldAll, slots);
        	}
        }
        
        // set near_radio
        String radioId = "near_radio";
        EquRadio temp = (EquRadio)EquTab.getEquControl(dlg.getTag(), radioId);
        if (temp != null) {
            temp.remapCoeffs(rows, iOldAll, jOldAll, slots);
        }
    }
}
