/*
 * Lays out the boundary-condition tab for an AcoPressure application mode. The tab holds a
 * boundary-type list, an optional wave-type list, a header row and a grid of coefficient rows, and
 * then tells the type list which controls each type shows and enables. Controls for different
 * types are placed on the same grid rows (p0, nacc and Z all start at a1row), so the per-type show
 * lists built at the end decide which of them appear together. Which rows exist depends on the
 * space dimension, axisymmetry, the equation formulation, the scatter property and isUW. Control
 * names given to the constructors must match the strings later put in the show and enable lists,
 * since those lists refer to controls only by name.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.EquUnit;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class AcousticsBndTab extends EquTab {
    /**
     * ap_ is cast to AcoPressure below, so any other ApplMode fails with a ClassCastException; all
     * layout is done here and nothing is stored in fields.
     */
    public AcousticsBndTab(EquDlg dlg, ApplMode ap_) {
        super(dlg, "coefficients_tab", "Conditions", "Boundary_sources_and_constraints");
        
        int spaceDim = ap_.getNSDims();
        int maxSDim = ap_.getSDimMax();
        String[] sDimNames = ap_.getSDim().sDimCompute();
        String[] defaultSDimNames = ap_.getSDim().defaultSDim().sDimCompute();
        String equationFormulation = ((AcoPressure) ap_).getEquationFormulation();
        String lambda = ap_.getEqu(ap_.getSDimMax()).dimCompute()[0];
        boolean axisymmetric = ap_.getSDim().isAxisymmetric();

        EquString p0Predescr, p0Descr, piPredescr, piDescr, na_predescr_control, na_descr_control, z_predescr, z_descr;

        // True only when scatter is "ps" outside the eigen and mode formulations; then p0 gets a
        // single row, the kdir row is left out, and the source-position and k1/k2 rows start at
        // a1row instead of after the p0 rows.
        boolean isP0isPi = ap_.getProp("scatter") != null && ap_.getProp("scatter").equals("ps") && !equationFormulation.equals("eigen") && !equationFormulation.equals("mode");
        boolean isUW = ((AcoPressure) ap_).isUW();
        EquListbox wavetypelist = null;

        
        String[][] valtypes = ap_.getValidBoundaryTypes("type");
        
        // The two arrays from getValidBoundaryTypes are passed as a pair, and the update object
        // gets maxSDim - 1, the same index used for every getCoeffDescr call here.
        EquListbox typelist = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, valtypes[0], valtypes[1], new UpdateDomainDiffValues(dlg, ap_, maxSDim - 1));
        int row = 0;
        addRow(row, null, "Boundary_condition:", typelist, null);
        // Advancing by two rather than one leaves a grid row empty below the type list.
        row += 2;
        
        // wavetypelist stays null unless the geometry has full dimension and more than one axis;
        // it is dereferenced only further down, inside the same two conditions.
        if ((maxSDim > 1) && (maxSDim == spaceDim)) {
            valtypes = ap_.getValidValues(maxSDim - 1, "wavetype");
            wavetypelist = new EquListbox(dlg, "wavetype_list", "wavetype", valtypes[0], valtypes[1]);            
            addRow(row, null, new EquString(dlg, "wavetype_str", "Wave_type:"), null, wavetypelist, null);
            row += 2;
        }
        addHeaders(row++, new EquString[] {null, null, new EquString(dlg, "Name", "Quantity"), new EquString(dlg, "Value", "Value/Expression"),
        new EquString(dlg, "Unit", "Unit"), new EquString(dlg, "Description", "Description"),});
               
        // a1row is the first coefficient row; the p0, nacc, Z, source-position and k1 controls are
        // all placed starting here.
        int a1row = row; 
        // p0
        p0Predescr = new EquString(dlg, "p0_predescr", "#<html>p<sub>0</sub>");   
        p0Descr    = new EquString(dlg, "p0_descr", ap_.getCoeffDescr(maxSDim - 1, "p0"));
        piPredescr = new EquString(dlg, "pi_predescr", "#<html>p<sub>0</sub> = p<sub>i</sub>");  
        piDescr    = new EquString(dlg, "pi_descr", "Incident_pressure_wave");
        
        // The p0/pi radio pair appears only when scatter is set to something other than "ps"
        // outside eigen and mode; p0radio is tied to the p0 edit and to every kdir edit through
        // setEnableControls.
        if ((ap_.getProp("scatter") != null) && !ap_.getProp("scatter").equals("ps") && !equationFormulation.equals("eigen") && !equationFormulation.equals("mode")) {
            EquEdit p0_edit = new EquEdit(dlg, "p0_edit", "p0");        
            EquRadio p0radio = new EquRadio(dlg, "p0radio", "p0type", "p0", "");
            EquRadio piradio = new EquRadio(dlg, "piradio", "p0type", "pi", "");
            addRow(row++, null, p0radio, p0Predescr, p0_edit, p0Descr);
            addRow(row++, null, piradio, piPredescr, (EquControl) null, piDescr);
            String[] ps0names = new String[1 + spaceDim];
            ps0names[0] = "p0_edit";
            for (int j = 0; j < spaceDim; j++) {
                ps0names[j + 1] = "kdir_edit" + (j + 1);
            }
            p0radio.setEnableControls(ps0names);
        } else {
            EquEdit p0_edit = new EquEdit(dlg, "p0_edit", "p0");        
            addRow(row++, null, null, p0Predescr, p0_edit, p0Descr);
        }
 
        // first row after the p0 rows, taken before the impedance rows move the counter
        int a2row = row;
        
        na_predescr_control = new EquString(dlg, "na_predescr", "#<html>a<sub>n</sub>");
        EquEdit nacc_edit = new EquEdit(dlg, "nacc_edit", "nacc");
        na_descr_control = new EquString(dlg, "na_descr", ap_.getCoeffDescr(maxSDim - 1, "nacc"));
        // nacc goes on a1row, the same row as p0; the NA show list further down is what selects
        // it.
        addRow(a1row, null, null, na_predescr_control, nacc_edit, na_descr_control);
        // Z
        z_predescr = new EquString(dlg, "Z_predescr", "#Z");
        z_descr    =  new EquString(dlg, "Z_descr", ap_.getCoeffDescr(maxSDim - 1, "Z"));
        // The impedance-or-perforated-plate choice exists only outside the wave formulation and at
        // full space dimension; otherwise Z gets a plain row.
        if (!equationFormulation.equals("wave") && (spaceDim == maxSDim)) {

            // Reset to a1row so these rows overlap the p0 rows. In 2D with a wave-type list, a1row
            // is 5: Z sits on 5, the perforated label on 6 and mu through theta on 7 to 12,
            // leaving row at 13.
            row = a1row;
            EquEdit Z_edit = new EquEdit(dlg, "Z_edit", "Z");
            EquRadio Zradio = new EquRadio(dlg, "Zradio", "Ztype", "Z", "");
            EquRadio perfradio = new EquRadio(dlg, "perfradio", "Ztype", "perf", "");
            addRow(row++, null, Zradio, z_predescr, Z_edit, z_descr);
            
            addRow(row++, null,perfradio, new EquString(dlg,"perf_text","Perforated_plate"),(EquControl) null, null);
            addRow(row++, null,null, new EquString(dlg,"mu_predescr","#\u03bc"),
                   new EquEdit(dlg,"mu_edit","mu"), 
                   new EquString(dlg,"mu_descr", ap_.getCoeffDescr(maxSDim - 1, "mu")));
            addRow(row++, null,null, new EquString(dlg,"sigma_predescr","#\u03c3"), 
                   new EquEdit(dlg,"sigma_edit","sigma"), 
                   new EquString(dlg,"sigma_descr", ap_.getCoeffDescr(maxSDim - 1, "sigma")));
            addRow(row++, null,null, new EquString(dlg,"th_predescr","#<html>t<sub>p</sub>"),
                   new EquEdit(dlg,"th_edit","tp"), 
                   new EquString(dlg,"th_descr", ap_.getCoeffDescr(maxSDim - 1, "tp")));
            addRow(row++, null,null, new EquString(dlg,"dh_predescr","#<html>d<sub>h</sub>"),
                   new EquEdit(dlg,"dh_edit","dh"), 
                   new EquString(dlg,"dh_descr", ap_.getCoeffDescr(maxSDim - 1, "dh")));
            addRow(row++, null,null, new EquString(dlg,"deltah_predescr","#<html>\u03b4<sub>h</sub>"), 
                   new EquEdit(dlg,"deltah_edit","deltah"), 
                   new EquString(dlg,"deltah_descr", ap_.getCoeffDescr(maxSDim - 1, "deltah")));
            addRow(row++, null,null, new EquString(dlg,"theta_predescr","#<html>\u03b8<sub>f</sub>"), 
                   new EquEdit(dlg,"theta_edit","theta"), 
                   new EquString(dlg,"theta_descr", ap_.getCoeffDescr(maxSDim - 1, "theta"))
                   );

          
           // Each radio is tied to its own edits: Zradio to Z_edit, perfradio to the six
           // perforated-plate edits.
           Zradio.setEnableControls(new String[]{"Z_edit"});            
           perfradio.setEnableControls(new String[]{"mu_edit", "sigma_edit", "th_edit", "dh_edit","deltah_edit","theta_edit"});  
                 
             
        } else  {
            // The plain Z edit is also placed on a1row, again overlapping p0 and nacc.
            addRow(a1row, null, null, z_predescr, new EquEdit(dlg, "Z_edit", "Z"), z_descr);
        }
     
        if (spaceDim == maxSDim) {

            EquEdit[] ke = new EquEdit[spaceDim];    
            EquString kdir_predescr = new EquString(dlg, "kdir_predescr", "#<html><b>n</b><sub>k</sub>");
            EquString kdir_descr    = new EquString(dlg, "kdir_descr", ap_.getCoeffDescr(maxSDim - 1, "kdir"));
            
            // A separate counter is used so that a2row is still intact when the k1 row is placed
            // at a2row + 1.
            int a2rowAfterRow = a2row;

            // The kdir row takes a2row, the first row after the p0 rows, and is left out when
            // isP0isPi.
            if (!isP0isPi) {
                for (int j = 0; j < spaceDim; j++) {
                    ke[j] = new EquEdit(dlg, "kdir_edit" + (j + 1), "kdir", new int[]{j});
                }
                addRow(a2rowAfterRow++, null, null, kdir_predescr, ke, kdir_descr);
            }

            EquString[] xz_predescr = new EquString[spaceDim];
            EquString[] x0_descr = new EquString[spaceDim];
            for (int j = 0; j < spaceDim; j++) {
                // The label uses the computed axis name and the description uses the default name
                // plus "0"; the edit below is named from sDimNames[j], as are xout_edit and the
                // RAD list.
                xz_predescr[j] = new EquString(dlg, "0_predescr" + j,"#<html>" + sDimNames[j] + "<sub>0</sub>");
                x0_descr[j] = new EquString(dlg, "0_descr" + j, ap_.getCoeffDescr(maxSDim - 1, defaultSDimNames[j] + "0"));
         }


            // With scatter "ps", positions start at a1row (5 in the 2D example); otherwise they
            // start at a2row + 1, e.g. 8 when the p0/pi rows occupy 5 and 6 and kdir occupies 7.
            if (isP0isPi) {
                row = a1row;
            } else {

                row = a2rowAfterRow;
            }

            if ((maxSDim > 1) && !axisymmetric) {
                for (int j = 0; j < spaceDim; j++) { 
                    addRow(row++, null, null, xz_predescr[j], new EquEdit(dlg, sDimNames[j] + "0_edit", defaultSDimNames[j] + "0"), x0_descr[j]);
                }           
            } else if (maxSDim > 1) {
                // On axisymmetric geometry only the second coordinate (index 1) gets a
                // source-position row.
                int j = 1;
                addRow(row++, null, null, xz_predescr[j], new EquEdit(dlg, sDimNames[j] + "0_edit", defaultSDimNames[j] + "0"), x0_descr[j]);
            }          
        }
        
        // The source-axis row uses whatever value row has reached, so its position depends on
        // which branches ran above.
        if (maxSDim > 2) {
            EquEdit[] srcaxis_edit = new EquEdit[maxSDim];
            for (int j = 0; j < maxSDim; j++) {
                srcaxis_edit[j] = new EquEdit(dlg, "srcaxis_edit" + (j + 1), "srcaxis", new int[]{j});
            }
            addRow(row++, null, null, new EquString(dlg, "srcaxis_predescr", "#<html><b>r</b><sub>axis"), srcaxis_edit, new EquString(dlg, "srcaxis_descr", ap_.getCoeffDescr(maxSDim - 1, "srcaxis")));
        }
        
        if ((spaceDim == maxSDim) && !equationFormulation.equals("wave")) {
            EquString k1Predescr = new EquString(dlg, "k1_predescr", "#<html>k<sub>1</sub>");
            EquString k2Predescr = new EquString(dlg, "k2_predescr", "#<html>k<sub>2</sub>");       
            EquString k1Descr = new EquString(dlg, "k1_descr", ap_.getCoeffDescr(maxSDim - 1, "k1"));
            EquString k2Descr = new EquString(dlg, "k2_descr", ap_.getCoeffDescr(maxSDim - 1, "k2"));
            EquEdit k2Edit = new EquEdit(dlg, "k2_edit", "k2", new int[]{0}, new int[]{0});        
            EquUnit applUnit = new EquUnit(dlg,"k2_unit","#"+k2Edit.getUnit(), null);
                      
            // k1 and k2 share rows with the source positions: at a1row when isP0isPi, otherwise at
            // a2row + 1, which skips the kdir row; e.g. a2row 7 puts k1 on 8 and k2 on 9.
            int a2rowAfterRow = isP0isPi ? a1row : a2row + 1;          
            addRow(a2rowAfterRow++, null, null, k1Predescr, new EquEdit(dlg, "k1_edit", "k1"), k1Descr);
            if (!isUW) { 
                // When the dialog has units, k2 gets its own unit control built from the edit's
                // unit string; the name k2_unit is added to the M list under the same condition.
                if (dlg.hasUnits()) {
                    
                addRow(a2rowAfterRow++, null, null, k2Predescr,  new EquEdit[]{ k2Edit } , applUnit,
                  k2Descr);
                } else {             
                addRow(a2rowAfterRow++, null, null, k2Predescr,  k2Edit ,
                  k2Descr);
                 }
            }
        }
        
        
        // wavetypelist is non-null wherever it is used below, because this block together with
        // maxSDim > 1 repeats the condition under which it was created.
        if (spaceDim == maxSDim) {
            String[] xout_edit = new String[spaceDim];
            for (int j = 0; j < spaceDim; j++) {
                xout_edit[j] = sDimNames[j] + "0_edit";
            }
            if (maxSDim > 1) {
                // In 3D, CYL also enables the three source-axis edits, while SPH enables only the
                // position edits.
                if (maxSDim == 3) {
                    wavetypelist.setEnableControls("CYL", new String[]{xout_edit[0], xout_edit[1], xout_edit[2],"srcaxis_edit1","srcaxis_edit2","srcaxis_edit3"});
                    wavetypelist.setEnableControls("SPH", xout_edit);
                } else if (ap_.getSDim().isAxisymmetric()) {
                    wavetypelist.setEnableControls("SPH",new String[]{sDimNames[1]+"0_edit"});
                } else  {
                    wavetypelist.setEnableControls("CYL", xout_edit);
                    wavetypelist.setEnableControls("SPH", xout_edit);
                }
           }
        }
      
      // The "Unit" header cell is listed only when the dialog has units, matching the headers
      // shown for each type.
      String[] names_imp;
      if (dlg.hasUnits()) {
          names_imp = new String[]{"Name", "Value", "Unit", "Description", "Z_predescr", "Z_edit", "Z_descr"};
      } else {
          names_imp = new String[]{"Name", "Value", "Description", "Z_predescr", "Z_edit", "Z_descr"};
      }
      typelist.setEnableControls("IMP",new String[]{"Z_edit"});
      typelist.setShowControls("IMP", names_imp);

      String[] names_p0;
      if (dlg.hasUnits()) {
          names_p0 = new String[]{"Name", "Value", "Unit", "Description", "p0_predescr", "p0_edit", "p0_descr"};
      } else {
          names_p0 = new String[]{"Name", "Value", "Description", "p0_predescr", "p0_edit", "p0_descr"};
      }
      typelist.setEnableControls("P0",new String[]{"p0_edit"});
      typelist.setShowControls("P0", names_p0);

      String[] names_na;
      if (dlg.hasUnits()) {
          names_na = new String[]{"Name", "Value", "Unit", "Description", "na_predescr", "nacc_edit", "na_descr"};
      } else {
          names_na = new String[]{"Name", "Value", "Description", "na_predescr", "nacc_edit", "na_descr"};
      }
      typelist.setShowControls("NA", names_na);

    // pIMP shows the Z row plus, when the perforated-plate choice exists, both radios and all
    // perforated-plate controls; the p0 controls are never added.
    FlStringList fls_pimp = new FlStringList();
    fls_pimp.addAll(new String[]{"Name", "Value", "Description","Z_predescr", "Z_edit", "Z_descr"});
    if (dlg.hasUnits()) {fls_pimp.add("Unit");  }
    
    if (!equationFormulation.equals("wave") && (spaceDim == maxSDim)) {
      fls_pimp.addAll( new String[]{"Zradio","perfradio","perf_text","mu_predescr","mu_edit","mu_descr",
          "sigma_predescr","sigma_edit","sigma_descr","th_predescr","th_edit","th_descr","dh_predescr","dh_edit","dh_descr",
          "deltah_predescr","deltah_edit","deltah_descr","theta_predescr","theta_edit","theta_descr"});
    } else {
        // Without the radios nothing else ties Z_edit to a choice, so the pIMP type enables it
        // directly.
        typelist.setEnableControls("pIMP",new String[]{"Z_edit"});
    }
    typelist.setShowControls("pIMP", fls_pimp.toArray());  // Do not show p0
 
    
    if (spaceDim == maxSDim) {
      // fls collects the M type's controls and flsRad the RAD type's controls; flsRadEnable stays
      // empty unless the eigen or mode branch below fills it.
      FlStringList flsRad = new FlStringList();
      FlStringList fls = new FlStringList(new String[]{"Name", "Value", "Description", "k1_predescr", "k1_edit", "k1_descr"});
      
      if (!isUW)  {
          fls.addAll(new String[]{"k2_predescr", "k2_edit", "k2_descr"});
          if (dlg.hasUnits()) {
              fls.add("k2_unit");
          } 
      }
      
      // Holds one kdir edit per axis followed by p0_edit, e.g. {kdir_edit1, kdir_edit2, p0_edit}
      // in 2D; it is filled and used only when scatter is set and isP0isPi is false.
      String[] RadEnableNames = new String[spaceDim+1];        
      FlStringList flsRadEnable = new FlStringList();

      // RAD shows header cells unless the geometry is one-dimensional with scatter "ps", when it
      // may have no rows of its own.
      if ((maxSDim > 1) || !isP0isPi) {          
          flsRad.addAll(new String[]{"Name","Value", "Description"});
          if (dlg.hasUnits()) {  flsRad.addAll(new String[]{"Unit"});  }          
      }
      
      if (dlg.hasUnits()) 
          fls.addAll(new String[]{"Unit"});
      
      if ((ap_.getProp("scatter") != null) && !isP0isPi) {  
        fls.addAll( new String[]{"kdir_predescr","kdir_descr","p0_predescr","p0_edit","p0_descr"});
        RadEnableNames[spaceDim] = "p0_edit";
        for (int j = 0; j < spaceDim; j++) { 
          fls.add("kdir_edit" + (j + 1)); 
          RadEnableNames[j] = "kdir_edit" + (j + 1);
        }
        flsRad.addAll( new String[]{"kdir_predescr","kdir_descr","p0_predescr","p0_edit","p0_descr"});        
        
        // The radios exist only outside eigen and mode, the same case in which the p0/pi radio
        // rows were created.
        if (!equationFormulation.equals("eigen") && !equationFormulation.equals("mode")) {
           flsRad.addAll( 
            new String[]{"p0radio","piradio","pi_predescr","pi_descr"});
        }
        for (int j = 0; j < spaceDim; j++) { 
            flsRad.add("kdir_edit" + (j + 1));
        }
        // In eigen and mode there is no p0 radio to tie the edits to, so p0 and every kdir edit
        // are enabled directly for RAD.
        if (equationFormulation.equals("eigen") || equationFormulation.equals("mode")) {
            flsRadEnable.add("p0_edit");
            for (int j = 0; j < spaceDim; j++) { 
                flsRadEnable.add("kdir_edit" + (j + 1));
            }
        } 
       
      }
    
      // Non-axisymmetric geometry shows every axis's position row and, in 3D, one source-axis edit
      // per axis; axisymmetric shows only index 1.
      if ((maxSDim > 1) && !axisymmetric) {

        for (int j = 0; j < spaceDim; j++) {

         flsRad.addAll(new String[]{"0_predescr" + j, sDimNames[j] + "0_edit", "0_descr" + j});
         if (maxSDim > 2) {
            flsRad.add("srcaxis_edit" + (j + 1));
         }
       }
       flsRad.addAll(new String[]{"wavetype_list","wavetype_str"});
     } else if ((maxSDim == spaceDim) && (maxSDim > 1)) {   
       flsRad.addAll(new String[]{"0_predescr1", sDimNames[1] + "0_edit", "0_descr1","wavetype_list","wavetype_str"});
     } 
      
     if (maxSDim > 2) {
         
       flsRad.addAll(new String[]{"srcaxis_predescr", "srcaxis_descr"});
     }

     // M is configured only outside the wave formulation, the same case in which the k1 and k2
     // rows were created.
     if (!equationFormulation.equals("wave")) {
         typelist.setShowControls("M", fls.toArray());  
         if ((ap_.getProp("scatter") != null) && !isP0isPi) {              
             typelist.setEnableControls("M",RadEnableNames);
         }
     }
     typelist.setShowControls("RAD", flsRad.toArray());
     typelist.setEnableControls("RAD", flsRadEnable.toArray());
     }

    }
}
