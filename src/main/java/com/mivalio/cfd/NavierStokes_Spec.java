/*
 * Builds the coefficient specification for a Navier-Stokes application mode and answers the
 * queries made against it. The constructor registers coefficient groups, and which optional groups
 * it adds depends on properties and modules of the given mode. The query methods return, per space
 * dimension, the legacy coefficient names, which boundary variables may differ between domains,
 * and the allowed values with display labels for each option variable. Variables the local
 * branches do not handle are answered by ASCompute. oldSpec registers legacy volume-force names
 * and then delegates to addOldCoefficients for boundary-level legacy names.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class NavierStokes_Spec extends CfdSpec {

    /**
     * Fluid and stabilization coefficients are added for every mode. The viscosity-model, density,
     * porous and two-phase groups depend only on whether their property is non-null, not on the
     * property's value. Stabilization is registered with a coupling dimension of 1 instead of
     * topCplDim. Laminar inflow coefficients need at least one module on the mode.
     */
    public NavierStokes_Spec(int topSDim, int topCplDim, NavierStokes appl) {
        super(topSDim, topCplDim);
        addFluidCoeffs(appl, topSDim, topCplDim);
        if(appl.getProp("nonnewtonian") != null)
            addViscosityModelCoeffs(appl, topSDim, topCplDim);
        if(appl.getProp("weakcompflow") != null)
            addDensityCoeffs(appl, topSDim, topCplDim);
        if(appl.getProp("brinkmandef") != null)
            addPorousCoeffs(appl, topSDim, topCplDim);
        addStabilizationCoeffs(appl, topSDim, 1);
        if(appl.getModules().length > 0)
            addLaminarInflowCoeffs(appl, topSDim, topCplDim);
        // Only presence is tested here, so a "twophase" property holding "Off" still adds the
        // two-phase group. The "stresstype" branch of getValidValues also treats "Off" as
        // disabled.
        Object obj = appl.getProp("twophase");
        if(obj != null)
            addTwoPhaseCoeffs(appl, topSDim, topCplDim);
    }

    /**
     * The result depends on sdim together with the mode's Navier-Stokes dimension. For example,
     * sdim 2 with getNSDims() 3 gives u, v, w, p, while sdim 2 with getNSDims() 2 gives Fx, Fy,
     * delta. sdim 3 returns the force names whatever getNSDims() is. Any other combination gets an
     * empty array, never null.
     */
    public String[] oldCoefficients(ApplMode appl, int sdim)
    {
        if(sdim == 3)
            return (new String[] {
                "Fx", "Fy", "Fz", "delta"
            });
        if(sdim == 2 && appl.getNSDims() == 3)
            return (new String[] {
                "u", "v", "w", "p"
            });
        if(sdim == 2 && appl.getNSDims() == 2)
            return (new String[] {
                "Fx", "Fy", "delta"
            });
        if(sdim == 1 && appl.getNSDims() == 2)
            return (new String[] {
                "u", "v", "p"
            });
        else
            return (new String[0]);
    }

    /**
     * Only the level one below the Navier-Stokes dimension gets entries; for example, with
     * getNSDims() 3 that is sdim 2. Inlet and outlet subtypes are added there only when laminar
     * inflow boundary conditions are in use. Every other level returns an empty array.
     */
    public String[] getDomainDiffValues(ApplMode appl, int sdim)
    {
        if(sdim == appl.getNSDims() - 1) {
            if(((CfdApplMode)appl).useLaminarInflowBc())
                return (new String[] {
                    "type", "intype", "outtype"
                });
            else
                return (new String[] {
                    "type"
                });
        } else {
            return (new String[0]);
        }
    }

    /**
     * Most branches return a two-row array, with values in row 0 and display labels at the same
     * index in row 1. Flag-like variables return a single row, so callers must not assume a second
     * row. Switch-based variables return null for a topId they do not list, and variables no
     * branch handles are passed to ASCompute.
     */
    public String[][] getValidValues(ApplMode appl, int sdim, String var, int topId)
    {
        // topId 0 gets the six boundary kinds, topIds 3 and 50 get only the interior boundary, and
        // any other topId gets null.
        if(var.equals("type"))
            switch(topId) {
            case 0: // '\0'
                FlStringList vals = new FlStringList();
                FlStringList descr = new FlStringList();
                // Values and labels are appended in matching batches, so index i of one list
                // describes index i of the other. Any new entry must be added to both lists at the
                // same position.
                vals.addAll(new String[] {
                    "walltype", "inlet", "outlet", "sym"
                });
                descr.addAll(new String[] {
                    "Wall", "Inlet", "Outlet", "Symmetry_boundary"
                });
                vals.addAll(new String[] {
                    "open", "stress"
                });
                descr.addAll(new String[] {
                    "Open_boundary", "Stress"
                });
                return (new String[][] {
                    vals.toArray(), descr.toArray()
                });

            case 3: // '\003'
            case 50: // '2'
                FlStringList val = new FlStringList(new String[] {
                    "int"
                });
                FlStringList des = new FlStringList(new String[] {
                    "Interior_boundary"
                });
                return (new String[][] {
                    val.toArray(), des.toArray()
                });

            default:
                return null;
            }
        else
        if(var.equals("intype"))
            switch(topId) {
            // topIds 0 and 10 share the base list, but only topId 0 can gain "laminar". For
            // example, topId 0 with laminar inflow enabled yields uv, p, laminar, and topId 10
            // always yields just uv, p.
            case 0: // '\0'
            case 10: // '\n'
                FlStringList ivals = new FlStringList();
                FlStringList idescr = new FlStringList();
                ivals.addAll(new String[] {
                    "uv", "p"
                });
                idescr.addAll(new String[] {
                    "Velocity", "Pressure_no_viscous_stress"
                });
                if(topId != 10 && ((CfdApplMode)appl).useLaminarInflowBc()) {
                    ivals.add("laminar");
                    idescr.add("Laminar_inflow");
                }
                return (new String[][] {
                    ivals.toArray(), idescr.toArray()
                });

            default:
                return null;
            }
        else
        if(var.equals("outtype"))
            switch(topId) {
            case 0: // '\0'
            case 10: // '\n'
                // As with the inlet list, topId 10 never offers the laminar outflow option.
                FlStringList ovals = new FlStringList();
                FlStringList odescr = new FlStringList();
                ovals.addAll(new String[] {
                    "uv", "p", "p0", "novisc", "ntotstress"
                });
                odescr.addAll(new String[] {
                    "Velocity", "Pressure_no_viscous_stress", "Pressure", "No_viscous_stress", "Normal_stress"
                });
                if(topId != 10 && ((CfdApplMode)appl).useLaminarInflowBc()) {
                    ovals.add("laminar");
                    odescr.add("Laminar_outflow");
                }
                return (new String[][] {
                    ovals.toArray(), odescr.toArray()
                });

            default:
                return null;
            }
        else
        if(var.equals("walltype"))
            switch(topId) {
            case 0: // '\0'
            case 10: // '\n'
                FlStringList vals = new FlStringList(new String[] {
                    "slip", "mvwall", "lwall"
                });
                FlStringList descr = new FlStringList(new String[] {
                    "Slip", "Sliding_wall", "Moving/leaking_wall"
                });
                // The no-slip and logarithmic wall function entries exclude each other: "None"
                // gives no slip, and any other turbulence model gives the wall function.
                if(((CfdApplMode)appl).getTurbulenceModel().equals("None")) {
                    vals.add("noslip");
                    descr.add("No_slip");
                } else {
                    vals.add("wall");
                    descr.add("Logarithmic_wall_function");
                }
                // Any two-phase setting other than "Off" adds the wetted wall. Only the two
                // phase-field settings, "pfcons" and "pfnoncons", also add the moving wetted wall.
                if(!((NavierStokes)appl).getTwophase().equals("Off")) {
                    vals.add("ww");
                    descr.add("Wetted_wall");
                    if(((NavierStokes)appl).getTwophase().equals("pfcons") || ((NavierStokes)appl).getTwophase().equals("pfnoncons")) {
                        vals.add("mvww");
                        descr.add("Moving_wetted_wall");
                    }
                }
                // Electroosmotic and semi-slip wall options are never offered for topId 10, even
                // when the mode enables them.
                if(topId != 10) {
                    if(((CfdApplMode)appl).useElectroosmoticFlowBc()) {
                        vals.add("eovel");
                        descr.add("Electroosmotic_velocity");
                    }
                    if(((CfdApplMode)appl).useSemislipBc()) {
                        vals.add("semislip");
                        descr.add("Slip_velocity");
                    }
                }
                return (new String[][] {
                    vals.toArray(), descr.toArray()
                });

            default:
                return null;
            }
        else
        if(var.equals("opentype")) {
            FlStringList vals = new FlStringList(new String[] {
                "ntotstress", "novisc"
            });
            FlStringList descr = new FlStringList(new String[] {
                "Normal_stress", "No_viscous_stress"
            });
            return (new String[][] {
                vals.toArray(), descr.toArray()
            });
        } else
        if(var.equals("symtype")) {
            FlStringList vals = new FlStringList(new String[] {
                "sym", "ax"
            });
            FlStringList descr = new FlStringList(new String[] {
                "Symmetry", "Axial_symmetry"
            });
            return (new String[][] {
                vals.toArray(), descr.toArray()
            });
        } else
        if(var.equals("stresstype")) {
            // The last entry must stay "ntotnflow" with its matching label, because the two-phase
            // branch below removes by position.
            FlStringList vals = new FlStringList(new String[] {
                "totstress", "ntotstress", "ntotnflow"
            });
            FlStringList descr = new FlStringList(new String[] {
                "General_stress", "Normal_stress", "Normal_stress_normal_flow"
            });
            Object obj = appl.getProp("twophase");
            // Two-phase flow drops the last option
            if(obj != null && !obj.equals("Off")) {
                // Removing the last index from both lists keeps them aligned; a new option
                // appended after "ntotnflow" would be removed in its place.
                vals.remove(vals.size() - 1);
                descr.remove(descr.size() - 1);
            }
            return (new String[][] {
                vals.toArray(), descr.toArray()
            });
        } else
        if(var.equals("inttype")) {
            FlStringList vals = new FlStringList(new String[] {
                "cont", "uv"
            });
            FlStringList descr = new FlStringList(new String[] {
                "Continuity", "Velocity"
            });
            // No slip on interior boundaries is only offered without a turbulence model. Two-phase
            // modes also gain the initial interface option.
            if(((CfdApplMode)appl).getTurbulenceModel().equals("None")) {
                vals.add("noslip");
                descr.add("No_slip");
            }
            if(!((NavierStokes)appl).getTwophase().equals("Off")) {
                vals.add("init");
                descr.add("Initial_fluid_interface");
            }
            return (new String[][] {
                vals.toArray(), descr.toArray()
            });
        } else
        if(var.equals("turbtype")) {
            FlStringList vals = new FlStringList(new String[] {
                "inlet", "outlet", "open"
            });
            FlStringList descr = new FlStringList(new String[] {
                "Inlet", "Outlet", "Open_boundary"
            });
            return (new String[][] {
                vals.toArray(), descr.toArray()
            });
        } else
        if(var.equals("sdtype") || var.equals("sdTtype"))
            return (new String[][] {
                new String[] {
                    "ad", "gls", "pg", "pgc"
                }, new String[] {
                    "Anisotropic_diffusion", "Galerkin_least-squares_(GLS)", "Petrov-Galerkin", "Petrov-Galerkin/Compensated"
                }
            });
        // The "#<html>" prefix marks the label as HTML markup, unlike the plain underscore labels
        // elsewhere.
        if(var.equals("cdtype"))
            return (new String[][] {
                new String[] {
                    "h32", "sc"
                }, new String[] {
                    "#<html>Ordo O(h<sup>3/2</sup>)", "Shock_Capturing"
                }
            });
        if(var.equals("type_visc"))
            return (new String[][] {
                new String[] {
                    "power", "carreau", "user"
                }, new String[] {
                    "Power_law", "Carreau_model", "User_defined_model"
                }
            });
        // This flag returns only the values "0" and "1" with no label row, as do the similar flags
        // below.
        if(var.equals("pson"))
            return (new String[][] {
                new String[] {
                    "0", "1"
                }
            });
        if(var.equals("pnton"))
            return (new String[][] {
                new String[] {
                    "0", "1"
                }
            });
        if(var.equals("brinkmaneqns"))
            return (new String[][] {
                new String[] {
                    "0", "1"
                }
            });
        if(var.equals("rhofcnp"))
            return (new String[][] {
                new String[] {
                    "0", "1"
                }
            });
        if(var.equals("rhofcnT"))
            return (new String[][] {
                new String[] {
                    "0", "1"
                }
            });
        if(var.equals("velType"))
            return (new String[][] {
                new String[] {
                    "U0in", "u0"
                }
            });
        if(var.equals("dwType"))
            return (new String[][] {
                new String[] {
                    "dw", "dwplus"
                }
            });
        if(var.equals("TinType"))
            return (new String[][] {
                new String[] {
                    "k0d0", "LTIT"
                }
            });
        if(var.equals("flowtype"))
            return (new String[][] {
                new String[] {
                    "velocity", "volume", "pressure"
                }
            });
        if(var.equals("eotype"))
            return (new String[][] {
                new String[] {
                    "mueo", "zeta"
                }
            });
        if(var.equals("SCHAON"))
            return (new String[][] {
                new String[] {
                    "0", "1"
                }
            });
        if(var.equals("lsvalue"))
            return (new String[][] {
                new String[] {
                    "definels", "calculatels"
                }
            });
        if(var.equals("isViscousSlip"))
            return (new String[][] {
                new String[] {
                    "0", "1"
                }
            });
        if(var.equals("isThermalCreep"))
            return (new String[][] {
                new String[] {
                    "0", "1"
                }
            });
        if(var.equals("constr0"))
            return (new String[][] {
                new String[] {
                    "0", "1"
                }
            });
        if(var.equals("shapeonedge"))
            return (new String[][] {
                new String[] {
                    "0", "eovel", "semislip"
                }
            });
        // Fluid numbering starts at 1, not 0, matching the two fluids of a two-phase setup.
        if(var.equals("startfluid"))
            return (new String[][] {
                new String[] {
                    "1", "2"
                }, new String[] {
                    "Fluid_x#1", "Fluid_x#2"
                }
            });
        // "p2p-1" is only offered when three conditions hold: a CHEM license exists, the mode's
        // maximum dimension is below 3, and the variable is "usedElement". "finestMCelem" never
        // gets it.
        if(var.equals("usedElement") || var.equals("finestMCelem")) {
            String str[];
            if(ApplMode.hasLicenseFor("CHEM") && appl.getSDimMax() < 3 && var.equals("usedElement"))
                str = (new String[] {
                    "Lag1", "Lagp2p1", "Lagp3p2", "p2p-1"
                });
            else
                str = (new String[] {
                    "Lag1", "Lagp2p1", "Lagp3p2"
                });
            String descr[] = new String[str.length];
            String shortDescr[] = appl.elemInfo().getShortDescr();
            String fullDescr[] = appl.elemInfo().getDescriptions();
            // Each label is found by locating the short name in the element info's short
            // descriptions and reading the full description at the same index. Every listed name
            // must therefore be present there.
            for(int i = 0; i < str.length; i++)
                descr[i] = fullDescr[FlStringUtil.indexOf(shortDescr, str[i])];

            return (new String[][] {
                str, descr
            });
        }
        // Below 3D nine element types are offered, and in 3D six; "p2p0", "p2bp1" and "p2p-1" are
        // dropped. Labels are resolved through the same short-name lookup as above.
        if(var.equals("usedelm_ls")) {
            String str[];
            if(appl.getSDimMax() < 3)
                str = (new String[] {
                    "Lag1", "Lagp2p1", "Lagp3p2", "p1bp1", "p2p0", "p2bp1", "p2p1p0", "p2p-1", 
                    "p2bp-1"
                });
            else
                str = (new String[] {
                    "Lag1", "Lagp2p1", "Lagp3p2", "p1bp1", "p2p1p0", "p2bp-1"
                });
            String descr[] = new String[str.length];
            String shortDescr[] = appl.elemInfo().getShortDescr();
            String fullDescr[] = appl.elemInfo().getDescriptions();
            for(int i = 0; i < str.length; i++)
                descr[i] = fullDescr[FlStringUtil.indexOf(shortDescr, str[i])];

            return (new String[][] {
                str, descr
            });
        } else {
            // Any variable not matched above, including unknown ones, is resolved by the shared
            // CFD helper.
            return ASCompute.getValidValues(appl, sdim, var);
        }
    }

    /**
     * Each current computed dimension name is compared with the default list, which is the default
     * 2D names for axisymmetric modes and the default computed names otherwise. Every current name
     * not found there gets a legacy volume-force coefficient. For example, a current name q that
     * is absent from the default list registers "F_q", labelled "Volume_force,_x#q", at the mode's
     * maximum dimension.
     */
    public void oldSpec(ApplMode appl)
    {
        String def3dsDims[] = appl.getSDim().defaultSDim().sDimCompute();
        String cur3dsDims[] = appl.getSDim().sDimCompute();
        String def2dsDims[] = appl.getSDim().defaultSDim().getSDim();
        int topCplDim = appl.getSDimMax();
        boolean isAxisym = appl.getSDim().isAxisymmetric();
        for(int i = 0; i < cur3dsDims.length; i++) {
            if(!FlStringUtil.contains(isAxisym ? def2dsDims : def3dsDims, cur3dsDims[i]))
                addOld(topCplDim, (new StringBuilder()).append("F_").append(cur3dsDims[i]).toString(), (new StringBuilder()).append("Volume_force,_x#").append(cur3dsDims[i]).toString());
        }

        // Axisymmetric modes also check the out-of-plane name against the default 2D names and add
        // its force coefficient when it is missing.
        if(isAxisym && !FlStringUtil.contains(def2dsDims, appl.getSDim().getOutOfPlane()))
            addOld(topCplDim, (new StringBuilder()).append("F_").append(appl.getSDim().getOutOfPlane()).toString(), (new StringBuilder()).append("Volume_force,_x#").append(appl.getSDim().getOutOfPlane()).toString());
        // The boundary-level legacy coefficients are registered last, after all volume-force
        // entries.
        addOldCoefficients(appl);
    }

    /**
     * All four legacy names sit one level below the mode's maximum dimension. Three of them are
     * registered with an empty description, and "InOut" with a scalar coefficient spec.
     */
    protected void addOldCoefficients(ApplMode appl)
    {
        addOld(appl.getSDimMax() - 1, "yplus", "");
        addOld(appl.getSDimMax() - 1, "L0", "");
        addOld(appl.getSDimMax() - 1, "p0_inl", "");
        addOld(appl.getSDimMax() - 1, "InOut", new ScalarCoeffSpec());
    }
}
