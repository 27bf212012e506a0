/*
 * Adds global matrix-element variables for one driving port on top of the inherited port variable
 * data. Each port name gets one element against the first key of the map at index 3. Voltage input
 * gives a conductance G, plus an _rf variant from summed port currents when weakconstr is off.
 * Current input ("I" or "J") gives a resistance R. Any other input value adds nothing.
 */
package com.mivalio.em;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlException;

import java.util.HashMap;

public class GlobalPortMatrixEqu extends PortEquation {

  public GlobalPortMatrixEqu(Fem fem, AcdcApplMode mode) {
    super(fem, mode);
  }

  @Override
  public void setVarData(VarData vardata) throws FlException {
    super.setVarData(vardata);
    // conductance or resistance matrix elements, depending on the port input type
    AcdcBaseVarData data = (AcdcBaseVarData) vardata;
    HashMap myMap = getMap(3);
    String[] names = getNames();
    boolean weakConstr = mode.getProp("weakconstr").get().equals("off");
    if (myMap.size() > 0) {
      // Only one key is read; if the map has several, which one is used follows HashMap iteration
      // order.
      String outport = (String) myMap.keySet().iterator().next();
      for (int i = 0; i < names.length; i++) {
        if (mode.getProp("input").get().equals("V")) {
          // Each element divides a port quantity by the driving quantity and multiplies by the
          // driving port's IntOnePort; for names {1, 2} and outport 2 this yields G12 and G22.
          data.addGlobalVar("G" + names[i] + outport, "Conductance_matrix_element#"
              + names[i] + outport, geomSuffix("Iport" + names[i]) + "/" + 
              geomSuffix("V0int" + outport) + "*" + geomSuffix("IntOnePort" + outport));
          data.setGlobalDimension("G" + names[i] + outport, "conductance");
          if (weakConstr) {
            data.addGlobalVar("G" + names[i] + outport + "_rf", 
                "Conductance_matrix_element_rf#" + names[i] + outport, 
                geomSuffix("IportSum" + names[i]) + "/" + geomSuffix("V0int" 
                    + outport) + "*" + geomSuffix("IntOnePort" + outport));
            data.setGlobalDimension("G" + names[i] + outport + "_rf",
                "conductance");
          }
        } else if (mode.getProp("input").get().equals("I")) {
          data.addGlobalVar("R" + names[i] + outport, "Resistance_matrix_element#"
              + names[i] + outport, geomSuffix("Vportpnt" + names[i]) + "/" + 
              geomSuffix("I0int" + outport) + "*" + geomSuffix("IntOnePort" + outport));
          data.setGlobalDimension("R" + names[i] + outport, "resistance");
        } else if (mode.getProp("input").get().equals("J")) {
          // J input also divides Vport by the port's area before dividing by the driving current.
          data.addGlobalVar("R" + names[i] + outport, "Resistance_matrix_element#"
              + names[i] + outport, geomSuffix("Vport" + names[i]) + "/" + 
              geomSuffix("area" + names[i]) + "/" + 
              geomSuffix("I0int" + outport) + "*" + geomSuffix("IntOnePort" + outport));
          data.setGlobalDimension("R" + names[i] + outport, "resistance");
        }
      }
    }
  }

}
