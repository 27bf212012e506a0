/*
 * Defines global variables for one column of a capacitance-type matrix, keyed by the ports from
 * getNames() and the port id that is the first key of getMap(3). The "input" property selects the
 * form: capacitance C from port charges (V), inverse capacitance invC from port voltages (Q or
 * nD), or an energy-based result (We). Nothing is added when the map is empty. Each expression is
 * built from geomSuffix-scoped names.
 */
package com.mivalio.em;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlException;

import java.util.HashMap;
import java.util.Iterator;

public class CapacitanceMatrixVars extends PortEquation {
    public CapacitanceMatrixVars(Fem fem, AcdcApplMode mode) {
        super(fem, mode);
    }

    public void setVarData(VarData vd) throws FlException {
        super.setVarData(vd);
        AcdcBaseVarData emd = (AcdcBaseVarData)vd;
        String[] p = this.getNames();
        // The "_rf" capacitance variants are added only when weakconstr equals "off".
        boolean wc = this.mode.getProp("weakconstr").get().equals("off");
        HashMap m = this.getMap(3);
        if (m.size() > 0) {
            Iterator it = m.keySet().iterator();
            String id;
            if (this.mode.getProp("input").get().equals("V")) {
                id = (String)it.next();

                for(int i = 0; i < p.length; ++i) {
                    // For example, p[i] = "2" and id = "1" give C21 = Qport2/V0int1*IntOnePort1.
                    emd.addGlobalVar("C" + p[i] + id, "Capacitance_matrix_element#" + p[i] + id, this.geomSuffix("Qport" + p[i]) + "/" + this.geomSuffix("V0int" + id) + "*" + this.geomSuffix("IntOnePort" + id));
                    emd.setGlobalDimension("C" + p[i] + id, "capacitance");
                    if (wc) {
                        emd.addGlobalVar("C" + p[i] + id + "_rf", "Capacitance_matrix_element_rf#" + p[i] + id, this.geomSuffix("QportSum" + p[i]) + "/" + this.geomSuffix("V0int" + id) + "*" + this.geomSuffix("IntOnePort" + id));
                        emd.setGlobalDimension("C" + p[i] + id + "_rf", "capacitance");
                    }
                }
            } else if (this.mode.getProp("input").get().equals("Q")) {
                id = (String)it.next();

                for(int i = 0; i < p.length; ++i) {
                    // Q input gives inverse capacitance, using the pointwise port voltage divided
                    // by the normalised source charge.
                    emd.addGlobalVar("invC" + p[i] + id, "Inverse_capacitance_matrix_element#" + p[i] + id, this.geomSuffix("Vportpnt" + p[i]) + "/" + this.geomSuffix("Q0int" + id) + "*" + this.geomSuffix("IntOnePort" + id));
                    emd.setGlobalDimension("invC" + p[i] + id, "1/capacitance");
                }
            } else if (this.mode.getProp("input").get().equals("nD")) {
                id = (String)it.next();

                for(int i = 0; i < p.length; ++i) {
                    // nD input first divides the port voltage by the port area and then divides by
                    // the normalised source charge.
                    emd.addGlobalVar("invC" + p[i] + id, "Inverse_capacitance_matrix_element#" + p[i] + id, this.geomSuffix("Vport" + p[i]) + "/" + this.geomSuffix("area" + p[i]) + "/" + this.geomSuffix("Q0int" + id) + "*" + this.geomSuffix("IntOnePort" + id));
                    emd.setGlobalDimension("invC" + p[i] + id, "1/capacitance");
                }
            }

            // This is a separate if rather than part of the chain above. Because "input" has a
            // single value, the branches are still exclusive, and only this one takes the first
            // key when the input is "We".
            if (this.mode.getProp("input").get().equals("We")) {
                id = (String)it.next();
                if (m.size() == 1) {
                    // With one map entry, C = 2*intWe/(V0int/IntOnePort)^2. For example, intWe =
                    // 0.5 with a normalised voltage of 1 gives C = 1.
                    emd.addGlobalVar("C" + id + id, "Capacitance_matrix_element#" + id + id, "2*" + this.mode.getAssign("intWe" + id + id) + "/(" + this.geomSuffix("V0int" + id) + "/" + this.geomSuffix("IntOnePort" + id) + ")^2");
                    emd.setGlobalDimension("C" + id + id, "capacitance");
                    emd.addGlobalVar("intWe" + id + id, "Integrated_energy_input_port#" + id, this.geomSuffix("intWe"));
                    emd.setGlobalDimension("intWe" + id + id, "energy");
                } else if (m.size() == 2) {
                    String id2 = (String)it.next();
                    emd.addGlobalVar("intWe" + id + id2, "Integrated_energy_input_port_and#" + id + "#" + id2, this.geomSuffix("intWe"));
                    emd.setGlobalDimension("intWe" + id + id2, "energy");
                    emd.addGlobalVar("intWe" + id2 + id, "Integrated_energy_input_port_and#" + id2 + "#" + id, this.geomSuffix("intWe"));
                    emd.setGlobalDimension("intWe" + id2 + id, "energy");
                }
            }

        }
    }
}
