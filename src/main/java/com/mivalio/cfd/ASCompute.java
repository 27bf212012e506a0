/*
 * Builds the text of finite-element equation terms by string concatenation, and registers the
 * settings that choose among those terms together with their allowed values and defaults. The
 * terms are mainly stabilization terms and convection, diffusion and momentum expressions. Every
 * member is static and no state is shared between calls; each method reads what it needs from the
 * ApplMode, ApplEqu, Fem or AppSpec passed in. The group-level compute reads the switches, types
 * and tuning parameters for one group and passes each active choice to the string-building
 * compute, joining the pieces with "+". Derivative names are formed by appending coordinate names
 * to variable names, so "T" with coordinate "x" becomes "Tx" and its test function "Tx_test".
 */
package com.mivalio.cfd;

import com.mivalio.api.ConvCond;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class ASCompute {
    /**
     * Returns the allowed values for the setting called name. Row 0 holds the stored values and,
     * when present, row 1 holds display labels at the same index. The result depends only on name:
     * switches get a single row, and names not handled here yield null, so callers must test for
     * null before reading row 0.
     */
    public static String[][] getValidValues(ApplMode mode, int sDim, String name) {
        String[][] result;
        // Any name in this list is treated as an on/off switch with the two values "0" and "1" and
        // no label row.
        if (FlStringUtil.contains(new String[]{
                "idon", "sdon", "cdon", "idTon", "sdTon", "idGon", "sdGon", "sdlson",
                "cdlson", "impreson"
        }, name)) {
            result = new String[][]{
                    new String[]{
                            "0", "1"
                    }
            };
        } else if (name.equals("stabElmType")) {
            result = new String[][]{
                    new String[]{
                            "usesELM", "usesGMG"
                    }
            };
        } else if (name.equals("Tflowtype")) {
            result = new String[][]{
                    new String[]{
                            "isoT", "nonisoT"
                    }
            };
        } else if (!name.equals("sdtype") && !name.equals("sdTtype")) {
            if (name.equals("sdGtype")) {
                result = new String[][]{
                        new String[]{
                                "ad", "pg"
                        }, new String[]{
                        "Anisotropic_diffusion", "Petrov-Galerkin"
                }
                };
            } else if (name.equals("idGtype")) {
                result = new String[][]{
                        new String[]{
                                "h1", "h2"
                        }, new String[]{
                        "#O(h)", "#<html>\u03b4<sub>id</sub>/\u03b4<sub>scale</sub> O(h<sup>2</sup>)"
                }
                };
            } else if (name.equals("cdtype")) {
                result = new String[][]{
                        new String[]{
                                "h32", "sc"
                        }, new String[]{
                        "#<html>Ordo O(h<sup>3/2</sup>)", "Shock_Capturing"
                }
                };
            } else if (name.equals("cdtypesystem")) {
                result = new String[][]{
                        new String[]{
                                "system", "scalar"
                        }, new String[]{
                        "System_stabilization", "Scalar_stabilization"
                }
                };
            } else if (name.equals("artstabtype")) {
                // Built through FlStringList rather than a literal; the description list has one
                // entry per name, ten each, so row 0 and row 1 keep the same length and stay
                // index-aligned.
                FlStringList names = new FlStringList();
                FlStringList descriptions = new FlStringList();
                names.addAll(new String[]{
                        "deftype", "compeuler", "ketype", "bmomtype", "bgtntype", "bgttype", "stokes", "genheat", "levelset", "navierstokes"
                });
                descriptions.addAll(new String[]{
                        "", "", "", "", "", "", "", "", "", ""
                });
                result = new String[][]{
                        names.toArray(), descriptions.toArray()
                };
            } else {
                // Any name not matched above, for example "delid", gives null.
                result = (String[][])null;
            }
        } else {
            result = new String[][]{
                    new String[]{
                            "ad", "pg", "pgc"
                    }, new String[]{
                    "Anisotropic_diffusion", "Petrov-Galerkin", "Petrov-Galerkin/Compensated"
            }
            };
        }

        return result;
    }

    /**
     * Registers the eight settings of the general stabilization form in a fixed order, each with
     * its display label. Isotropic, streamline and crosswind diffusion each get a switch and a
     * tuning parameter, and the last two also get a type. Their default values are set separately
     * by defaults.
     */
    public static void spec(AppSpec spec, int dim) {
        spec.add(dim, "idon", "Isotropic_diffusion_switch");
        spec.add(dim, "delid", "Tuning_parameter");
        spec.add(dim, "sdon", "Streamline_diffusion_switch");
        spec.add(dim, "sdtype", "Streamline_diffusion_type");
        spec.add(dim, "delsd", "Tuning_parameter");
        spec.add(dim, "cdon", "Crosswind_diffusion_switch");
        spec.add(dim, "cdtype", "Crosswind_diffusion_type");
        spec.add(dim, "delcd", "Tuning_parameter");
    }

    /**
     * Registers the heat-variant settings: element and multigrid choices as scalar coefficients,
     * then the isotropic and streamline settings. Unlike spec it registers neither cdtype nor
     * delcd. The crosswind settings it does add are added only above one dimension, and glim
     * receives the extra text "temperature gradient".
     */
    public static void specHeat(AppSpec spec, int dim) {
        spec.add(dim, "usesELM", new ScalarCoeffSpec());
        spec.add(dim, "usedElement", "Elements_of_type");
        spec.add(dim, "usesGMG", new ScalarCoeffSpec());
        spec.add(dim, "finestMCelem", "Geometric_multigrid_with");
        spec.add(dim, "stabElmType", new ScalarCoeffSpec());
        spec.add(dim, "idon", "Isotropic_diffusion_switch");
        spec.add(dim, "delid", "Tuning_parameter");
        spec.add(dim, "sdon", "Streamline_diffusion_switch");
        spec.add(dim, "sdtype", "Streamline_diffusion_type");
        spec.add(dim, "delsd", "Tuning_parameter");
        // Crosswind settings are left out in one dimension; defaultsHEAT applies the same nsDims >
        // 1 condition before setting their defaults.
        if (dim > 1) {
            spec.add(dim, "cdtypesystem", new ScalarCoeffSpec());
            spec.add(dim, "cdon", "Crosswind_diffusion_switch");
            spec.add(dim, "glim", "Lower_gradient_limit", "temperature gradient");
        }

    }

    /**
     * Sets delid 0.5, delsd 0.25 and delcd 0.35, plus the type strings pgc and sc, each of which
     * is among the row-0 values getValidValues returns for sdtype and cdtype. The switches idon,
     * sdon and cdon get no default here.
     */
    public static void defaults(ApplEqu equ, SDim sdim) {
        equ.get("delid").setDefault(new CoeffValue("0.5"));
        equ.get("sdtype").setDefault(new CoeffValue("pgc"));
        equ.get("delsd").setDefault(new CoeffValue("0.25"));
        equ.get("cdtype").setDefault(new CoeffValue("sc"));
        equ.get("delcd").setDefault(new CoeffValue("0.35"));
    }

    /**
     * Sets only the isotropic and streamline values that defaults also sets, with the same
     * numbers; crosswind settings are left untouched.
     */
    public static void oldDefaultsHeat(ApplEqu equ, SDim sdim) {
        equ.get("delid").setDefault(new CoeffValue("0.5"));
        equ.get("sdtype").setDefault(new CoeffValue("pgc"));
        equ.get("delsd").setDefault(new CoeffValue("0.25"));
    }

    /**
     * Fills defaults for the settings specHeat registers: streamline diffusion on and isotropic
     * diffusion off. The element and multigrid defaults take element only if the mode lists it as
     * a valid choice. The mode's spatial dimension count decides the stabilization element type
     * and whether the crosswind defaults are set at all.
     */
    public static void defaultsHEAT(ApplMode mode, ApplEqu equ, SDim sdim, String element) {
        int nsDims = mode.getNSDims();
        boolean isConvCond = mode instanceof ConvCond;
        // For a ConvCond mode the suffix is "_" plus the first dependent variable name, so with
        // variable "T" the mesh-size assignment read below is "helem_T"; other modes read plain
        // "helem".
        String suffix = isConvCond ? "_" + mode.getDim()[0] : "";
        equ.get("sdon").setDefault(new CoeffValue("1"));
        equ.get("idon").setDefault(new CoeffValue("0"));
        equ.get("delid").setDefault(new CoeffValue("0.5"));
        CoeffValue value;
        // Three spatial dimensions select usesGMG; one or two select usesELM.
        if (nsDims == 3) {
            value = new CoeffValue("usesGMG");
            equ.get("stabElmType").setDefault(value);
        } else {
            value = new CoeffValue("usesELM");
            equ.get("stabElmType").setDefault(value);
        }

        boolean found = false;
        // Requires the mode to return a non-null array with a row 0 for usedElement. The loop
        // scans every entry without breaking, which is harmless because found only ever turns
        // true.
        String[][] validValues = mode.getValidValues(mode.getSDimMax(), "usedElement");

        int j;
        for(j = 0; j < validValues[0].length; ++j) {
            if (validValues[0][j].equals(element)) {
                found = true;
            }
        }

        // An element not found in row 0, including a null element, falls back to Lag2.
        if (found) {
            value = new CoeffValue(element);
            equ.get("usedElement").setDefault(value);
        } else {
            value = new CoeffValue("Lag2");
            equ.get("usedElement").setDefault(value);
        }

        // found is reset because finestMCelem has its own list of valid values. The same element
        // can be accepted for usedElement and replaced by Lag2 here, or the other way round.
        found = false;
        validValues = mode.getValidValues(mode.getSDimMax(), "finestMCelem");

        for(j = 0; j < validValues[0].length; ++j) {
            if (validValues[0][j].equals(element)) {
                found = true;
            }
        }

        if (found) {
            value = new CoeffValue(element);
            equ.get("finestMCelem").setDefault(value);
        } else {
            value = new CoeffValue("Lag2");
            equ.get("finestMCelem").setDefault(value);
        }

        // Streamline type defaults to gls, one of the two types the group-level compute excludes
        // from its streamline branch.
        value = new CoeffValue("gls");
        equ.get("sdtype").setDefault(value);
        equ.get("delsd").setDefault(new CoeffValue("0.25"));
        String glim;
        // The gradient limit is a fixed temperature-gradient amount divided by the mesh size. With
        // suffix "_T" it becomes "0.01[K]/" followed by whatever mode.getAssign("helem_T")
        // returns. Crosswind is off by default and uses scalar stabilization.
        if (nsDims > 1) {
            glim = "0.01[K]/" + mode.getAssign("helem" + suffix);
            value = new CoeffValue(glim);
            equ.get("glim").setDefault(value);
            value = new CoeffValue("0");
            equ.get("cdon").setDefault(value);
            value = new CoeffValue("scalar");
            equ.get("cdtypesystem").setDefault(value);
        }

    }

    /**
     * Shortcut for the main builder with testExpr, velocityScale and stabCoeff all "1". For gls or
     * supg the term is then "-test(1)*(1)*(residual)", and in pgc the diffusion is divided by the
     * plain squared speed plus eps.
     */
    public static String[] compute(String variable, String[] coords, String type, String residual, String scResidual, String diffusion, String timeCoeff, String[] velocity, String delta, String h) {
        return compute(variable, coords, type, residual, "1", scResidual, diffusion, timeCoeff, velocity, delta, h, "1", "1");
    }

    /**
     * Returns {term, dtTerm}: term is the stabilization contribution for the chosen type, and
     * dtTerm is its time-derivative counterpart, which is "0" for the known types other than pg
     * and pgc. type is matched with its parentheses, such as "(pg)". coords.length picks the 1, 2
     * or 3 dimensional formulas, and velocity needs at least that many entries. All inputs are
     * pasted in as text and never evaluated. eps is added under the square roots and in the
     * denominators built from speed, gradient or diffusion.
     */
    public static String[] compute(String variable, String[] coords, String type, String residual, String testExpr, String scResidual, String diffusion, String timeCoeff, String[] velocity, String delta, String h, String velocityScale, String stabCoeff) {
        // An unknown type, such as "(idT)" with one coordinate, or a coords length outside 1 to 3,
        // returns these two empty strings rather than "0".
        String term = new String();
        String dtTerm = new String();
        String coeff;
        switch(coords.length) {
            case 1:
                // Isotropic diffusion scaled by speed. Trace with variable "T", coords {"x"},
                // delta "0.5", h "h" and velocity {"u"}: coeff is "0.5*h*sqrt((u)^2+eps)" and term
                // is "-(0.5*h*sqrt((u)^2+eps))*(Tx*Tx_test)".
                if (type.equals("(h1)")) {
                    coeff = delta + "*" + h + "*sqrt((" + velocity[0] + ")^2+eps)";
                    term = "-(" + coeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test)";
                    dtTerm = "0";
                } else if (type.equals("(ad)")) {
                    // Diffusion along the velocity only: the coefficient delta*h/|u| multiplies
                    // (u*Tx_test)*(u*Tx). The residual is not used, so there is no time part.
                    coeff = "(" + delta + ")*" + h + "/sqrt((" + velocity[0] + ")^2+eps)";
                    term = "-(" + coeff + ")*(" + velocity[0] + "*" + variable + coords[0] + "_test)*(" + velocity[0] + "*" + variable + coords[0] + ")";
                    dtTerm = "0";
                } else if (type.equals("(pg)")) {
                    // Weights the full residual by u times the test gradient. dtTerm applies the
                    // same weight to timeCoeff times the time derivative "Tt", with the opposite
                    // sign, as a separate expression.
                    coeff = "(" + delta + ")*" + h + "/sqrt((" + velocity[0] + ")^2+eps)";
                    term = "-(" + coeff + ")*(" + velocity[0] + "*" + variable + coords[0] + "_test)*(" + residual + ")";
                    dtTerm = "(" + coeff + ")*(" + velocity[0] + "*" + variable + coords[0] + "_test)*(" + timeCoeff + ")*" + variable + "t";
                } else if (!type.equals("(gls)") && !type.equals("(supg)")) {
                    if (type.equals("(pgc)")) {
                        // The diffusion divided by speed squared times velocityScale is
                        // subtracted, and the factor ((coeff)>0) zeroes the term wherever the
                        // difference is negative. Ignoring eps, delta 0.25, h 1, speed 2,
                        // diffusion 1 and scale 1 give 0.125 - 0.25 = -0.125, so the term
                        // vanishes. With diffusion 0.1 the coefficient becomes 0.125 - 0.025 =
                        // 0.1.
                        coeff = "(" + delta + ")*" + h + "/sqrt((" + velocity[0] + ")^2+eps)-" + diffusion + "/((" + velocity[0] + ")^2*" + velocityScale + "+eps)";
                        term = "-(" + coeff + ")*((" + coeff + ")>0)*(" + velocity[0] + "*" + variable + coords[0] + "_test)*(" + residual + ")";
                        dtTerm = "(" + coeff + ")*((" + coeff + ")>0)*(" + velocity[0] + "*" + variable + coords[0] + "_test)*(" + timeCoeff + ")*" + variable + "t";
                    } else if (type.equals("(h32)")) {
                        // In one dimension the h^(3/2) term acts on the whole gradient; the 2D and
                        // 3D versions remove the part along the velocity.
                        coeff = delta + "*" + h + "^(3/2)";
                        term = "-(" + coeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test)";
                        dtTerm = "0";
                    } else if (type.equals("(sc)")) {
                        // coeff is scResidual times the gradient over its squared length, a vector
                        // along the gradient; peclet compares half the mesh size times its length
                        // with the diffusion. The indicator ((delta-1/peclet)>0) switches the term
                        // off for small peclet. With delta 0.35, peclet 2 gives 0.35 - 0.5 < 0 and
                        // no term, while peclet 5 gives a factor of 0.15.
                        coeff = scResidual + "/(" + variable + coords[0] + "^2+sqrt(eps))*" + variable + coords[0];
                        String peclet = "0.5*" + h + "*sqrt((" + coeff + ")^2+eps)/(" + diffusion + "+sqrt(eps))";
                        String scCoeff = "0.5*" + h + "*(" + delta + "-1/(" + peclet + "))*sqrt((" + residual + ")^2+eps)/sqrt(" + variable + coords[0] + "^2+eps)*((" + delta + "-1/(" + peclet + "))>0)";
                        term = "-(" + scCoeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test)";
                        dtTerm = "0";
                    } else if (type.equals("(h2)")) {
                        // Isotropic term whose coefficient grows with both the speed and the
                        // gradient length, scaled by h squared.
                        coeff = delta + "*" + h + "^2*sqrt((" + velocity[0] + ")^2+eps)*sqrt((" + variable + coords[0] + ")^2+eps)";
                        term = "-(" + coeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test)";
                        dtTerm = "0";
                    }
                } else {
                    term = "-test(" + testExpr + ")*(" + stabCoeff + ")*(" + residual + ")";
                    dtTerm = "0";
                }
                break;
            // The two-dimensional versions sum the same products over both components.
            case 2:
                if (type.equals("(h1)")) {
                    coeff = delta + "*" + h + "*sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+eps)";
                    term = "-(" + coeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test+" + variable + coords[1] + "*" + variable + coords[1] + "_test)";
                    dtTerm = "0";
                } else if (type.equals("(idT)")) {
                    // (idT) exists only for two and three coordinates. It reads just velocity[0],
                    // placed under the square root without squaring and wrapped in nojac.
                    coeff = delta + "*" + h + "^2*nojac(sqrt(" + velocity[0] + "+eps))";
                    term = "-(" + coeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test+" + variable + coords[1] + "*" + variable + coords[1] + "_test)";
                    dtTerm = "0";
                } else if (type.equals("(ad)")) {
                    coeff = "(" + delta + ")*" + h + "/sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+eps)";
                    term = "-(" + coeff + ")*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test)*(" + velocity[0] + "*" + variable + coords[0] + "+" + velocity[1] + "*" + variable + coords[1] + ")";
                    dtTerm = "0";
                } else if (type.equals("(pg)")) {
                    coeff = "(" + delta + ")*" + h + "/sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+eps)";
                    term = "-(" + coeff + ")*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test)*(" + residual + ")";
                    dtTerm = "(" + coeff + ")*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test)*(" + timeCoeff + ")*" + variable + "t";
                } else if (!type.equals("(gls)") && !type.equals("(supg)")) {
                    if (type.equals("(pgc)")) {
                        coeff = "(" + delta + ")*" + h + "/sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+eps)-" + diffusion + "/(((" + velocity[0] + ")^2+(" + velocity[1] + ")^2)*" + velocityScale + "+eps)";
                        term = "-(" + coeff + ")*((" + coeff + ")>0)*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test)*(" + residual + ")";
                        dtTerm = "(" + coeff + ")*((" + coeff + ")>0)*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test)*(" + timeCoeff + ")*" + variable + "t";
                    } else if (type.equals("(h32)")) {
                        coeff = delta + "*" + h + "^(3/2)";
                        // The first factor equals (u^2+v^2)*Tx - u*(u*Tx+v*Ty), which is the
                        // gradient with its component along the velocity removed; it is then
                        // divided by the speed squared. For velocity (1,0) the x part is 0 and the
                        // y part is Ty, leaving only "Ty*Ty_test", which acts across the flow.
                        term = "-(" + coeff + ")*(((" + velocity[1] + ")^2*" + variable + coords[0] + "-(" + velocity[0] + ")*(" + velocity[1] + ")*" + variable + coords[1] + ")*" + variable + coords[0] + "_test+((" + velocity[0] + ")^2*" + variable + coords[1] + "-(" + velocity[0] + ")*(" + velocity[1] + ")*" + variable + coords[0] + ")*" + variable + coords[1] + "_test)/(" + "(" + velocity[0] + ")^2+(" + velocity[1] + ")^2+sqrt(eps))";
                        dtTerm = "0";
                    } else if (type.equals("(sc)")) {
                        // Each grad component is scResidual times that gradient component over the
                        // squared gradient length. The resulting coefficient is applied to the
                        // same crosswind projection as h32, not to the full gradient.
                        String grad0 = scResidual + "/(" + variable + coords[0] + "^2+" + variable + coords[1] + "^2+sqrt(eps))*" + variable + coords[0];
                        String grad1 = scResidual + "/(" + variable + coords[0] + "^2+" + variable + coords[1] + "^2+sqrt(eps))*" + variable + coords[1];
                        String peclet = "0.5*" + h + "*sqrt((" + grad0 + ")^2+(" + grad1 + ")^2+eps)/(" + diffusion + "+sqrt(eps))";
                        String scCoeff = "0.5*" + h + "*(" + delta + "-1/(" + peclet + "))*sqrt((" + residual + ")^2+eps)/sqrt(" + variable + coords[0] + "^2+" + variable + coords[1] + "^2+eps)*((" + delta + "-1/(" + peclet + "))>0)";
                        term = "-(" + scCoeff + ")*(((" + velocity[1] + ")^2*" + variable + coords[0] + "-(" + velocity[0] + ")*(" + velocity[1] + ")*" + variable + coords[1] + ")*" + variable + coords[0] + "_test+((" + velocity[0] + ")^2*" + variable + coords[1] + "-(" + velocity[0] + ")*(" + velocity[1] + ")*" + variable + coords[0] + ")*" + variable + coords[1] + "_test)/(" + "(" + velocity[0] + ")^2+(" + velocity[1] + ")^2+sqrt(eps))";
                        dtTerm = "0";
                    } else if (type.equals("(h2)")) {
                        coeff = delta + "*" + h + "^2*sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+eps)*sqrt((" + variable + coords[0] + ")^2+(" + variable + coords[1] + ")^2+eps)";
                        term = "-(" + coeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test+" + variable + coords[1] + "*" + variable + coords[1] + "_test)";
                        dtTerm = "0";
                    }
                } else {
                    term = "-test(" + testExpr + ")*(" + stabCoeff + ")*(" + residual + ")";
                    dtTerm = "0";
                }
                break;
            // The three-dimensional versions extend each sum to the third component.
            case 3:
                if (type.equals("(h1)")) {
                    coeff = delta + "*" + h + "*sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+(" + velocity[2] + ")^2+eps)";
                    term = "-(" + coeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test+" + variable + coords[1] + "*" + variable + coords[1] + "_test+" + variable + coords[2] + "*" + variable + coords[2] + "_test)";
                    dtTerm = "0";
                } else if (type.equals("(idT)")) {
                    coeff = delta + "*" + h + "^2*nojac(sqrt(" + velocity[0] + "+eps))";
                    term = "-(" + coeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test+" + variable + coords[1] + "*" + variable + coords[1] + "_test+" + variable + coords[2] + "*" + variable + coords[2] + "_test)";
                    dtTerm = "0";
                } else if (type.equals("(ad)")) {
                    coeff = "(" + delta + ")*" + h + "/sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+(" + velocity[2] + ")^2+eps)";
                    term = "-(" + coeff + ")*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test+" + velocity[2] + "*" + variable + coords[2] + "_test)*(" + velocity[0] + "*" + variable + coords[0] + "+" + velocity[1] + "*" + variable + coords[1] + "+" + velocity[2] + "*" + variable + coords[2] + ")";
                    dtTerm = "0";
                } else if (type.equals("(pg)")) {
                    coeff = "(" + delta + ")*" + h + "/sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+(" + velocity[2] + ")^2+eps)";
                    term = "-(" + coeff + ")*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test+" + velocity[2] + "*" + variable + coords[2] + "_test)*(" + residual + ")";
                    dtTerm = "(" + coeff + ")*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test+" + velocity[2] + "*" + variable + coords[2] + "_test)*(" + timeCoeff + ")*" + variable + "t";
                } else if (!type.equals("(gls)") && !type.equals("(supg)")) {
                    if (type.equals("(pgc)")) {
                        coeff = "(" + delta + ")*" + h + "/sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+(" + velocity[2] + ")^2+eps)-" + diffusion + "/(((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+(" + velocity[2] + ")^2)*" + velocityScale + "+eps)";
                        term = "-(" + coeff + ")*((" + coeff + ")>0)*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test+" + velocity[2] + "*" + variable + coords[2] + "_test)*(" + residual + ")";
                        dtTerm = "(" + coeff + ")*((" + coeff + ")>0)*(" + velocity[0] + "*" + variable + coords[0] + "_test+" + velocity[1] + "*" + variable + coords[1] + "_test+" + velocity[2] + "*" + variable + coords[2] + "_test)*(" + timeCoeff + ")*" + variable + "t";
                    } else if (type.equals("(h32)")) {
                        coeff = delta + "*" + h + "^(3/2)";
                        // For each component the 3D projection subtracts its products with the
                        // other two velocity components. With velocity (0,0,1) the z part becomes
                        // 0 and the x and y parts reduce to Tx and Ty, so only gradients across
                        // the z direction are damped.
                        term = "-(" + coeff + ")*((((" + velocity[1] + ")^2+(" + velocity[2] + ")^2)*" + variable + coords[0] + "-(" + velocity[0] + ")*(" + velocity[1] + ")*" + variable + coords[1] + "-(" + velocity[0] + ")*(" + velocity[2] + ")*" + variable + coords[2] + ")*" + variable + coords[0] + "_test" + "+(((" + velocity[0] + ")^2+(" + velocity[2] + ")^2)*" + variable + coords[1] + "-(" + velocity[0] + ")*(" + velocity[1] + ")*" + variable + coords[0] + "-(" + velocity[1] + ")*(" + velocity[2] + ")*" + variable + coords[2] + ")*" + variable + coords[1] + "_test" + "+(((" + velocity[0] + ")^2+(" + velocity[1] + ")^2)*" + variable + coords[2] + "-(" + velocity[0] + ")*(" + velocity[2] + ")*" + variable + coords[0] + "-(" + velocity[1] + ")*(" + velocity[2] + ")*" + variable + coords[1] + ")*" + variable + coords[2] + "_test)/" + "((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+(" + velocity[2] + ")^2+sqrt(eps))";
                        dtTerm = "0";
                    } else if (type.equals("(sc)")) {
                        String grad0 = scResidual + "/(" + variable + coords[0] + "^2+" + variable + coords[1] + "^2+" + variable + coords[2] + "^2+sqrt(eps))*" + variable + coords[0];
                        String grad1 = scResidual + "/(" + variable + coords[0] + "^2+" + variable + coords[1] + "^2+" + variable + coords[2] + "^2+sqrt(eps))*" + variable + coords[1];
                        String grad2 = scResidual + "/(" + variable + coords[0] + "^2+" + variable + coords[1] + "^2+" + variable + coords[2] + "^2+sqrt(eps))*" + variable + coords[2];
                        String peclet = "0.5*" + h + "*sqrt((" + grad0 + ")^2+(" + grad1 + ")^2+(" + grad2 + ")^2+eps)/(" + diffusion + "+sqrt(eps))";
                        String scCoeff = "0.5*" + h + "*(" + delta + "-1/(" + peclet + "))*sqrt((" + residual + ")^2+eps)/sqrt(" + variable + coords[0] + "^2+" + variable + coords[1] + "^2+" + variable + coords[2] + "^2+eps)*((" + delta + "-1/(" + peclet + "))>0)";
                        term = "-(" + scCoeff + ")*((((" + velocity[1] + ")^2+(" + velocity[2] + ")^2)*" + variable + coords[0] + "-(" + velocity[0] + ")*(" + velocity[1] + ")*" + variable + coords[1] + "-(" + velocity[0] + ")*(" + velocity[2] + ")*" + variable + coords[2] + ")*" + variable + coords[0] + "_test" + "+(((" + velocity[0] + ")^2+(" + velocity[2] + ")^2)*" + variable + coords[1] + "-(" + velocity[0] + ")*(" + velocity[1] + ")*" + variable + coords[0] + "-(" + velocity[1] + ")*(" + velocity[2] + ")*" + variable + coords[2] + ")*" + variable + coords[1] + "_test" + "+(((" + velocity[0] + ")^2+(" + velocity[1] + ")^2)*" + variable + coords[2] + "-(" + velocity[0] + ")*(" + velocity[2] + ")*" + variable + coords[0] + "-(" + velocity[1] + ")*(" + velocity[2] + ")*" + variable + coords[1] + ")*" + variable + coords[2] + "_test)/" + "((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+(" + velocity[2] + ")^2+sqrt(eps))";
                        dtTerm = "0";
                    } else if (type.equals("(h2)")) {
                        coeff = delta + "*" + h + "^2*sqrt((" + velocity[0] + ")^2+(" + velocity[1] + ")^2+(" + velocity[2] + ")^2+eps)" + "*sqrt((" + variable + coords[0] + ")^2+(" + variable + coords[1] + ")^2+(" + variable + coords[2] + ")^2+eps)";
                        term = "-(" + coeff + ")*(" + variable + coords[0] + "*" + variable + coords[0] + "_test+" + variable + coords[1] + "*" + variable + coords[1] + "_test+" + variable + coords[2] + "*" + variable + coords[2] + "_test)";
                        dtTerm = "0";
                    }
                } else {
                    term = "-test(" + testExpr + ")*(" + stabCoeff + ")*(" + residual + ")";
                    dtTerm = "0";
                }
                break;
            default:
                break;
        }

        String[] result = new String[]{
                term, dtTerm
        };
        return result;
    }

    /**
     * Assembles the group's stabilization from its settings. Each active part (isotropic,
     * streamline, crosswind) is built by the shortcut compute and appended with "+", so the result
     * starts with "0" and reads like "0+-(...)" when one part is active. The mesh-size name comes
     * from mode.getSizeName(fem), the variable is the first name of mode.getDim(), and settings
     * are read from the equation for mode.getNSDims().
     */
    public static String[] compute(Fem fem, FemEqu equ, ApplMode mode, int group, String residual, String scResidual, String diffusion, String timeCoeff, String[] velocity) {
        String[] coords = mode.getSDim().sDimCompute();
        int nsDims = mode.getNSDims();
        String variable = mode.getDim()[0];
        String term = "0";
        String dtTerm = "0";
        String sizeName = mode.getSizeName(fem);
        String[] terms = null;
        // Switch values are compared in parenthesized form, so only the exact text "(1)" turns a
        // part on. Isotropic diffusion always uses type "(h1)" with delid as delta.
        if (mode.getEqu(nsDims).get("idon").get(group).get().equals("(1)")) {
            terms = compute(variable, coords, "(h1)", residual, scResidual, diffusion, timeCoeff, velocity, mode.getEqu(nsDims).get("delid").get(group).get(), sizeName);
            term = term + "+" + terms[0];
            dtTerm = dtTerm + "+" + terms[1];
        }

        // gls and supg are excluded, so for those streamline types this method adds nothing.
        if (mode.getEqu(nsDims).get("sdon").get(group).get().equals("(1)") && !mode.getEqu(nsDims).get("sdtype").get(group).get().equals("(gls)") && !mode.getEqu(nsDims).get("sdtype").get(group).get().equals("(supg)")) {
            terms = compute(variable, coords, mode.getEqu(nsDims).get("sdtype").get(group).get(), residual, scResidual, diffusion, timeCoeff, velocity, mode.getEqu(nsDims).get("delsd").get(group).get(), sizeName);
            term = term + "+" + terms[0];
            dtTerm = dtTerm + "+" + terms[1];
        }

        // cdon and cdtype are tested for null before use. delcd is read without a test, so it must
        // exist whenever cdon is "(1)" and cdtype exists.
        if (mode.getEqu(nsDims).get("cdon") != null && mode.getEqu(nsDims).get("cdon").get(group).get().equals("(1)") && mode.getEqu(nsDims).get("cdtype") != null) {
            terms = compute(variable, coords, mode.getEqu(nsDims).get("cdtype").get(group).get(), residual, scResidual, diffusion, timeCoeff, velocity, mode.getEqu(nsDims).get("delcd").get(group).get(), sizeName);
            term = term + "+" + terms[0];
            dtTerm = dtTerm + "+" + terms[1];
        }

        return new String[]{
                term, dtTerm
        };
    }

    /**
     * Shortcut with viscous terms included and with the multigrid branch and the ppr pass switched
     * off.
     */
    public static String[] getEquExpr(CfdApplMode applMode, int i, String[] sdimCompute, String rhop, String[] coords, String viscosity, String inertia,
                                      String coefficient, String density, String storage) {
        return getEquExpr(applMode, i, sdimCompute, rhop, coords, viscosity, inertia, coefficient, density, storage, true, false, 0, false, false);
    }

    /**
     * Builds the expression for component i and returns {full, form}. form is the coefficient
     * times the storage, convection, rhop-derivative and inertia part, taken before the swirl
     * extras and viscous terms; full adds those. sdimCompute[i] + coords[j] names a derivative.
     * The swirl and weakcompflow properties count as "Off" when absent.
     */
    public static String[] getEquExpr(CfdApplMode applMode, int i, String[] sdimCompute, String rhop, String[] coords, String viscosity, String inertia,
                                      String coefficient, String density, String storage, boolean includeTrailingTerms, boolean createXBranch,
                                      int XBaseIndex, boolean prependsX, boolean appendsX) {
        String swirl = applMode.getProp("swirl") != null ? applMode.getProp("swirl").get() : "Off";
        String weak = new String(applMode.getProp("weakcompflow") != null ? applMode.getProp("weakcompflow").get() : "Off");
        String expr = "";
        int mdim = applMode.getSDimMax();

        // Trace with mdim 2, sdimCompute {"u","v"}, coords {"r","z"}, i = 0, density "rho" and
        // storage "S": this produces "+rho*(S+u*ur+v*uz".
        expr = expr + "+" + density + "*(" + storage;
        for (int j = 0; j < mdim; ++j) {
            expr = expr + "+" + sdimCompute[j] + "*" + sdimCompute[i] + coords[j];
        }

        expr = expr + ")";

        // With swirl on, component 2 gets no rhop derivative. Other components append rhop +
        // coords[i], for example "+pr" when rhop is "p" and i = 0.
        if (swirl.equals("On") && i == 2) {
            expr = expr + "-" + inertia;
        } else {
            expr = expr + "+" + rhop + coords[i] + "-" + inertia;
        }

        // Continuing the trace with coefficient "r" and inertia "F":
        // "r*(+rho*(S+u*ur+v*uz)+pr-F)".
        expr = coefficient + "*(" + expr + ")";
        String form = expr;
        // When the coefficient string equals the coordinate of component i and swirl is on,
        // density times the squared third component is subtracted. This comes after form was
        // taken, so form omits it.
        if (coefficient.equals(coords[i]) && swirl.equals("On")) {
            expr = expr + "-" + density + "*" + sdimCompute[2] + "^2";
        }

        if (swirl.equals("On") && i == 2) {
            expr = expr + "+" + density + "*" + sdimCompute[0] + "*" + sdimCompute[2];
        }

        String matFirstOrder2D = "";
        String[] matSecondOrder2D = new String[2];
        // Two passes run only when prependsX is set. Otherwise only index 0 is filled and index 1
        // stays null, and every later read of index 1 is conditioned on prependsX.
        int numUpdateFlowFields = prependsX ? 2 : 1;

        for (int j2D = 0; j2D < numUpdateFlowFields; ++j2D) {
            matSecondOrder2D[j2D] = "";
            // the second pass builds the same terms on the "ppr" operator
            String prefix = prependsX && j2D == 1 ? "ppr" : "";
            // Without trailing terms and without prependsX, both entries stay empty and the
            // assembly below skips them as well.
            if (includeTrailingTerms || prependsX) {
                // When the coefficient equals the coordinate of component i, adds
                // 2*viscosity*(u_i/coefficient minus the derivative of u_i along it); this piece
                // carries no ppr prefix in either pass.
                if (coefficient.equals(coords[i])) {
                    matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "+2*" + viscosity + "*(" + sdimCompute[i] + "/" + coefficient + "-" + sdimCompute[i] + coefficient + ")";
                }

                if (swirl.equals("On") && i == 2) {
                    matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "+-" + viscosity + "*(" + sdimCompute[2] + coords[0] + "-" + sdimCompute[2] + "/" + coords[0] + ")";
                }

                // Only the second derivatives of component 2 along the first two coordinates are
                // used. With empty prefix, coefficient "r", viscosity "mu", third name "w" and
                // coords {r,z}, the text is "-mu*(r*(wrr))-r*mu*(wzz)".
                if (swirl.equals("On") && i == 2) {
                    matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "-" + viscosity + "*(" + coefficient + "*" + prefix + "(" + sdimCompute[i] + coords[0] + coords[0] + ")";
                    matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + ")-" + coefficient + "*" + viscosity + "*" + prefix + "(" + sdimCompute[i] + coords[1] + coords[1] + ")";
                } else {
                    matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "-" + viscosity + "*(";

                    // Each k adds coefficient*(prefix(u_i,kk)+prefix(u_k,ik)). For i = 0, coords
                    // {r,z}, names {u,v} and coefficient "r", the k = 1 piece is
                    // "+r*((uzz)+(vrz))"; in the second pass each inner group becomes "ppr(uzz)"
                    // and so on.
                    for (int k = 0; k < mdim; ++k) {
                        matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "+" + coefficient + "*(" + prefix + "(" + sdimCompute[i] + coords[k] + coords[k] + ")+" + prefix + "(" + sdimCompute[k] + coords[i] + coords[k] + "))";
                    }

                    // Unprefixed first-derivative cross terms are added for component 1 when the
                    // coefficient is coords[0].
                    if (coefficient.equals(coords[0]) && i == 1) {
                        matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "+" + sdimCompute[0] + coords[1] + "+" + sdimCompute[1] + coords[0];
                    }

                    matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + ")";
                }

                // Weakly compressible flow adds a term summed over k of sdimCompute[k] + coords[k]
                // + coords[i], except for the swirl component. Its factor is 2*viscosity/3, with
                // the kappadv assignment subtracted only when the turbulence model is "None".
                if (weak.equals("On") && (!swirl.equals("On") || i != 2)) {
                    matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "+(2*" + viscosity + "/3";
                    if (applMode.getTurbulenceModel().equals("None")) {
                        matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "-" + applMode.getAssign("kappadv");
                    }

                    matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + ")*(";

                    for (int k = 0; k < mdim; ++k) {
                        matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "+" + coefficient + "*" + prefix + "(" + sdimCompute[k] + coords[k] + coords[i] + ")";
                    }

                    if (coefficient.equals(coords[i])) {
                        matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "+" + sdimCompute[0] + coords[0] + "-" + sdimCompute[0] + "/" + coords[0];
                    }

                    if (applMode.getSDim().isAxisymmetric() && coords[i].equals(coords[1])) {
                        matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "+" + sdimCompute[0] + coords[1];
                    }

                    matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + ")";
                    // For k-epsilon and k-omega_logk, appends the derivative along coords[i] of
                    // density times exp of the first name in the mode's dimension group 2.
                    if (applMode.getTurbulenceModel().equals("k-epsilon") || applMode.getTurbulenceModel().equals("k-omega_logk")) {
                        String expkT = applMode.getDimInfo().getDimNames(applMode, 2)[0];
                        matSecondOrder2D[j2D] = matSecondOrder2D[j2D] + "+2/3*" + coefficient + "*d(" + density + "*exp(" + expkT + "),"
                                + coords[i] + ")";
                    }
                }
            }
        }

        StringBuffer exprbud = new StringBuffer();
        exprbud.append(expr);
        if (appendsX) {
            exprbud.append(matFirstOrder2D);
        }

        if (includeTrailingTerms || prependsX) {
            // With createXBranch and trailing terms, the viscous part goes into
            // "if(gmg_level>XBaseIndex-2, A, B)". A is the ppr text when prependsX is set and
            // XBaseIndex > 1, otherwise 0; B is chosen below. With XBaseIndex 3 the text begins
            // "+if(gmg_level>1,", and the closing parenthesis follows B.
            if (createXBranch && includeTrailingTerms) {
                if (prependsX && XBaseIndex > 1) {
                    exprbud.append("+if(gmg_level>" + Integer.toString(XBaseIndex - 2) + "," + matSecondOrder2D[1] + ",");
                } else {
                    exprbud.append("+if(gmg_level>" + Integer.toString(XBaseIndex - 2) + ",0,");
                }
            }

            // The ppr text is used here only when prependsX is set and XBaseIndex is 1; every
            // other case appends the unprefixed pass-0 text.
            if (prependsX && XBaseIndex == 1) {
                exprbud.append("+" + matSecondOrder2D[1]);
            } else {
                exprbud.append("+" + matSecondOrder2D[0]);
            }

            if (createXBranch && includeTrailingTerms) {
                exprbud.append(")");
            }
        }

        String result = exprbud.toString();
        String[] bud = new String[]{
                result, form
        };
        return bud;
    }

    /**
     * Builds a scalar transport expression: time derivative, convection by sdimName, matLhs times
     * the summed d(sdimName[i], coords[i]), then rhs. With mdim 2, matLhs "c", sdimName {u,v},
     * coords {x,y} and rhs "R", the result is "ct+(+u*cx+v*cy)+c*(+d(u,x)+d(v,y))+R".
     */
    public static String getEquScalarExpr(ApplMode applMode, String[] sdimName, String matLhs, String[] coords, String rhs) {
        int mdim = applMode.getSDimMax();
        String expr = "" + matLhs + "t+(";

        int i;
        for (i = 0; i < mdim; ++i) {
            expr = expr + "+" + sdimName[i] + "*" + matLhs + coords[i];
        }

        expr = expr + ")+" + matLhs + "*(";

        for (i = 0; i < mdim; ++i) {
            expr = expr + "+d(" + sdimName[i] + "," + coords[i] + ")";
        }

        return expr + ")+" + rhs;
    }

    /**
     * Shortcut with diffusion included and no multigrid branch.
     */
    public static String getEquTstExprNS(Fem fem, NavierStokes stokes, int i, String[] velocity, String pressure, String[] coords, String viscosity, String radial, String density) {
        return getEquTstExprNS(fem, stokes, i, velocity, pressure, coords, viscosity, radial, density, true, false, 0);
    }

    /**
     * Builds the expression for component i: density-weighted convection, the pressure derivative
     * and, optionally, viscous terms, with coefficients wrapped in nojac. A null fem skips the
     * frame check, so the convecting velocity then stays unchanged.
     */
    public static String getEquTstExprNS(Fem fem, NavierStokes stokes, int i, String[] velocity, String pressure, String[] coords, String viscosity, String radial, String density, boolean includeDiffusion, boolean gmgBranch, int gmgLevels) {
        boolean movingFrame = false;
        if (fem != null) {
            // The frame counts as moving when the mode's "frame" property differs from fem's
            // reference tag. Each convecting velocity then becomes velocity[j] minus coords[j]
            // followed by "t".
            movingFrame = !stokes.getProp("frame").get().equals(fem.getReferenceTag());
        }

        String convection = "";
        int nsDims = stokes.getNSDims();
        convection = convection + "nojac(" + density + ")*(";

        String visc;
        for (int j = 0; j < nsDims; ++j) {
            visc = convection + "+nojac(" + velocity[j];
            if (movingFrame) {
                visc = visc + "-" + coords[j] + "t";
            }

            convection = visc + ")*" + velocity[i] + coords[j];
        }

        // Where the bracket closes depends on weakcompflow. With "Off" the text is
        // "nojac(rho)*(...)+px", so the pressure derivative sits outside the density factor; with
        // "On" the bracket closes after it, giving "nojac(rho)*(...+px)".
        if (stokes.getWeakCompFlow().equals("Off")) {
            convection = convection + ")";
        }

        // Components with i at or beyond nsDims, such as index 2 when nsDims is 2, get no pressure
        // derivative.
        if (i < nsDims) {
            convection = convection + "+" + pressure + coords[i];
        }

        if (stokes.getWeakCompFlow().equals("On")) {
            convection = convection + ")";
        }

        visc = "";
        if (includeDiffusion) {
            // Extra terms are added when component i is the radial one, plus a density-weighted
            // term on velocity[2] when swirl is on.
            if (radial.equals(coords[i])) {
                visc = visc + "+2*nojac(" + viscosity + ")*(" + velocity[i] + "/" + radial + "-" + velocity[i] + radial + ")/" + radial;
                if (stokes.getSwirl().equals("On")) {
                    visc = visc + "-nojac(" + density + "*" + velocity[2] + ")*" + velocity[2] + "/" + radial;
                }
            }

            if (stokes.getSwirl().equals("On") && i == 2) {
                visc = visc + "+nojac(" + density + "*" + velocity[0] + ")*" + velocity[2] + "/" + radial;
            }

            visc = visc + "-nojac(" + viscosity + ")*(";
            int k;
            // For component 2 under swirl, only second derivatives of velocity[2] along the first
            // two coordinates and a first-order radial part are used, instead of the sum over k.
            if (stokes.getSwirl().equals("On") && i == 2) {
                visc = visc + "+" + velocity[2] + coords[0] + coords[0] + "+" + velocity[2] + coords[1] + coords[1];
                visc = visc + "+(" + velocity[2] + coords[0] + "-" + velocity[2] + "/" + radial + ")/" + radial;
            } else {
                for (k = 0; k < nsDims; ++k) {
                    visc = visc + "+(" + velocity[i] + coords[k] + coords[k] + "+" + velocity[k] + coords[i] + coords[k] + ")";
                }

                if (radial.equals(coords[0]) && i == 1) {
                    visc = visc + "+(" + velocity[0] + coords[1] + "+" + velocity[1] + coords[0] + ")/" + radial;
                }
            }

            visc = visc + ")";
            // The weakly compressible term is skipped for the swirl component; its factor
            // subtracts the kappadv assignment only when the turbulence model is "None".
            if (stokes.getWeakCompFlow().equals("On") && (!stokes.getSwirl().equals("On") || i != 2)) {
                visc = visc + "+nojac(2*" + viscosity + "/3";
                if (stokes.getTurbulenceModel().equals("None")) {
                    visc = visc + "-" + stokes.getAssign("kappadv");
                }

                visc = visc + ")*(";

                for (k = 0; k < nsDims; ++k) {
                    visc = visc + "+" + velocity[k] + coords[k] + coords[i];
                }

                if (radial.equals(coords[i])) {
                    visc = visc + "+" + velocity[0] + coords[0] + "/" + coords[0] + "-" + velocity[0] + "/" + coords[0] + "^2";
                }

                if (stokes.getSDim().isAxisymmetric() && coords[i].equals(coords[1])) {
                    visc = visc + "+" + velocity[0] + coords[1] + "/" + radial;
                }

                visc = visc + ")";
            }
        }

        // With gmgBranch set, the viscous part becomes "+if(gmg_level>gmgLevels-2,0,+visc)", so it
        // is 0 on levels above that bound. With includeDiffusion false, only the convection and
        // pressure text is returned.
        StringBuffer buffer = new StringBuffer();
        buffer.append(convection);
        if (includeDiffusion) {
            if (gmgBranch) {
                buffer.append("+if(gmg_level>" + Integer.toString(gmgLevels - 2) + ",0,");
            }

            buffer.append("+" + visc);
            if (gmgBranch) {
                buffer.append(")");
            }
        }

        return buffer.toString();
    }

    /**
     * Builds a turbulence-variable expression: diffusion times second derivatives plus products of
     * first derivatives, a radial term, then density-weighted convection. With nsDims 1, variable
     * "k", coords {"x"}, diffusion "D", radial "r", density "rho" and velocity {"u"}, the result
     * is "-nojac(D)*(+kxx+nojac(kx)*kx)+nojac(rho)*(+nojac(u)*kx)".
     */
    public static String getEquTstTurbExpr(int nsDims, String variable, String[] velocity, String[] coords, String diffusion, String radial, String density) {
        StringBuffer buffer = new StringBuffer("-nojac(");
        buffer.append(diffusion).append(")*(");

        for (int j = 0; j < nsDims; ++j) {
            buffer.append("+").append(variable).append(coords[j]).append(coords[j]).append("+nojac(").append(variable).append(coords[j]).append(")*").append(variable).append(coords[j]);
        }

        // The radial term is added only when radial names the first coordinate, for example
        // "+kr/r" with variable "k".
        if (radial.equals(coords[0])) {
            buffer.append("+").append(variable).append(radial).append("/").append(radial);
        }

        buffer.append(")");
        buffer.append("+nojac(").append(density).append(")*(");

        for (int j = 0; j < nsDims; ++j) {
            buffer.append("+nojac(").append(velocity[j]).append(")*").append(variable).append(coords[j]);
        }

        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Shortcut without the multigrid branch and with anisotropic diffusion.
     */
    public static String getEquTstExprCD(ApplMode mode, String variable, String[] coords, String prefix, String suffix, String[] velocity, String term, boolean includeDiffusion, String coeff) {
        return getEquTstExprCD(mode, variable, coords, prefix, suffix, velocity, term, includeDiffusion, false, coeff, 0);
    }

    /**
     * Shortcut that keeps the anisotropic form.
     */
    public static String getEquTstExprCD(ApplMode mode, String variable, String[] coords, String prefix, String suffix, String[] velocity, String term, boolean includeDiffusion, boolean gmgBranch, String coeff, int gmgLevels) {
        return getEquTstExprCD(mode, variable, coords, prefix, suffix, velocity, term, includeDiffusion, gmgBranch, coeff, gmgLevels, true);
    }

    /**
     * Builds convection plus diffusion for variable. Diffusion coefficients come from
     * mode.getAssign: with anisotropic set, entry j,k reads prefix + coords[j] + coords[k] +
     * suffix, so prefix "c", suffix "_T" and coords {x,y} give "cxy_T". Otherwise only diagonal
     * entries are used, all read from prefix + suffix. A null coeff counts as "1", which drops the
     * nojac(coeff) factor from diffusion but is still written into each convection product.
     */
    public static String getEquTstExprCD(ApplMode mode, String variable, String[] coords, String prefix, String suffix, String[] velocity, String term, boolean includeDiffusion, boolean gmgBranch, String coeff, int gmgLevels, boolean anisotropic) {
        int nsDims = mode.getNSDims();
        if (coeff == null) {
            coeff = "1";
        }

        StringBuffer diffusion = new StringBuffer();

        int j;
        int k;
        for (j = 0; j < nsDims; ++j) {
            diffusion.append("-");
            if (!coeff.equals("1")) {
                diffusion.append("nojac(").append(coeff).append(")*");
            }

            diffusion.append("(");
            if (nsDims > 1) {
                for (k = 0; k < nsDims; ++k) {
                    // Off-diagonal entries write nothing when anisotropic is false, so each
                    // "+nojac(" opened here is closed by the matching ")*" below.
                    if (j == k || anisotropic) {
                        diffusion.append("+nojac(");
                        if (anisotropic) {
                            diffusion.append(mode.getAssign(prefix + coords[j] + coords[k] + suffix));
                        } else {
                            diffusion.append(mode.getAssign(prefix + suffix));
                        }
                    }

                    // The kT assignment is added only on the diagonal and only for k-epsilon or
                    // k-omega_logk; a missing turbmodel property counts as "None".
                    if (j == k) {
                        String turbModel = mode.getProp("turbmodel") != null ? mode.getProp("turbmodel").get() : "None";
                        if (turbModel.equals("k-epsilon") || turbModel.equals("k-omega_logk")) {
                            diffusion.append("+").append(mode.getAssign("kT"));
                        }
                    }

                    if (j == k || anisotropic) {
                        diffusion.append(")*").append(variable).append(coords[j]).append(coords[k]);
                    }
                }
            } else {
                // In one dimension the single prefix + suffix name is used whatever anisotropic
                // says, and no kT is added.
                diffusion.append("nojac(").append(mode.getAssign(prefix + suffix)).append(")*").append(variable).append(coords[0]).append(coords[0]);
            }

            diffusion.append(")");
        }

        StringBuffer convection = new StringBuffer();

        for (k = 0; k < nsDims; ++k) {
            convection.append("+nojac(").append(coeff).append("*").append(velocity[k]).append(")*").append(variable).append(coords[k]);
        }

        StringBuffer result = new StringBuffer();
        result.append(convection);
        // Same multigrid wrapping as in the momentum builder: the diffusion becomes
        // "+if(gmg_level>gmgLevels-2,0,+...)".
        if (includeDiffusion) {
            if (gmgBranch) {
                result.append("+if(gmg_level>" + Integer.toString(gmgLevels - 2) + ",0,");
            }

            result.append("+" + diffusion);
            if (gmgBranch) {
                result.append(")");
            }
        }

        return result.toString();
    }

    /**
     * Builds a nonlinear crosswind diffusion term for variable. A nojac coefficient multiplies
     * abs(factor) and the test gradients projected across the velocity. The coefficient is -0.5
     * times max(0, limit minus 2*diffusion*sqrt(metric) over the larger of residualScale*|u·grad|
     * and a diffusion floor), times a gradient-dependent factor. Needs at least one coordinate and
     * as many velocity entries; the metric function names come from fem for the mode's frame
     * property.
     */
    public static String getExprCrosswDiff(Fem fem, ApplMode mode, String variable, String[] coords, String diffusion, String[] velocity, String limit, String gradLimit, String residualScale, String factor, String lengthScale) {
        VariableExpression expression = new VariableExpression(mode);
        // The squared speed is floored at sqrt(eps) by max; for two coordinates it reads
        // "max(u^2+v^2,sqrt(eps))".
        String velocityNormSq = "max(";

        int j;
        for (j = 0; j < coords.length - 1; ++j) {
            velocityNormSq = velocityNormSq + velocity[j] + "^2+";
        }

        velocityNormSq = velocityNormSq + velocity[coords.length - 1] + "^2,sqrt(eps))";
        expression.append("-0.5*nojac(max(0," + limit + "-2*" + diffusion + "*sqrt(" + fem.getEmetricName(mode.getProp("frame").get()) + "(");

        int k;
        for (k = 0; k < coords.length - 1; ++k) {
            expression.append(variable + coords[k] + ",");
        }

        expression.append(variable + coords[coords.length - 1] + "))");
        expression.append("/max(" + residualScale + "*abs(");

        for (k = 0; k < coords.length - 1; ++k) {
            expression.append(velocity[k] + "*" + variable + coords[k] + "+");
        }

        expression.append(velocity[coords.length - 1] + "*" + variable + coords[coords.length - 1] + "),");
        expression.append(diffusion + "*" + fem.getEmetric2Name(mode.getProp("frame").get()) + "^0.25*(" + gradLimit + "/" + lengthScale + ")))*");
        // When the squared gradient is below (gradLimit/lengthScale)^2, the factor is the fixed
        // value 1/(gradLimit/lengthScale*metric2^0.25); otherwise it is metric(gradient)^(-0.5).
        expression.append("if(");

        for (k = 0; k < coords.length - 1; ++k) {
            expression.append(variable + coords[k] + "^2+");
        }

        expression.append(variable + coords[coords.length - 1] + "^2" + "<" + gradLimit + "^2/" + lengthScale + "^2,1/(" + gradLimit + "/" + lengthScale + "*" + fem.getEmetric2Name(mode.getProp("frame").get()) + "^0.25),");
        expression.append(fem.getEmetricName(mode.getProp("frame").get()) + "(");

        for (k = 0; k < coords.length - 1; ++k) {
            expression.append(variable + coords[k] + ",");
        }

        expression.append(variable + coords[coords.length - 1] + ")^(-0.5)))*abs(");
        expression.append(factor + ")*(");

        // Diagonal part: each test gradient component times nojac(1 - u_k^2/speed^2) times the
        // same gradient component, joined by "+" with no trailing one.
        for (k = 0; k < coords.length; ++k) {
            expression.append("test(" + variable + coords[k] + ")*nojac(1-" + velocity[k] + "^2/" + velocityNormSq + ")*" + variable + coords[k]);
            if (k < coords.length - 1) {
                expression.append("+");
            }
        }

        // Each pair k < m appears once and contributes both symmetric products, so two coordinates
        // give one pair and three coordinates give three.
        for (k = 0; k < coords.length; ++k) {
            for (int m = k + 1; m < coords.length; ++m) {
                expression.append("-nojac(" + velocity[k] + "*" + velocity[m] + "/" + velocityNormSq + ")*(test(" + variable + coords[k] + ")*" + variable + coords[m] + "+test(" + variable + coords[m] + ")*" + variable + coords[k] + ")");
            }
        }

        expression.append(")");
        return expression.toString();
    }
}
