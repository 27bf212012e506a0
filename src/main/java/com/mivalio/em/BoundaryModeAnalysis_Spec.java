/*
 * Declares the mode's coefficients: material parameters at level i and the boundary "type" one
 * level lower. getValidValues returns value and label rows for "type", and these depend on the
 * level, the field kind and axisymmetry. It also returns the choices for matparams. Any other name
 * gets null.
 */
package com.mivalio.em;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.util.FlStringList;

public class BoundaryModeAnalysis_Spec extends AppSpec
{

    public BoundaryModeAnalysis_Spec(int i, int j)
    {
        // Material coefficients live on level i; "type" is added on level i-1.
        super(i, j);
        add(i, "mur", "Relative_permeability", UnitSystem.DIMENSIONLESS);
        add(i, "epsilonr", "Relative_permittivity", UnitSystem.DIMENSIONLESS);
        add(i, "sigma", "Electrical_conductivity", "electric conductivity");
        add(i, "n", "Refractive_index", UnitSystem.DIMENSIONLESS);
        add(i, "matparams", new ScalarCoeffSpec());
        add(i - 1, "type", new ScalarCoeffSpec());
    }

    public String[][] getValidValues(ApplMode applmode, int i, String s, int j)
    {
        // Level 1 uses hfield from PerpendicularWaves. The perfect electric conductor label is
        // marked inapplicable to interior edges when hfield is true, and the magnetic one when it
        // is false.
        if(s.equals("type"))
            if(i == 1)
            {
                boolean hfield = ((PerpendicularWaves)applmode).isHfield();
                return (new String[][] {
                    (new String[] {
                        "E0", "H0", "cont"
                    }), (new String[] {
                        hfield ? "Perfect_electric_conductor_not_applicable_to_interior_edges" : "Perfect_electric_conductor", hfield ? "Perfect_magnetic_conductor" : "Perfect_magnetic_conductor_not_applicable_to_interior_edges", "Continuity_at_interior_edges"
                    })
                });
            } else
            {
                // Other levels use the "field" property to choose which conductor label is marked
                // inapplicable to interior points.
                boolean te = applmode.getProp("field").equals("TE");
                FlStringList values = new FlStringList(new String[] {
                    "E0", "H0", "cont"
                });
                FlStringList labels = new FlStringList(new String[] {
                    te ? "Perfect_electric_conductor_not_applicable_to_interior_points" : "Perfect_electric_conductor", te ? "Perfect_magnetic_conductor" : "Perfect_magnetic_conductor_not_applicable_to_interior_points", "Continuity_at_interior_points"
                });
                // Only axisymmetric geometry adds the "ax" value and its label.
                if(applmode.getSDim().isAxisymmetric())
                {
                    values.add("ax");
                    labels.add("Axial_symmetry");
                }
                return (new String[][] {
                    values.toArray(), labels.toArray()
                });
            }
        // matparams returns a values row only, with no labels.
        if(s.equals("matparams"))
            return (new String[][] {
                {
                    "n", "epsr"
                }
            });
        else
            return null;
    }
}
