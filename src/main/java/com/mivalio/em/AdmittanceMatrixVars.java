package com.mivalio.em;

import com.mivalio.api.QuasiStatics;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlException;

import java.util.HashMap;
import java.util.Iterator;

public class AdmittanceMatrixVars extends PortEquation {
    public AdmittanceMatrixVars(Fem fem, AcdcApplMode mode) {
        super(fem, mode);
    }

    /**
     * super.setVarData runs first so the base port variables are in place. If the map is empty,
     * nothing more is added.
     */
    public void setVarData(VarData vd) throws FlException {
        super.setVarData(vd);
        AcdcBaseVarData emd = (AcdcBaseVarData)vd;
        String[] p = this.getNames();
        HashMap m = this.getMap(3);
        // The "_rf" variants are added only when the weakconstr property equals "off".
        boolean wc = this.mode.getProp("weakconstr").get().equals("off");
        boolean vav = ((QuasiStatics)(Object)this.mode).getEquationFormulation().equals("VA");
        if (m.size() > 0) {
            Iterator it = m.keySet().iterator();
            String id2;
            String id;
            if (!vav) {
                id = (String)it.next();

                for(int i = 0; i < p.length; ++i) {
                    if (this.mode.getProp("input").get().equals("V")) {
                        // For example, with p[i] = "2" and id = "1", this defines Y21 =
                        // Iport2/V0int1*IntOnePort1, where each operand is passed through
                        // geomSuffix.
                        emd.addGlobalVar("Y" + p[i] + id, "Admittance_matrix_element#" + p[i] + id, this.geomSuffix("Iport" + p[i]) + "/" + this.geomSuffix("V0int" + id) + "*" + this.geomSuffix("IntOnePort" + id));
                        emd.setGlobalDimension("Y" + p[i] + id, "conductance");
                        if (wc) {
                            emd.addGlobalVar("Y" + p[i] + id + "_rf", "Admittance_matrix_element_rf#" + p[i] + id, this.geomSuffix("IportSum" + p[i]) + "/" + this.geomSuffix("V0int" + id) + "*" + this.geomSuffix("IntOnePort" + id));
                            emd.setGlobalDimension("Y" + p[i] + id + "_rf", "conductance");
                        }
                    } else if (this.mode.getProp("input").get().equals("I")) {
                        emd.addGlobalVar("Z" + p[i] + id, "Impedance_matrix_element#" + p[i] + id, this.geomSuffix("Vportpnt" + p[i]) + "/" + this.geomSuffix("I0int" + id) + "*" + this.geomSuffix("IntOnePort" + id));
                        emd.setGlobalDimension("Z" + p[i] + id, "resistance");
                    } else if (this.mode.getProp("input").get().equals("J")) {
                        emd.addGlobalVar("Z" + p[i] + id, "Impedance_matrix_element#" + p[i] + id, this.geomSuffix("Vport" + p[i]) + "/" + this.geomSuffix("area" + p[i]) + "/" + this.geomSuffix("I0int" + id) + "*" + this.geomSuffix("IntOnePort" + id));
                        emd.setGlobalDimension("Z" + p[i] + id, "resistance");
                    }
                }
            } else if (vav) {
                id2 = (String)it.next();
                // With one map entry, L = 2*intWm/(I0int/IntOnePort)^2 is the self-inductance from
                // stored energy. For example, intWm = 1 and I0int/IntOnePort = 1 give L = 2.
                if (m.size() == 1) {
                    emd.addGlobalVar("L" + id2 + id2, "Inductance_matrix_element#" + id2 + id2, "2*" + this.mode.getAssign("intWm" + id2 + id2) + "/(" + this.geomSuffix("I0int" + id2) + "/" + this.geomSuffix("IntOnePort" + id2) + ")^2");
                    emd.setGlobalDimension("L" + id2 + id2, "inductance");
                    emd.addGlobalVar("intWm" + id2 + id2, "Integrated_energy_input_port#" + id2, this.geomSuffix("intWm"));
                    emd.setGlobalDimension("intWm" + id2 + id2, "energy");
                } else if (m.size() == 2) {
                    id = (String)it.next();
                    emd.addGlobalVar("intWm" + id2 + id, "Integrated_energy_input_port_and#" + id2 + "#" + id, this.geomSuffix("intWm"));
                    emd.setGlobalDimension("intWm" + id2 + id, "energy");
                    emd.addGlobalVar("intWm" + id + id2, "Integrated_energy_input_port_and#" + id + "#" + id2, this.geomSuffix("intWm"));
                    emd.setGlobalDimension("intWm" + id + id2, "energy");
                }
            }

        }
    }
}
