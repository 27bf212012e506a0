/*
 * Supplies the coefficient specification and the allowed property values for the
 * PerpendicularWaves application mode. The constructor registers the mode's coefficients.
 * getValidValues answers a property name with an array of codes, and for most names a second row
 * of display descriptions. For "type", the codes offered depend on the mode's equation formulation
 * and on the domain type. Unknown names, and "type" with a domain type other than 0, 3 or 50,
 * yield null.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.util.FlStringList;

public class PerpendicularWaves_Spec
        extends RfApplMode_Spec {
    /**
     * Passes i twice to the parent constructor and registers every coefficient at index i - 1.
     * Js0, Es and srcpnt use FullCoeffSpec(3, 1, ...), and wavetype and matparams use scalar
     * specs. The trailing string, where given, is the quantity label.
     */
    public PerpendicularWaves_Spec(int i, int count) {
        super(i, i, count);
        add(i - 1, "Js0", new FullCoeffSpec(3, 1, "Surface_current_density"), "surface current density");
        add(i - 1, "eta", "Surface_impedance", "resistance");
        add(i - 1, "Es", new FullCoeffSpec(3, 1, "Surface_electric_field"), "electric field");
        add(i - 1, "wavetype", new ScalarCoeffSpec());
        add(i - 1, "srcpnt", new FullCoeffSpec(3, 1, "Source_point"), "length");
        add(i - 1, "matparams", new ScalarCoeffSpec());
    }

    public String[][] getValidValues(ApplMode applMode, int i, String string, int domainType) {
        if (string.equals("type")) {
            // The cast requires applMode to be a PerpendicularWaves; any other mode throws
            // ClassCastException here.
            String formulation = ((PerpendicularWaves) applMode).getEquationFormulation();
            switch (domainType) {
                case 0: {
                    FlStringList values = new FlStringList();
                    FlStringList descriptions = new FlStringList();
                    // Each code and its description are appended together, so entry k of both rows
                    // stays paired. For "E3K0" this gives E0, H0, Js, SC and IM. For "E2K0" it
                    // gives only E0, since H0 is excluded and neither the E3 nor the H3 block
                    // applies.
                    if (!formulation.equals("H2K0") && !formulation.equals("H2BETA")) {
                        values.add("E0");
                        descriptions.add("Perfect_electric_conductor");
                    }
                    if (!formulation.equals("E2K0") && !formulation.equals("E2BETA")) {
                        values.add("H0");
                        descriptions.add("Perfect_magnetic_conductor");
                    }
                    if (formulation.equals("E3K0") || formulation.equals("E3BETA")) {
                        values.add(new String[]{"Js", "SC", "IM"});
                        descriptions.add(new String[]{"Surface_current", "Scattering_boundary_condition", "Impedance_boundary_condition"});
                    }
                    if (formulation.equals("H3K0") || formulation.equals("H3BETA")) {
                        values.add(new String[]{"SC", "IM"});
                        descriptions.add(new String[]{"Scattering_boundary_condition", "Impedance_boundary_condition"});
                    }
                    return (new String[][]{values.toArray(), descriptions.toArray()});
                }
                case 3:
                case 50: {
                    // Continuity is always offered first. For example, "TEK0" yields cont and H0,
                    // while "E3K0" yields cont, E0, Js and sIM.
                    FlStringList values = new FlStringList(new String[]{"cont"});
                    FlStringList descriptions = new FlStringList(new String[]{"Continuity"});
                    if (formulation.equals("TEK0") || formulation.equals("TEBETA") || formulation.equals("H3K0") || formulation.equals("H3BETA")) {
                        values.add("H0");
                        descriptions.add("Perfect_magnetic_conductor");
                    }
                    if (formulation.equals("TMK0") || formulation.equals("TMBETA") || formulation.equals("E3K0") || formulation.equals("E3BETA")) {
                        values.add("E0");
                        descriptions.add("Perfect_electric_conductor");
                    }
                    if (formulation.equals("E3K0") || formulation.equals("E3BETA")) {
                        values.add(new String[]{"Js", "sIM"});
                        descriptions.add(new String[]{"Surface_current", "Transition_boundary_condition"});
                    }
                    if (formulation.equals("H3K0") || formulation.equals("H3BETA")) {
                        values.add("sIM");
                        descriptions.add("Transition_boundary_condition");
                    }
                    return (new String[][]{values.toArray(), descriptions.toArray()});
                }
            }
        } else {
            if (string.equals("wavetype"))
                return new String[][]{{"plane", "cyl"}, {"Plane_wave", "Cylindrical_wave"}};
            // This row carries codes without descriptions, so callers get a one-row array here and
            // likewise for coordOn and rOn.
            if (string.equals("matparams"))
                return new String[][]{{"n", "epsr"}};
            if (string.equals("Stype")) {
                // Builds the same four entries on every call: none, coord, cyl and userdef, each
                // with its label.
                FlStringList values = new FlStringList(new String[]{"none"});
                FlStringList descriptions = new FlStringList(new String[]{"None"});
                values.add("coord");
                descriptions.add("Cartesian");
                values.add("cyl");
                descriptions.add("Cylindrical");
                values.add("userdef");
                descriptions.add("User_defined");
                return new String[][]{values.toArray(), descriptions.toArray()};
            }
            if (string.equals("coordOn"))
                return new String[][]{{"0", "1"}};
            if (string.equals("rOn"))
                return new String[][]{{"0", "1"}};
        }
        // Reached for unmatched names and for "type" when domainType matches no case.
        return null;
    }
}
