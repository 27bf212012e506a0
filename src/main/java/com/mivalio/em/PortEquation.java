/*
 * Sets up port boundary and point conditions for an application mode, choosing expressions by the
 * mode's "input" property. addBoundaryTerms defines the port integration coefficients and writes
 * each boundary's constr and g values. addPotential appends weak terms at the active point that
 * tie port integrals to the point variable Vportpnt. makeSourceElem wraps a value into a coupling
 * element, and the check methods raise port errors. Port names, maps and coefficient helpers come
 * from the inherited FloatingPotential.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;

import java.util.HashMap;
import java.util.Iterator;

public class PortEquation extends FloatingPotential {

  public PortEquation(Fem fem, AcdcApplMode mode) {
    super(fem, mode);
  }

  /**
   * current names the flow quantity (for "I" the I0port assignment is used, otherwise Q0port), and
   * an input equal to deg imposes it as a boundary flux; "V" or "We" input fixes the potential
   * instead.
   */
  public void addBoundaryTerms(FemEqu equ, ApplEqu port, String current,
          String deg, String V0inp, String constrInp) {
    String sdim = (mode.getSDim().isAxisymmetric()
            ? "2*pi" : "1")
            + "*" + mode.getAssign("dVolbnd");
    String rf = mode.getAssign("reacf" + mode.defaultDim(1)[0]);
    String I0int = (current.equals("I")) ? "I0port" : "Q0port";
    String[] names = getNames();
    String plane = mode.getProp("frame").get();
    setupSources(port);
    if (names.length > 0) {
      // boundary integration coefficients, depending on the port input type
      if (mode.getProp("input").get().equals("V")
              || mode.getProp("input").get().equals("We")) {
        defineCoefficients(port, mode.getAssign(V0inp) + "*" + sdim,
                current + "port", plane, false);
        defineCoefficients(port, rf + "*" +
                (mode.getSDim().isAxisymmetric() ? "2*pi" : "1"),
                current + "portSum", plane, true);
        defineCoefficients(port, mode.getAssign("V0port"), "V0int", plane,
                false);
      } else {
        if (mode.getProp("input").get().equals(deg)) {
          defineCoefficients(port, sdim, "area", plane, false);
          defineCoefficients(port, sdim + "*" + mode.getAssign("V"), 
              "Vport", plane, false);
          defineCoefficients(port, mode.getAssign(I0int), current + "0int",
              plane, false);
        } else if (mode.getProp("input").get().equals(current)) {
          defineCoefficients(port, mode.getAssign(V0inp) + "*" + sdim,
                  current + "port", plane, false);
          defineCoefficients(port, rf + "*" +
                  (mode.getSDim().isAxisymmetric() ? "2*pi" : "1"),
                  current + "portSum", plane, true);
          defineCoefficients(port, mode.getAssign(I0int), current + "0int", plane,
                  false);
        }
      }
      // IntOnePort and both port elements are added for every input type, provided at least one
      // port name exists.
      defineCoefficients(port, "1", "IntOnePort", plane, false);
      equ.addElement("intBndPort" + mode.getAssignSuffix(), intBnd);
      equ.addElement("sumBndPort" + mode.getAssignSuffix(), sumBnd);
    }
    Coeff gCoeff = equ.get("g");
    Coeff constrCoeff = equ.get("constr");
    Coeff constrfCoeff = equ.get("constrf");
    // The flags are read before the loop: an empty constr or g is filled with defaults for every
    // boundary so get(i) has a value, and constrf is only cleared if it was non-empty on entry.
    boolean b1 = constrCoeff.length() == 0;
    boolean b2 = constrfCoeff.length() > 0;
    boolean b3 = gCoeff.length() == 0;
    for (int i = 0; i < port.length(); i++) {
      if (b1) {
        constrCoeff.set(i, constrCoeff.getDefault());
      }
      if (b3) {
        gCoeff.set(i, gCoeff.getDefault());
      }
      CoeffValue constr = constrCoeff.get(i);
      CoeffValue g = gCoeff.get(i);
      for (int k = 0; k < names.length; k++) {
        if (isActiveAt(names[k], port, i)) {
          boolean isEnds = port.get("inport").get(i).
                  get().equals("(1)");
          if (mode.getProp("input").get().equals("We")
                  || mode.getProp("input").get().equals("V")) {
            // Voltage input fixes V to V0port on boundaries whose inport is "(1)" and to 0 on
            // other active port boundaries; current input ties V to the port's Vportpnt variable.
            constr.set(0, (isEnds ? mode.getAssign("V0port") : "0") + "-" + port.getAssign("V"));
            if (b2) {
              constrfCoeff.set(i, new CoeffValue(new String[0]));
            }
          } else if (mode.getProp("input").get().equals(current)) {
            constr.set(0, geomSuffix("Vportpnt" + names[k]) + "-" + port.getAssign("V"));
            if (b2) {
              constrfCoeff.set(i, new CoeffValue(new String[0]));
            }
          } else if (mode.getProp("input").get().equals(deg)) {
            // Here the constraint is released and the input end instead gets a flux g of
            // dVolbnd*I0int divided by the port area; other ends get 0.
            constr.set(0, "0");
            if (b2) {
              constrfCoeff.set(i, new CoeffValue(new String[0]));
            }
            g.set(0, (isEnds ? mode.getAssign("dVolbnd") + "*"
                    + mode.getAssign(I0int) + "/"
                    + geomSuffix("area" + names[k]) : "0"));
          }
        }
      }
    }
  }

  public void addPotential(FemEqu equ, String current) {
    int connected = findActivePntInd(fem, mode);
    // addZero is indexed by connected, so connected must lie within ind; atZero stays 0 when ind
    // is empty.
    int[] ind = equ.getInd();
    int[] addZero = new int[ind.length];
    int atZero = 0;
    if (ind.length > 0) {
      // merge the active point into the equation indices
      addZero[connected] = 1;
      // After merging, atZero is the first position whose marker in matrix[2] is 1, and the weak
      // term is read and written there.
      int[][] matrix = ApplEqu.mergeInds(new int[][] {ind, addZero});
      equ.setInd(matrix[0]);
      equ.reorder(matrix[1]);
      atZero = FlArrayUtil.indexOf(matrix[2], 1);
    }
    Coeff weak = equ.get("weak");
    if (weak.length() == 0) {
      for (int i = 0; i < equ.length(); i++) {
        weak.set(i, weak.getDefault());
      }
    }
    CoeffValue value = weak.get(atZero);
    String constrNr = value.get();
    ApplEqu port = mode.getEqu(mode.getSDimMax() - 1);
    String sdim = (mode.getSDim().isAxisymmetric()
            ? "2*pi" : "1");
    String testTag = fem.getReferenceTag();
    String[] names = getNames();
    if (names.length > 0) {
      ApplProp var = mode.getProp("input");
      if (var != null && var.get().equals(current)) {
        String pNr = "";
        // pNr ends as the number of the last boundary with inport 1, or stays empty if there is
        // none.
        for (int i = 0; i < port.length(); i++) {
          if (port.get("inport").get(i).getInt() == 1) {
            pNr = port.get("portnr").get(i).getPlain(0, 0);
          }
        }
        equ.addElement("Vportpnt", buildPointElem("Vportpnt", "Vportconstr", testTag,
                connected));
        boolean[] out = getFlags();
        // Example with current "I", pNr "1" and flags {true, false}: port 1 adds
        // Vportconstr1_test*(I0int1/IntOnePort1 - Iport1), with names through geomSuffix, and port
        // 2 adds nothing. An unflagged input port adds I0int/IntOnePort divided by sdim, and a
        // flagged other port adds -Iport.
        for (int i = 0; i < names.length; i++) {
          String name = geomSuffix(current + "0int" + names[i]) +
                  "/" + geomSuffix("IntOnePort" + names[i]);
          String port1 = current + "port" + names[i];
          if (pNr.equals(names[i])) {
            if (out[i]) {
              constrNr = constrNr + "+"
                        + geomSuffix("Vportconstr" + names[i])
                        + "_test*(" + name + "-" + geomSuffix(port1) + ")";
            } else {
              constrNr = constrNr + "+"
                        + geomSuffix("Vportconstr" + names[i])
                        + "_test*" + name + "/(" + sdim + ")";
            }
          } else if (out[i]) {
            constrNr = constrNr + "+"
                      + geomSuffix("Vportconstr" + names[i])
                      + "_test*(-" + geomSuffix(port1) + ")";
          }
        }
      }
      value.set(0, constrNr);
    }
  }

  /**
   * Adds nothing; GlobalPortMatrixEqu overrides it and calls this first.
   */
  public void setVarData(VarData vardata) throws FlException {
  }

  /**
   * Builds a scalar coupling element whose source equation covers eqn's indices with one
   * coefficient named coeffSuffix + "coeff_" + abbreviation. Every entry of eqn gets the four
   * strings geomSuffix(coeffSuffix), name, "4" and value, and the coefficient is marked global.
   */
  public Elem makeSourceElem(ApplEqu eqn, String name, String coeffSuffix,
          String value) {
    ScalarElemCpl result = new ScalarElemCpl();
    Equ mapEq = new CplEqu(mode.getNSDims());
    HashMap out = new HashMap();
    Coeff g = new Coeff(coeffSuffix + "coeff" + "_" + mode.getAbbrev(),
            new FullCoeffSpec(4, 1, ""));
    for (int i = 0; i < eqn.length(); i++) {
      g.set(i, new CoeffValue(new String[]{geomSuffix(coeffSuffix), name, "4",
                value}));
    }
    mapEq.setInd(eqn.getInd());
    mapEq.set(coeffSuffix + "coeff" + "_" + mode.getAbbrev(), g);
    out.put(coeffSuffix + "coeff" + "_" + mode.getAbbrev(), new Boolean(true));
    result.addSource(mapEq, mode.getNSDims());
    result.setGlobal(out);
    return result;
  }

  /**
   * Raises an error when a port of the first type, other than the input port, reuses a number
   * keyed in the map at index 3; the error lists the FlIntList stored under that number in the map
   * at index 0, which must therefore exist.
   */
  public void checkPortNumbers(ApplEqu port, Fem fem, String current) throws
          FlException {
    HashMap outPorts = getMap(0);
    HashMap myMap = getMap(3);
    for (int i = 0; i < port.length(); i++) {
      if (port.get(current).get(i).getPlain(0, 0).equals(types.getType(0))) {
        String number = port.get("portnr").get(i).getPlain(0, 0);
        if (myMap.size() > 0 && myMap.containsKey(number) &&
                port.get("inport").get(i).getInt() != 1) {
          raisePortError("More_than_one_port_with_the_same_port_number.", new String[]{number},
                  ((FlIntList) outPorts.get(number)).toArray());
        }
      }
    }
  }

  /**
   * When the map at index 3 holds more than numMaxInputPorts entries, every key and its FlIntList
   * from the map at index 0 go into one error; a limit of 1 picks the one-port message and any
   * other limit the two-port message.
   */
  public void checkInputPorts(ApplEqu port, int numMaxInputPorts) throws
          FlException {
    HashMap outPorts = getMap(0);
    HashMap myMap = getMap(3);
    if (myMap.size() > numMaxInputPorts) {
      FlIntList nums = new FlIntList();
      FlStringList names = new FlStringList();
      Iterator iterator = myMap.keySet().iterator();
      while (iterator.hasNext()) {
        String next = (String) iterator.next();
        nums.add(((FlIntList) outPorts.get(next)).toArray());
        names.add(next);
      }
      if (numMaxInputPorts == 1) {
        raisePortError("More_than_one_port_used_as_input",
                names.toArray(), nums.toArray());
      } else {
        raisePortError("More_than_two_ports_used_as_input",
                names.toArray(), nums.toArray());
      }
    }
  }
}
