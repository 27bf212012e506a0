/*
 * Solve-for property choosing the total ("p") or scattered ("ps") wave. On a change, propConvert
 * passes the boundary and pair equations one dimension below the top to convertTypes. convertTypes
 * turns "(neutral)" types into "SH" only when switching from scattered to total; other switches
 * leave types unchanged.
 */
package com.mivalio.aco;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

public class ScatterSolveProp extends ApplProp {
    public ScatterSolveProp(String def) {
        super("scatter", "Solve_for", new String[] {"p", "ps"}, new String[] {"Total_wave", "Scattered_wave"}, def);
    }
    
    public void propConvert(Fem fem, ApplMode app, String old, HashMap dlg) {
        convertTypes(app, app.getEqu(app.getSDimMax()-1), old);
        convertTypes(app, app.getPairEqu(app.getSDimMax()-1), old);
    }
    
    private void convertTypes(ApplMode app, ApplEqu equ, String old) {
        Coeff type = equ.get("type");
        int length = type.length();
        
        if (old.equals("ps") && get().equals("p")) {
            for (int i=0; i<length; i++)
                if (type.get(i).get().equals("(neutral)"))
                    type.set(i, new CoeffValue("SH"));
        }
    }
}
