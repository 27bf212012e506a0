/*
 * Builds symbolic expression strings for perfectly matched layer (PML) coordinates and registers
 * them, with their units, as variables of the application mode. definePmlVariables first walks
 * each entry of the equation data. For each entry it reads the PMLtype and coord coefficients to
 * choose how every spatial coordinate is stretched into a complex PML coordinate, and stores the
 * result in per-component, per-entry arrays. It then registers those arrays with Jacobian,
 * inverse, determinant, derivative and default-guess variables, using separate formulas for 1D, 2D
 * and 3D. When no entry has a PML type, most of the same names are registered with empty
 * expression lists; cyclicIndex supplies the wrapped indices for the 3D inverse.
 */
package com.mivalio.aco;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.sme.SmeUtil;
import com.mivalio.util.FlApiUtil;

/**
 * Contains variable definitions for application modes that use PML.
 */

public abstract class PmlVarData extends VarData {

    /**
     * Constructs a new <code>PmlVarData</code> from a given Fem, ApplMode and a
     * boolean flag.
     * @param inFem the Fem
     * @param inAppl the ApplMode
     * @param inPostprocFlag flag passed on to VarData
     */
    public PmlVarData(Fem inFem, ApplMode inAppl, boolean inPostprocFlag) {
        // Passes all three arguments straight to VarData; no PML variables exist until a subclass
        // calls definePmlVariables.
        super(inFem, inAppl, inPostprocFlag);
    }

    /**
     * Adds expression objects for the PML variables.
     * @param inDE the equation data
     * @param inAppl the appl mode
     */
    protected void definePmlVariables(Equ inDE, ApplMode inAppl) {
        // The maximum spatial dimension sizes every per-component array below and selects the 1D,
        // 2D or 3D registration branch.
        int dim = inAppl.getSDimMax();
        // The component names of the current spatial dimension
        String[] dl = inAppl.getSDim().sDimCompute();

        // component names of the default spatial dimension:
        String[] xyC = inAppl.getSDim().defaultSDim().sDimCompute();
        // The first dependent-variable name is used as the prefix in both the names and the
        // expressions of the PML derivative variables.
        String d = inAppl.getDim()[0];

        // Always three entries regardless of dim; only the first dim are filled, from the assigned
        // PML coordinate names.
        String[] PML = FlApiUtil.zeroStringArray(3);
        // typeC may be null, in which case every entry is treated as "(none)" in the loop; coordC
        // is read without such a check.
        Coeff typeC = inDE.get("PMLtype");
        Coeff coordC = inDE.get("coord");

        // Indexed [component][entry]; stretch is filled only for entries with a non-global
        // transform, while r0 is set for every component of every entry.
        String[][] stretch = new String[dim][inDE.length()];
        String[][] r0 = new String[dim][inDE.length()];
        // One radial expression per entry, set only for 2D cylindrical and for spherical entries;
        // other entries keep the initial value from FlApiUtil.zeroStringArray.
        String[] rexp = FlApiUtil.zeroStringArray(inDE.length());
        String[] axisST = new String[dim];
        String[] axisT = new String[dim];
        String[][] rvec = FlApiUtil.zeroStringArray(dim, inDE.length());
        // Not indexed by entry: each 3D cylindrical entry overwrites it, so the last such entry
        // supplies the single normr expression.
        String rnorm = "";
        String tDext;
        // Replaced for each entry by the matrix from SmeUtil.addTransfString; its columns feed
        // stretch and its transpose becomes J.
        String[][] tD = new String[dim][dim];
        String[] J = new String[dim * dim];
        String[] iJ = new String[dim * dim];

        // Check if there is a PML defined
        boolean hasPML = false;

        // In axisymmetric geometry the origin names are R0 and Z0, otherwise X0, Y0 and Z0; the
        // third slot of xyO is read only when dim is 3.
        boolean rotable = inAppl.getSDim().isAxisymmetric();
        String[] xyO = new String[] { rotable ? "R0" : "X0", rotable ? "Z0" : "Y0", "Z0" };
        String type;
        String transf;
        String rdiff;
        // One pass per entry of the equation data; hasPML becomes true as soon as any entry has a
        // type other than "(none)".
        for (int j = 0; j < inDE.length(); j++) {
            // Get the type of PML and the type of coordinate transformation
            type = (typeC == null ? "(none)" : typeC.get(j).get());
            transf = coordC.get(j).getPlain(0, 0);
            if (!type.equals("(none)")) {
                hasPML = true;
            }
            // The exponent used in the PML definitions:
            String n = inAppl.getAssign("n");
            // The ultra-weak formulation (of the acoustics modes) forces a linear stretch,
            // overriding the assigned exponent.
            if (inAppl instanceof AcoApplMode && ((AcoApplMode) inAppl).isUW())
                n = "1";
            // The radial distance: r for planar 2D, otherwise the cylindrical
            // distance expression.
            rdiff = ((dim == 2 && !rotable) ? inAppl.getAssign("r") : DistanceExpressions
                    .distanceExpression(inAppl, j, "(CYL)"));
            // Cylindrical entries: in 3D the axis, offset, r vector and its norm are prepared
            // here; in 2D only the radial stretch rexp is built.
            if (type.equals("(cyl)")) {
                // Cylindrical PML
                if (dim == 3) {
                    // Source axis and offset from the PML origin
                    for (int i = 0; i < dim; i++) {
                        // The source axis
                        axisST[i] = inAppl.getAssign("srcaxis" + dl[i]);
                        // Offset of the coordinate from the assigned origin, e.g. "(x-A)" where A
                        // is the assigned name for the default component name followed by 0.
                        axisT[i] = "(" + dl[i] + "-"
                                + inAppl.getAssign(xyC[i] + "0") + ")";
                    }
                    // Builds "sqrt(" followed by one "+<r_i>^2" term per component and ")"; with
                    // components x, y, z this gives sqrt(+rx^2+ry^2+rz^2) using the assigned names
                    // of rx, ry and rz.
                    String s = "sqrt(";
                    for (int i = 0; i < dim; i++) {
                        // Component i of the nested FlApiUtil.cross product of the source axis
                        // with the offset, stored for entry j; the product is recomputed for each
                        // component.
                        rvec[i][j] = FlApiUtil.cross(FlApiUtil.cross(axisST, axisT),
                                axisST)[i];
                        // The scalar product of r with r, used for calculating the
                        // norm of r.
                        s = s + "+" + inAppl.getAssign("r" + dl[i]) + "^2";
                    }
                    // The norm of the r vector
                    rnorm = s + ")";
                } else {
                    // Radial stretch for 2D cylindrical entries. With n = 1 the string reads
                    // R0+(rdiff-R0)^1*Lr/dr^1*(1-i), using the assigned names. At rdiff = R0 the
                    // added term vanishes, so the value equals R0 there.
                    rexp[j] = inAppl.getAssign("R0") + "+(" + rdiff + "-"
                            + inAppl.getAssign("R0") + ")^" + n + "*"
                            + inAppl.getAssign("Lr") + "/" + inAppl.getAssign("dr")
                            + "^" + n + "*(1-i)";
                }
            }
            // Spherical entries use the same form with the spherical distance; in axisymmetric
            // geometry the L and d names come from the first default component instead of r.
            if (type.equals("(sph)")) {
                rexp[j] = inAppl.getAssign("R0")
                        + "+("
                        + DistanceExpressions.distanceExpression(inAppl, j, "(SPH)")
                        + "-" + inAppl.getAssign("R0") + ")^" + n + "*"
                        + inAppl.getAssign("L" + (rotable ? xyC[0] : "r")) + "/"
                        + inAppl.getAssign("d" + (rotable ? xyC[0] : "r")) + "^" + n
                        + "*(1-i)";
            }
            // The framework gives the identity for "global", so J and iJ below are always defined.
            tD = SmeUtil.addTransfString(inAppl.getSDim(), transf, inAppl);
            // For a non-global transform, component p gets a sum over q of column p of tD times a
            // signed power of the offset from xyO[q]. For dim 2 and p = 0 this gives
            // "(+tD00*sign(x-X0)*abs(x-X0)^n+tD10*sign(y-Y0)*abs(y-Y0)^n)" before the closing
            // part.
            if (!transf.equals("global")) {
                for (int p = 0; p < dim; p++) {
                    stretch[p][j] = "(";
                    for (int q = 0; q < dim; q++) {
                        stretch[p][j] += "+" + tD[q][p] + "*sign(" + dl[q] + "-"
                                + inAppl.getAssign(xyO[q]) + ")*abs(" + dl[q] + "-"
                                + inAppl.getAssign(xyO[q]) + ")^" + n;
                    }
                    // The factor L/d^n*(1-i) is appended only when this component's coordOn flag
                    // equals 1; otherwise the sum is closed unscaled.
                    if (inDE.get("coordOn" + xyC[p]).get(j).getInt() == 1) {
                        stretch[p][j] += ")*" + inAppl.getAssign("L" + xyC[p]) + "/"
                                + inAppl.getAssign("d" + xyC[p]) + "^" + n + "*(1-i)";
                    } else {
                        stretch[p][j] += ")";
                    }
                }

            }
            // Calculate the inverse of tD for coordinate transformations
            for (int p = 0; p < dim; p++) {
                for (int q = 0; q < dim; q++) {
                    J[dim * p + q] = tD[q][p];
                }
            }
            iJ = FlApiUtil.inverse(J);
            for (int p = 0; p < dim; p++) {
                // Defaults to the untransformed coordinate name, which is kept for "(none)"
                // entries and for any branch below that sets nothing.
                r0[p][j] = dl[p];
                if (type.equals("(coord)")) {
                    if (!transf.equals("global")) {
                        // With a rotated frame, PML coordinate p is row p of iJ applied to the
                        // stretched components, mapping the stretch back to the global axes.
                        r0[p][j] = "";
                        for (int q = 0; q < dim; q++) {
                            r0[p][j] += "+" + iJ[p * dim + q] + "*" + stretch[q][j];
                        }
                    } else if (inDE.get("coordOn" + xyC[p]).get(j).getInt() == 1
                            || dim == 1) {
                        // In the global frame a component is stretched when its coordOn flag is 1,
                        // and always in 1D. Adding eps inside sign and abs keeps the sign argument
                        // nonzero exactly at the origin coordinate.
                        r0[p][j] = "sign( " + dl[p] + "-" + inAppl.getAssign(xyO[p])
                                + "+eps)*abs(" + dl[p] + "-" + inAppl.getAssign(xyO[p])
                                + "+eps)^" + n + "*" + inAppl.getAssign("L" + xyC[p])
                                + "/" + inAppl.getAssign("d" + xyC[p]) + "^" + n
                                + "*(1-i)";
                    }
                } else if (type.equals("(userdef)")) {
                    // A user-defined PML takes component p of the userPML coefficient for entry j
                    // verbatim.
                    r0[p][j] = inDE.get("userPML").get(j).get(p);
                } else if (type.equals("(cyl)")) {
                    if (dim == 3) {
                        // A 3D cylindrical coordinate starts as the plain coordinate; the radial
                        // and axial corrections below are appended only when their flags are 1.
                        r0[p][j] = dl[p];
                        // Scale the geometry:
                        if (inDE.get("rOn").get(j).getInt() == 1) {
                            // Adds (f/normr - 1) times the assigned r component, where f is the
                            // stretched radius R0+(normr-R0)^n*Lr/dr^n*(1-i). At normr = R0, f
                            // equals R0, the factor is 0 and the coordinate is unchanged.
                            r0[p][j] += "+((" + inAppl.getAssign("R0") + "+("
                                    + inAppl.getAssign("normr") + "-"
                                    + inAppl.getAssign("R0") + ")^" + n + "*"
                                    + inAppl.getAssign("Lr") + "/"
                                    + inAppl.getAssign("dr") + "^" + n + "*(1-i))/"
                                    + inAppl.getAssign("normr") + "-1)*"
                                    + inAppl.getAssign("r" + dl[p]);
                        }
                        if (inDE.get("coordOn" + xyC[2]).get(j).getInt() == 1) {
                            // xnorm is the length of the source-axis vector,
                            // sqrt(+a_x^2+a_y^2+a_z^2) over the assigned srcaxis names.
                            tDext = "sqrt(";
                            for (int k = 0; k < dim; k++) {
                                tDext += "+" + inAppl.getAssign("srcaxis" + dl[k])
                                        + "^2";
                            }
                            tDext += ")";
                            String xnorm = tDext;
                            // tDext becomes the dot product of the source axis with the offset
                            // from the assigned origin, divided by xnorm, i.e. the signed position
                            // along the axis.
                            tDext = "(";
                            for (int k = 0; k < dim; k++) {
                                tDext += "+" + inAppl.getAssign("srcaxis" + dl[k])
                                        + "*(" + dl[k] + "-"
                                        + inAppl.getAssign(xyC[k] + "0") + ")";
                            }
                            tDext += ")/" + xnorm;

                            // Adds (stretched - t) times srcaxis_p/xnorm, where t is tDext and
                            // stretched is (t-O)^n*L/d^n*(1-i) with O the third name in xyO. The
                            // axial position along the unit axis is thereby replaced by its
                            // stretched value.
                            r0[p][j] += "+(("
                                    + tDext
                                    + "-"
                                    + inAppl.getAssign(xyO[2])
                                    + ")^"
                                    + n
                                    + "*"
                                    + inAppl.getAssign("L" + xyC[2])
                                    + "/"
                                    + inAppl.getAssign("d" + xyC[2])
                                    + "^"
                                    + n
                                    + "*(1-i)-"
                                    + tDext
                                    + ")*"
                                    + inAppl.getAssign("srcaxis" + dl[p]) + "/"
                                    + xnorm;
                        }
                    } else {
                        // In axisymmetric 2D, the first component takes the scaled radius R when
                        // its coordOn flag is 1. The second component gets the signed power
                        // stretch about Z0; a component whose flag is not 1 keeps its plain
                        // coordinate.
                        if (rotable) {
                            if (inDE.get("coordOn" + xyC[p]).get(j).getInt() == 1
                                    && p < 1) {
                                r0[p][j] = inAppl.getAssign("R");
                            } else if (rotable && p == 1
                                    && inDE.get("coordOn" + xyC[p]).get(j).getInt() == 1) {
                                r0[p][j] = "sign(" + dl[p] + "-"
                                        + inAppl.getAssign("Z0") + ")" + "*abs("
                                        + dl[p] + "-" + inAppl.getAssign("Z0") + ")^"
                                        + n + "*" + inAppl.getAssign("L" + xyC[p])
                                        + "/" + inAppl.getAssign("d" + xyC[p]) + "^"
                                        + n + "*(1-i)";
                            }
                        } else {
                            // Planar 2D cylindrical scales the offset by R/r so the point moves
                            // radially: component x becomes R*(x-X0)/r with the assigned names,
                            // and no coordOn flag is checked.
                            r0[p][j] = inAppl.getAssign("R") + "*(" + dl[p] + "-"
                                    + inAppl.getAssign(xyC[p] + "0") + ")/"
                                    + inAppl.getAssign("r");
                        }
                    }
                } else if (type.equals("(sph)")) {
                    // The spherical mapping R*(offset)/distance applies when rOn or the first
                    // coordOn flag is 1.
                    if (inDE.get("rOn").get(j).getInt() == 1
                            || inDE.get("coordOn" + xyC[0]).get(j).getInt() == 1) {
                        r0[p][j] = inAppl.getAssign("R") + "*(" + dl[p];
                        // In 3D every component subtracts its origin. In 2D the first component is
                        // left unshifted, giving R*(<first coordinate>)/<distance> for p = 0.
                        if (dim > 2) {
                            r0[p][j] += "-" + inAppl.getAssign(xyC[p] + "0");
                        } else if (p > 0) {
                            r0[p][j] += "-" + inAppl.getAssign(xyC[p] + "0");
                        }
                        r0[p][j] += ")/"
                                + DistanceExpressions.distanceExpression(inAppl, j,
                                        "(SPH)");
                    }
                }
            }
        }
        // The source-axis vector is registered only in 3D, matching where srcaxis is read.
        if (dim == 3) {
            this.addVector("srcaxis", dim, inAppl.getCoeffDescr(dim, "srcaxis"));
        }
        this.addVector("userPML", dim, inAppl.getCoeffDescr(dim, "userPML"));
        // Registration repeats for each entry of the PMLtype coefficient, with the same names and
        // the per-entry arrays built above.
        int nExtr = typeC.length();
        for (int j = 0; j < nExtr; j++) {
            // With any PML entry, full expressions are registered; otherwise the else branch
            // registers the same names with empty expression lists so that they are still defined.
            if (hasPML) {
                // R takes one expression per entry from rexp.
                this.addVar("R", dim, "Scaled_radial_coordinate", rexp);
                this.setDimension("R", dim, "length");
                if (!rotable) {
                    // dr_guess exists only outside axisymmetric geometry; every default guess is
                    // the constant "0" with unit length.
                    this.addVar("dr_guess", dim, "PML_width_in_direction_default_guess#r",
                            new String[] { "0" });
                    this.setDimension("dr_guess", dim, "length");
                }
                this.addVar("R0_guess", dim, "R0_default_guess", new String[] { "0" });
                this.setDimension("R0_guess", dim, "length");

                // One origin guess and one width guess per component, named from xyO and from the
                // default component names.
                for (int i = 0; i < dim; i++) {
                    this.addVar(xyO[i] + "_guess", dim,
                            "Coordinate_of_inner_PML_boundary_default_guess#" + dl[i],
                            new String[] { "0" });
                    this.setDimension(xyO[i] + "_guess", dim, "length");
                    this.addVar("d" + xyC[i] + "_guess", dim,
                            "PML_width_in_direction_default_guess#" + dl[i],
                            new String[] { "0" });
                    this.setDimension("d" + xyC[i] + "_guess", dim, "length");
                }
                for (int i = 0; i < dim; i++) {
                    // Keeps the assigned PML coordinate name, which the 1D and 3D branches
                    // differentiate with d(...,...).
                    PML[i] = inAppl.getAssign("PML" + dl[i]);
                    this.addVar("PML" + dl[i], dim, "PML_coordinate", r0[i]);
                    this.setDimension("PML" + dl[i], dim, "length");
                    // In 3D the cylinder vector r and its norm are also registered; normr is
                    // registered on each component pass with the single expression rnorm.
                    if (dim > 2) {
                        this.addVar("r" + dl[i], dim, "r_vector_in_PML_cylinder",
                                rvec[i]);
                        this.setDimension("r" + dl[i], dim, "length");
                        this.addVar("normr", dim, "r_vector_in_PML_cylinder",
                                new String[] { rnorm });
                    }
                }
                // A boundary-level variable, one dimension lower, whose expression is the
                // radial-axis string of the space dimension.
                this.addVar("detJbnd", dim - 1, "PML_transformation_matrix_determinant",
                        new String[] { inAppl.getSDim().getRadialAxis() });
                if (dim == 1) {
                    // In 1D the derivative along the PML is d<x>/d(PMLx,x), and detJ is d(PMLx,x),
                    // the single Jacobian entry.
                    this.addVar(d + "PML" + dl[0], dim,
                            "Pressure_derivative_in_PML_direction#" + dl[0],
                            new String[] { d + dl[0] + "/d(" + PML[0] + "," + dl[0]
                                    + ")" });
                    this.addVar("detJ", dim, "PML_transformation_matrix_determinant",
                            new String[] { "d(" + PML[0] + "," + dl[0] + ")" });
                } else if (dim == 2) {
                    // Radial distance from the PML origin
                    if (!rotable) {
                        // Planar distance from the origin, e.g. sqrt((x-X0)^2+(y-Y0)^2) with the
                        // assigned names.
                        this.addVar(
                                "r",
                                dim,
                                "r_vector_in_PML_cylinder",
                                new String[] { "sqrt((" + dl[0] + "-"
                                        + inAppl.getAssign(xyC[0] + "0") + ")^2+("
                                        + dl[1] + "-" + inAppl.getAssign(xyC[1] + "0")
                                        + ")^2)" });
                    }
                    // The 2D Jacobian entry J_ik is the derivative of PML coordinate i with
                    // respect to coordinate k, via FlApiUtil.diffOrZero.
                    for (int i = 0; i < dim; i++) {
                        for (int k = 0; k < dim; k++) {
                            this.addVar(
                                    "J" + dl[i] + dl[k],
                                    dim,
                                    "PML_transformation_matrix#" + dl[i] + dl[k],
                                    new String[] { FlApiUtil.diffOrZero(
                                            inAppl.getAssign("PML" + dl[i]), dl[k]) });
                            if (i == k) {
                                // The diagonal of the 2x2 inverse swaps the diagonal entries:
                                // invJxx = d(PMLy)/dy/detJ = Jyy/detJ, and invJyy = Jxx/detJ.
                                this.addVar(
                                        "invJ" + dl[i] + dl[k],
                                        dim,
                                        "PML_inverse_transformation_matrix#" + dl[i]
                                                + dl[k],
                                        new String[] { FlApiUtil.diffOrZero(
                                                inAppl.getAssign("PML"
                                                        + dl[dim - i - 1]),
                                                dl[dim - i - 1])
                                                + "/" + inAppl.getAssign("detJ") });

                            } else {
                                // Off-diagonal entries keep their indices and are negated, invJxy
                                // = -Jxy/detJ, as in the closed form of a 2x2 inverse.
                                this.addVar(
                                        "invJ" + dl[i] + dl[k],
                                        dim,
                                        "PML_inverse_transformation_matrix#" + dl[i]
                                                + dl[k],
                                        new String[] { "-"
                                                + inAppl.getAssign("J" + dl[i] + dl[k])
                                                + "/" + inAppl.getAssign("detJ") });
                            }
                        }
                    }
                    for (int i = 0; i < dim; i++) {
                        // Chain rule with column i of invJ: for i = 0 it gives dx*invJxx +
                        // dy*invJyx, where d is the dependent-variable prefix.
                        this.addVar(d + "PML" + dl[i], dim,
                                "Pressure_derivative_in_PML_direction#" + dl[i],
                                new String[] { d + dl[i] + "*"
                                        + inAppl.getAssign("invJ" + dl[i] + dl[i])
                                        + "+" + d + dl[1 - i] + "*"
                                        + inAppl.getAssign("invJ" + dl[1 - i] + dl[i]) });
                    }
                    // The 2x2 determinant Jxx*Jyy - Jxy*Jyx, under the assigned names.
                    this.addVar(
                            "detJ",
                            dim,
                            "PML_transformation_matrix_determinant",
                            new String[] { inAppl.getAssign("J" + dl[0] + dl[0]) + "*"
                                    + inAppl.getAssign("J" + dl[1] + dl[1]) + "-"
                                    + inAppl.getAssign("J" + dl[0] + dl[1]) + "*"
                                    + inAppl.getAssign("J" + dl[1] + dl[0]) });
                } else if (dim == 3) {
                    // jac3 holds the d(PML_i, x_p) strings and is read only by
                    // FlApiUtil.determinant3D, for detJ.
                    String[][] jac3 = new String[dim][dim];
                    for (int i = 0; i < dim; i++) {

                        for (int p = 0; p < dim; p++) {
                            jac3[i][p] = "d(" + PML[i] + "," + dl[p] + ")";
                        }
                    }
                    for (int i = 0; i < dim; i++) {
                        // The same chain rule as in 2D: sums invJ_ki times d_k over the three
                        // components k.
                        this.addVar(d + "PML" + dl[i], dim,
                                "Pressure_derivative_in_PML_direction#" + dl[i],
                                new String[] {
                                        inAppl.getAssign("invJ" + dl[0] + dl[i]) + "*"
                                                + d + dl[0] + "+"
                                                + inAppl.getAssign("invJ" + dl[1] + dl[i])
                                                + "*" + d + dl[1] + "+"
                                                + inAppl.getAssign("invJ" + dl[2] + dl[i])
                                                + "*" + d + dl[2] });

                    }
                    for (int i = 0; i < dim; i++) {
                        for (int k = 0; k < dim; k++) {
                            this.addVar(
                                    "J" + dl[i] + dl[k],
                                    dim,
                                    "PML_transformation_matrix#" + dl[i] + dl[k],
                                    new String[] { FlApiUtil.diffOrZero(
                                            inAppl.getAssign("PML" + dl[i]), dl[k]) });
                            // Each entry is the 2x2 minor of J taken from the two rows after k and
                            // the two columns after i in cyclic order, divided by detJ. The cyclic
                            // order supplies the cofactor sign without a separate (-1)^(i+k)
                            // factor. For example, i = k = 0 gives (Jyy*Jzz - Jyz*Jzy)/detJ.
                            this.addVar(
                                    "invJ" + dl[i] + dl[k],
                                    dim,
                                    "PML_inverse_transformation_matrix#" + dl[i]
                                            + dl[k],
                                    new String[] {
                                            "("
                                                    + inAppl.getAssign("J"
                                                            + dl[cyclicIndex(k + 1)]
                                                            + dl[cyclicIndex(i + 1)])
                                                    + "*"
                                                    + inAppl.getAssign("J"
                                                            + dl[cyclicIndex(k + 2)]
                                                            + dl[cyclicIndex(i + 2)])
                                                    + "-"
                                                    + inAppl.getAssign("J"
                                                            + dl[cyclicIndex(k + 1)]
                                                            + dl[cyclicIndex(i + 2)])
                                                    + "*"
                                                    + inAppl.getAssign("J"
                                                            + dl[cyclicIndex(k + 2)]
                                                            + dl[cyclicIndex(i + 1)])
                                                    + ")/" + inAppl.getAssign("detJ") }

                            );

                        }

                    }
                    this.addVar("detJ", dim, "PML_transformation_matrix_determinant",
                            new String[] { FlApiUtil.determinant3D(jac3) });
                }
                if (dim > 1) {
                    // Tangential projection for boundaries, registered one dimension lower: JT_ik
                    // = J_ik minus n_i times the sum over p of n_p*J_kp. For dim 2 and i = k = x
                    // this gives Jxx-nx*nx*Jxx-nx*ny*Jxy.
                    String[][] JnD = new String[dim][dim];
                    for (int i = 0; i < dim; i++) {
                        for (int k = 0; k < dim; k++) {
                            JnD[i][k] = inAppl.getAssign("J" + dl[i] + dl[k]);
                            for (int p = 0; p < dim; p++) {
                                JnD[i][k] += "-n" + dl[i] + "*n" + dl[p] + "*"
                                        + inAppl.getAssign("J" + dl[k] + dl[p]);
                            }
                            this.addVar("JT" + dl[i] + dl[k], dim - 1,
                                    "Tangential_projection_of_PML_transformation_matrix",
                                    new String[] { JnD[i][k] });
                        }
                    }
                }
            } else {
                // In this placeholder branch, J is registered as one name rather than per
                // component, and no inverse, determinant or projection variables are added.
                this.addVar("R", dim, "Scaled_radial_coordinate", new String[] {});
                for (int i = 0; i < dim; i++) {
                    this.addVar("PML" + dl[i], dim, "PML_coordinate",
                            new String[] {});
                    if (dim > 2) {
                        this.addVar("r" + dl[i], dim, "r_vector_in_PML_cylinder",
                                new String[] {});
                    }
                    this.addVar(d + "PML" + dl[i], dim,
                            "Pressure_derivative_in_PML_direction#" + dl[i],
                            new String[] {});
                }
                this.addVar("J", dim, "PML_transformation_matrix", new String[] {});
                if (!rotable) {
                    this.addVar("dr_guess", dim, "PML_width_in_direction_default_guess",
                            new String[] {});
                    this.setDimension("dr_guess", dim, "length");
                }
                this.addVar("R0_guess", dim, "R0_default_guess", new String[] {});
                this.setDimension("R0_guess", dim, "length");

                for (int i = 0; i < dim; i++) {
                    this.addVar(xyO[i] + "_guess", dim,
                            "Coordinate_of_inner_PML_boundary_default_guess#" + dl[i],
                            new String[] {});
                    this.setDimension(xyO[i] + "_guess", dim, "length");
                    this.addVar("d" + xyC[i] + "_guess", dim,
                            "PML_width_in_direction_default_guess#" + dl[i],
                            new String[] {});
                    this.setDimension("d" + xyC[i] + "_guess", dim, "length");
                }
            }
        }
    }

    /**
     * Wraps an index into 0..2 for the 3D cofactor formula: 3 becomes 0, 4 becomes 1, and smaller
     * values pass unchanged. Callers pass k+1 or k+2 with k in 0..2, so inputs stay within 1..4.
     */
    private int cyclicIndex(int i) {
        if (i > 2) {
            i = i - 2 - 1;
        }
        return i;
    }
}
