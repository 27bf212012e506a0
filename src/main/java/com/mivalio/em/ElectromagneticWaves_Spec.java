/*
 * Declares the coefficient table for an electromagnetic-waves application mode and answers which
 * keys a selector coefficient may take. The constructor registers the constitutive-relation specs
 * and a domain initial value. It then adds many coefficients on level sdim-1 and a few on sdim-2,
 * plus per-axis symmetry coefficients named from the mode's axis labels. getValidValues maps a
 * coefficient name to allowed keys, usually paired with display labels. Its answer can depend on
 * the equation formulation string, time dependence and a boundary-type code, and it returns null
 * when no rule applies. oldCoefficients and oldSpec cover names from earlier model formats.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlStringList;

public class ElectromagneticWaves_Spec extends RfApplMode_Spec {

    /**
     * Builds the whole table once per instance. sdim fixes each coefficient's level: sdim for
     * dinit, sdim-1 for most entries, and sdim-2 for the edge currents and edge type. appMode is
     * only read for its axis labels.
     */
    public ElectromagneticWaves_Spec(int sdim, int ncdim,
                                     ApplMode appMode) {
        super(sdim, sdim, ncdim);
        // The constitutive-relation specs are added through the objects returned by Instance();
        // getValidValues asks those same objects for their allowed values.
        ConstitutiveRelationMagnetic.Instance().addSpec(this, sdim);
        ConstitutiveRelationElectric.Instance().addSpec(this, sdim);
        
        // dinit is sized by ncdim, not by sdim.
        add(sdim, "dinit",
                new TensorCoeffSpec(ncdim, true, "Initial_value"));
        // Several coefficients added with a bare ScalarCoeffSpec, such as matparams, scsource and
        // mbsource, have their allowed keys listed in getValidValues.
        add(sdim-1, "matparams",  new ScalarCoeffSpec());
        add(sdim-1, "H0",
                new FullCoeffSpec(3, 1,  "Magnetic_field"),
                "magnetic field");
        add(sdim-1, "E0",
                new FullCoeffSpec(3, 1, "Electric_field"),
                "electric field");
        add(sdim-1, "A0",
          new FullCoeffSpec(3, 1,  "Magnetic_potential"),
                                  "magnetic potential");
        add(sdim-1, "Js0",
                new FullCoeffSpec(3, 1, "Surface_current_density"),
                "surface current density");
        add(sdim-1, "beta", "Propagation_constant",
                "propagation constant");
        add(sdim-1, "scsource",
                new ScalarCoeffSpec());
        add(sdim-1, "mbsource",
                new ScalarCoeffSpec());
        add(sdim-1, "eta", "Surface_impedance",
                "resistance");
        add(sdim-1, "Es",
                new FullCoeffSpec(3, 1, "Surface_electric_field"),
                "electric field");
        add(sdim-1, "wavetype", new ScalarCoeffSpec());
        add(sdim-1, "srcpnt",
                new FullCoeffSpec(3, 1, "Source_point"), "length");
        // The direction vectors srcaxis and kdir take UnitSystem.DIMENSIONLESS instead of a
        // quantity string.
        add(sdim-1, "srcaxis",
                new FullCoeffSpec(3, 1, "Source_axis_direction"),
                UnitSystem.DIMENSIONLESS);
        add(sdim-1, "kdir",
                new FullCoeffSpec(3, 1, "Wave_direction"),
                UnitSystem.DIMENSIONLESS);
        add(sdim-1, "portnr", "Port_number",
                UnitSystem.DIMENSIONLESS);
        add(sdim-1, "inport", new ScalarCoeffSpec());
        add(sdim-1, "Pport",
                new ScalarCoeffSpec("Port_power_level"), "power");
        add(sdim-1, "Pphase",
                new ScalarCoeffSpec("Port_phase"),
                "dimensionsless");
        add(sdim-1, "V0", "Port_voltage", "voltage");
        add(sdim-1, "Z_ref",
                "External_cable_impedance", "resistance");
        add(sdim-1, "wport",
                new FullCoeffSpec(1, 1, "Width_of_port"),
                "length");
        add(sdim-1, "hport",
                new FullCoeffSpec(1, 1, "Height_of_port"),
                "length");
        add(sdim-1, "ah",
                new FullCoeffSpec(3, 1, "Voltage_reference_direction"),
                 "dimensionsless");
        add(sdim-1, "I0", "Source_current", "current");
        add(sdim-1, "lporttype", new ScalarCoeffSpec());
        add(sdim-1, "modespec", new ScalarCoeffSpec());
        add(sdim-1, "rectmodetype", new ScalarCoeffSpec());
        add(sdim-1, "usermodetype", new ScalarCoeffSpec());
        add(sdim-1, "nummodetype", new ScalarCoeffSpec());
        // This override writes a mode number between single quotes, so a value x is emitted as 'x'
        // rather than as a bare number; the flat flag is ignored.
        ScalarCoeffSpec sc = new ScalarCoeffSpec("Mode_number") {
            protected void toNumStr(StringBuffer sb,
                                    String value, boolean flat) {
                sb.append("'").append(value).append("'");
            }
        };
        add(sdim-1, "modenum", sc,
                UnitSystem.DIMENSIONLESS);
        // circmodenum gets its own spec instance with the same quoting override and label, so it
        // does not share the object registered for modenum.
        ScalarCoeffSpec cc = new ScalarCoeffSpec("Mode_number") {
            protected void toNumStr(StringBuffer sb,
                                    String value, boolean flat) {
                sb.append("'").append(value).append("'");
            }
        };
        add(sdim-1, "circmodenum", cc,
                UnitSystem.DIMENSIONLESS);
        add(sdim-1, "nu0",
                new ScalarCoeffSpec("Reference_frequency"),
                "frequency");
        add(sdim-1, "nucutoff",
                new ScalarCoeffSpec("Cut-off_frequency"),
                "frequency");
        add(sdim-1, "curofforbeta", new ScalarCoeffSpec());
        add(sdim-1, "applmode", new ScalarCoeffSpec());
        add(sdim-1, "sparammethod", new ScalarCoeffSpec());
        add(sdim-1, "index", "Group_index");
        add(sdim-1, "chsrcdst", new ScalarCoeffSpec());
        add(sdim-1, "srcdst", new ScalarCoeffSpec());
        add(sdim-1, "pertype", new ScalarCoeffSpec());
        add(sdim-1, "kper", new FullCoeffSpec(3, 1,
                "k-vector_for_Floquet_periodicity"),
                "propagation constant");
        // I0 was already added at sdim-1 with another label; this entry puts the same name on
        // level sdim-2 as well.
        add(sdim-2, "I0",
                "Current_in_edge_segment_direction", "current");
        add(sdim-2, "Im0",
                "Magnetic_current_in_edge_segment_direction",
                "voltage");
        add(sdim-2, "type", new ScalarCoeffSpec());
        // Removes "name" from level 0 after every add has run, including the constitutive-relation
        // registrations at the start.
        remove(0, "name");
        
        // The loop below reads the first sdim of these labels, so the returned array must hold at
        // least sdim entries.
        String[] axial = appMode.getSDim().defaultSDim().sDimCompute();
        add(sdim-1, "farfield", new FullCoeffSpec(0, 6, 0, 1, "Far_Field"));
        // Each axis gets a pair of coefficients named by suffixing its label. With a label x the
        // names are symmetryx and symtypex, which are the same names getValidValues matches at its
        // end.
        for (int i = 0; i < sdim; i++) {
            add(sdim-1, "symmetry" + axial[i],
                new FullCoeffSpec(0, 1, 0, 1, "Symmetry_in_direction")
            );
            add(sdim-1, "symtype" + axial[i],
                new FullCoeffSpec(0, 1, 0, 1,
                    "Type_of_symmetry_in_direction") {
                // Symmetry type values are quoted like mode numbers, so the allowed value -1 is
                // written as '-1'.
                protected void toNumStr(StringBuffer sb,
                                        String value, boolean flat) {
                    sb.append("'").append(value).append("'");
                }
            });
        }
       
    }

    /**
     * Returns a table for the coefficient name var. Row 0 holds the keys stored in the model; row
     * 1, when present, holds the matching display labels in the same order, and several names
     * return only row 0. The result can depend on equ, bndType, the formulation string and time
     * dependence of am, and is null when nothing matches.
     */
    public String[][] getValidValues(ApplMode am, int equ, String var,
                                     int bndType) {
        String[] axial = am.getSDim().defaultSDim().sDimCompute();
        // am is cast to ElectromagneticWaves before var is examined, so a call with any other
        // ApplMode type throws ClassCastException whatever var is.
        String eqf = ((ElectromagneticWaves)am).getEquationFormulation();

        // For "type", equ 1 is tested first and otherwise bndType picks the list. val and list are
        // grown in parallel so each added key stays paired with its label.
        if (var.equals("type")) {
            if (equ == 1) {
                FlStringList val = new FlStringList(new String[] {"cont", "E0"});
                FlStringList list = new FlStringList(new String[]
                                    {"Continuity", "Perfect_electric_conductor"});
                // The formulation EigE leaves out the current option; with HaE, for example, the
                // keys are cont, E0 and I.
                if (!eqf.equals("EigE")) {
                    val.add("I");
                    list.add("Current_in_edge_segment_direction");
                }
                return new String[][] {val.toArray(), list.toArray()};
            } else {
                // Every case group returns. A bndType other than 10, 0, 50, 3 or 15 leaves the
                // switch and reaches the axis loop at the end, which cannot match "type", so the
                // method returns null.
                switch (bndType) {
                    case 10:
                    // Codes 10 and 0 share these lists; only code 0 adds the port and periodic
                    // entries.
                    case 0:
                        // Without time dependence there are eight base keys. Code 0 adds port and
                        // periodic, and under HaE also lport and cport, so code 0 with HaE gives
                        // twelve keys and code 10 gives eight.
                        if (!((ElectromagneticWaves)am).isTime()) {
                            FlStringList val  = new FlStringList(
                                new String[] {"H", "Js", "H0", "E", "E0",
                                    "SC", "M", "IM"}
                                );
                            FlStringList list = new FlStringList(
                                new String[] {"Magnetic_field",
                                              "Surface_current",
                                    "Perfect_magnetic_conductor",
                                    "Electric_field",
                                    "Perfect_electric_conductor",
                                    "Scattering_boundary_condition",
                                    "Matched_boundary",
                                    "Impedance_boundary_condition"}
                            );
                            if (bndType == 0) {
                                val.add("port"); list.add("Port");
                                val.add("periodic"); list.add("Periodic_condition");

                                if (eqf.equals("HaE")) {
                                    val.addAll(new String[] {"lport", "cport"});
                                    list.addAll(new String[] {"Lumped_port", "Circuit_port"});
                                }
                            }
                            return new String[][] {val.toArray(), list.toArray()};
                        }
                        else {
                            // With time dependence, A takes the place of E, M and IM are absent,
                            // and lport and cport are always present; code 0 adds only periodic,
                            // giving nine keys.
                            FlStringList val  = new FlStringList(
                                new String[] {"H", "Js", "H0", "A", "E0",
                                    "SC", "lport", "cport"}
                                );
                            FlStringList list = new FlStringList(
                                new String[] {"Magnetic_field",
                                              "Surface_current",
                                    "Perfect_magnetic_conductor",
                                    "Magnetic_potential",
                                    "Perfect_electric_conductor",
                                    "Scattering_boundary_condition",
                                    "Lumped_port", "Circuit_port"}
                            );
                            if (bndType == 0) {
                                val.add("periodic"); list.add("Periodic_condition");
                            }
                            return new String[][] {val.toArray(), list.toArray()};
                        }
                    case 50:
                    // Codes 50, 3 and 15 share this group. The formulation string picks the list,
                    // and port entries are added only for codes 3 and 50, never for 15.
                    case 3:
                    case 15:
                        // Under HaE, code 3 or 50 gives eight keys (the five base keys plus port,
                        // lport and cport) and code 15 gives five.
                        if (eqf.equals("HaE")) {
                            FlStringList val  = new FlStringList(
                                new String[] {"Js", "cont", "E", "E0", "sIM"}
                                );
                            FlStringList list = new FlStringList(
                                new String[] {"Surface_current",
                                              "Continuity", "Electric_field",
                                    "Perfect_electric_conductor",
                                    "Transition_boundary_condition"}
                                );
                            if (bndType == 3 || bndType == 50) {
                                val.addAll(new String []
                                      {"port", "lport", "cport"});
                                list.addAll(new String []
                                       {"Port", "Lumped_port", "Circuit_port"});
                            }
                            return new String[][] {val.toArray(), list.toArray()};
                        }
                        else if (eqf.equals("ScE") || eqf.equals("EigE")) {
                            // ScE and EigE get the same five keys as the HaE base list, with no
                            // port entries for any code in the group.
                            return new String[][] {
                                new String[] {"Js", "cont", "E", "E0", "sIM"},
                                new String[] {"Surface_current",
                                              "Continuity", "Electric_field",
                                "Perfect_electric_conductor",
                                "Transition_boundary_condition"}
                            };
                        }
                        else if (eqf.equals("HaH")) {
                            FlStringList val  = new FlStringList(
                                new String[] {"cont", "H", "H0", "sIM"}
                                );
                            FlStringList list = new FlStringList(
                                new String[] {"Continuity", "Magnetic_field",
                                              "Perfect_magnetic_conductor",
                                              "Transition_boundary_condition"}
                                );
                            // Under HaH only the plain port is added, so codes 3 and 50 get five
                            // keys and code 15 gets four.
                            if (bndType == 3 || bndType == 50) {
                                val.add("port");
                                list.add("Port");
                            }
                            return new String[][] {val.toArray(), list.toArray()};
                        }
                        else if (eqf.equals("ScH") || eqf.equals("EigH")) {
                            return new String[][] {
                                new String[] {"cont", "H", "H0", "sIM"},
                                new String[] {"Continuity", "Magnetic_field",
                                              "Perfect_magnetic_conductor",
                                              "Transition_boundary_condition"},
                            };
                        }
                        else {
                            // Any formulation string not tested above gets this fixed list,
                            // including lport and cport, for every code in the group.
                            return new String[][] {
                                new String[] {
                                "Js", "cont", "A", "E0", "lport", "cport"
                                },
                                new String[] {"Surface_current",
                                              "Continuity",
                                              "Magnetic_potential",
                                              "Perfect_electric_conductor",
                                              "Lumped_port", "Circuit_port"
                                }
                            };
                        }
                }
            }
        } else if (var.equals("wavetype")) {
	    return new String[][] {
		new String [] {"plane", "cyl", "sphere"},
		new String [] {"Plane_wave", "Cylindrical_wave",
                                         "Spherical_wave"}
	    };
        } else if (var.equals("scsource")) {
            // Only the exact formulation string "Time" yields the E or A choice; every other
            // string gets E, H and I.
            if (eqf.equals("Time")) {
                    return new String [][] {
                            new String [] {"E", "A"},
                            new String [] {"Wave_given_by_E_field",
                                           "Wave_given_by_A_field"}
                    };
            }
            else {
                    return new String [][] {
                            new String [] {"E", "H", "I"},
                            new String [] {"Wave_given_by_E_field",
                                           "Wave_given_by_H_field",
                                           "Wave_given_by_incident_field"}
                    };
            }
        } else if (var.equals("mbsource")) {
	    return new String [][] {
		new String [] {"E", "H"},
		new String [] {"Eigenmode_given_by_E_field",
                    "Eigenmode_given_by_H_field"}
	    };
	} else if (var.equals("matparams")) {
	    // Key-only answers such as this one hold a single row, so a caller cannot assume a label
	    // row exists.
	    return new String[][] {new String[] {"n", "epsr"}};
	} else if (var.equals("inport")) {
	    return new String[][] {new String[] {"0", "1"}};
	} else if (var.equals("modespec")) {
	    return new String[][] {
            new String[] {"userdef", "rect", "circular", "coaxial", "numeric"},
            new String[] {"User_defined", "Rectangular", "Circular", "Coaxial", "Numeric"}
        };
        } else if (var.equals("rectmodetype")) {
        return new String[][] {
                new String[] {"TE", "TM"},
                new String [] {"Transverse_electric_TE",
                               "Transverse_magnetic_TM"}
            };
        } else if (var.equals("usermodetype")) {
        return new String[][] {
                new String[] {"TE", "TM", "TEM"},
                new String [] {"Transverse_electric_TE",
                "Transverse_magnetic_TM", "Transverse_electromagnetic_TEM"}
            };
      } else if (var.equals("nummodetype")) {
        return new String[][] {
                new String[] {"auto", "TE", "TM", "TEM"},
                new String [] {"Automatic", "Transverse_electric_TE",
                "Transverse_magnetic_TM", "Transverse_electromagnetic_TEM"}
            };
        } else if (var.equals("curofforbeta")) {
            return new String[][] {new String[] {"cutoff", "beta", "beta1"}};
        } else if (var.equals("sparammethod")) {
            return new String[][] {
                new String[] {"field", "energy"},
                new String[] {"Magnitude_and_phase", "Magnitude_only_for_degenerated_modes"}
            };
        } else if (var.equals("lporttype")) {
            return new String[][] {
                new String[] {"uniform", "coaxial", "userdef"},
                new String[] {"Uniform", "Coaxial", "User_defined"}
            };
        } else if (var.equals("pertype")) {
            // Floquet periodicity is offered only when isTime() is false.
            if (((RfApplMode)am).isTime())
                return new String[][] {
                            new String[] {"sym", "antisym"},
                            new String[] {"Continuity", "Anti_periodicity"}
                };
            else
                return new String[][] {
                            new String[] {"sym", "antisym", "floque"},
                            new String[] {"Continuity", "Anti_periodicity",
                                          "Floquet_periodicity"}
                };
        } else if (var.equals("Stype")) {
        // none and userdef are always offered. coord needs a non-axisymmetric geometry, cyl needs
        // more than one dimension, and sph needs axisymmetry or three dimensions. So an
        // axisymmetric 2D mode gets none, cyl, sph, userdef, and a 1D non-axisymmetric mode gets
        // none, coord, userdef.
        FlStringList type = new FlStringList(new String[] {"none"});
        FlStringList desc = new FlStringList(new String[] {"None"});

        if (!am.getSDim().isAxisymmetric()) {
            type.add("coord");
            desc.add("Cartesian");
        }
        if (am.getSDimMax() > 1) {
            type.add("cyl");
            desc.add("Cylindrical");
        }
        if (am.getSDim().isAxisymmetric() ||
            am.getSDimMax() == 3) {
            type.add("sph");
            desc.add("Spherical");
        }
        type.add("userdef");
        desc.add("User_defined");

        return new String[][] {type.toArray(), desc.toArray()};
        } else if (var.equals(ConstitutiveRelationElectric.Instance().getConstrelVar())) {
          return ConstitutiveRelationElectric.Instance().validValues();
        }
        else if (var.equals(ConstitutiveRelationMagnetic.Instance().getConstrelVar())) {
          return ConstitutiveRelationMagnetic.Instance().validValues();
        }
        else if (var.equals("chsrcdst")) {
            return new String[][] {new String[] {"0", "1"}};
        } else if (var.equals("coordOn")) {
            return new String[][] {new String[] {"0", "1"}};
        } else if (var.equals("rOn")) {
            return new String[][] {new String[] {"0", "1"}};
        }

        // Per-axis names are matched last, over the first getSDimMax() axis labels; symtype allows
        // 1 or -1, and symmetry allows 0 or 1.
        for (int i = 0; i < am.getSDimMax(); i++) {
            if (var.equals("symtype" + axial[i])) {
                return new String[][] {new String[] {"1", "-1"}};
            } else if (var.equals("symmetry" + axial[i])) {
                return new String[][] {new String[] {"0", "1"}};
            }
        }
        return null;
    }

    /**
     * Lists coefficient names from earlier model formats by level. Level sdim gives the two
     * initial fields, level sdim-1 gives field and material names, and any other level gets an
     * empty array rather than null.
     */
    public String[] oldCoefficients(ApplMode appMode, int equ) {
        int sdim = appMode.getSDimMax();
        if (equ == sdim) {
            return new String[] { "Hinit", "Einit" };
        } else if (equ == sdim - 1) {
            return new String[] { "E", "H", "epsilonr", "epsrtensor",
                                  "sigma", "sigmatensor", "mur", "murtensor" };
        } else {
            return new String[0];
        }
    }

    /**
     * lrsource is registered as an old coefficient at sdim-1 before the superclass adds its own
     * old specs.
     */
    public void oldSpec(ApplMode am) {
        addOld(am.getSDimMax()-1, "lrsource",
               new ScalarCoeffSpec());
        super.oldSpec(am);
    }

}
