/*
 * Builds the symbolic expression strings for the variables of an electromagnetic wave application
 * mode. These cover frequency-domain quantities, wave number, phase velocity, wave impedance, skin
 * depth, and the coordinate stretching, Jacobians and determinants of perfectly matched layers
 * (PMLs). The constructor reads the mode's geometry and equations. When the space dimension equals
 * the maximum dimension it calls computePmlCoeffs and keeps the per-domain-group PML flags in
 * curlFlags. The derivative, curl and projection helpers read those flags later to decide whether
 * an expression passes through the inverse Jacobian, or through the transposed Jacobian and the
 * determinant. Names inside generated expressions are resolved through app.getAssign, and
 * exprOrAssign folds a registered expression that simplifies to 0 or 1 into that literal.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;
import com.mivalio.view.GeomAdj;

/**
 * Abstract base whose subclasses share the PML set-up, the derived-quantity variables, and the
 * helpers for Lagrange multipliers, far-field name checks and boundary errors.
 */
public abstract class EmWaveMode extends VarData {
    protected Fem fem;
    protected RfApplMode rfMode;
    protected SDim sDim;
    /**
     * sDimMax is the highest dimension the mode defines equations on; nSDims is the number of
     * space coordinates.
     */
    protected int sDimMax, nSDims;
    protected String dimVars[], volumeScale, radialScale, sCoords[]; // Symbolic coordinates
                                                                     // for PMLs.
    protected ApplEqu equation, boundaryEquation;
    /**
     * One flag per domain group (equation row), true where a PML is active; all false unless
     * computePmlCoeffs ran in the constructor.
     */
    protected boolean curlFlags[];
    protected String dims[];
    protected boolean harmonic, timeDependent;
    protected int sizeN = 3, sizeO = 3;
    /**
     * Port and periodic-boundary information come from the mode's setters during construction.
     */
    protected FloatingPotential portInfo;
    protected FloatingPotential lPortInfo;
    protected PeriodicBoundary periodicInfo;
    protected Variables vars;
    /** The mode the variables of the whole model register with (not those of an identity pair). */
    protected RfApplMode varDataRegistry;

    /**
     * Registers the scalar and per-group variables in a fixed order, because several expressions
     * read the assigned names of variables added before them (k0 before lambda0, omega before
     * jomega, c0 before c).
     */
    public EmWaveMode(Fem fem, ApplMode app, boolean wholeModel) {
        super(fem, app, wholeModel);

        this.fem = fem;
        this.rfMode = (RfApplMode) app;
        varDataRegistry = rfMode;
        sDim = app.getSDim();
        sDimMax = app.getSDimMax();
        nSDims = sDim.getNSDims();
        // Domain-level equations sit at sDimMax, and boundary equations one dimension lower.
        equation = getEqu(sDimMax);
        boundaryEquation = getEqu(sDimMax - 1);
        dimVars = equation.dimCompute();
        dims = app.getDim();
        harmonic = rfMode.isHarmonic();
        timeDependent = rfMode.isTime();
        String sDimNames[] = sDim.sDimCompute();
        int nEqs = equation.length();
        // Defaults to all false, so curl and derivative helpers apply no Jacobian when no PML is
        // computed.
        curlFlags = new boolean[nEqs];
        portInfo = rfMode.setPortInfo(fem);
        lPortInfo = rfMode.setLPortInfo(fem);
        periodicInfo = rfMode.setPeriodicInfo(fem);
        vars = new Variables();

        // Set PML info.
        volumeScale = sDim.getRadialAxis();
        radialScale = sDim.getRadialAxis();
        sCoords = new String[nSDims];
        // PML coordinate variables are only built when the coordinates span the full dimension;
        // otherwise each coordinate keeps its own name as its PML coordinate.
        if (nSDims == sDimMax) {
            curlFlags = computePmlCoeffs(fem, app); // Needed if PMLs are used
            for (int i = 0; i < nSDims; i++)
                sCoords[i] = "S" + sDimNames[i];
            // For example, in axisymmetry this yields the assigned names of the radial PML
            // coordinate and detJ joined by "*", so volume integrals carry both the radial factor
            // and the PML determinant; otherwise it is detJ alone.
            volumeScale = (sDim.isAxisymmetric() ? app.getAssign(sCoords[0]) + "*"
                                                : "") + app.getAssign("detJ");
            radialScale = sDim.isAxisymmetric() ? app.getAssign(sCoords[0]) : "1";
        } else {
            for (int i = 0; i < nSDims; i++) {
                // Makes each coordinate name assign to itself, so later getAssign lookups of these
                // names resolve.
                app.setAssign(sDimNames[i], sDimNames[i]);
                sCoords[i] = sDimNames[i];
            }
        }

        // Frequency domain scalar variables.
        if (!timeDependent) {
            // k0 = omega*sqrt(epsilon0*mu0), the free-space wave number.
            addVar("k0", "Free_space_wave_number", app.getAssign("omega") + "*sqrt("
                    + app.getAssign("epsilon0") + "*" + app.getAssign("mu0") + ")");
            // Damping is the negated real part of jomega, so a decaying eigenmode with jomega =
            // -1+100j gives damp = 1.
            addVar("damp", "Damping_in_eigenfrequency_analysis", "real(-"
                    + app.getAssign("jomega") + ")");

            // Specific variables for driven case. Differs from eigenfrequency case.
            if (harmonic) {
                // With frequency as input, wavelength is derived from k0; otherwise the free-space
                // wavelength is the input and frequency is derived as nu =
                // 1/(lambda0*sqrt(epsilon0*mu0)), i.e. c0/lambda0.
                if (rfMode.isNuInput()) {
                    addVar("lambda0", "Free_space_wavelength", "2*pi/"
                            + app.getAssign("k0"));
                } else {
                    addVar("nu", "Frequency", "1/(" + app.getAssign("lambda0")
                            + "*sqrt(" + app.getAssign("epsilon0") + "*"
                            + app.getAssign("mu0") + "))");
                }
                // In the driven case omega and jomega follow from nu, so jomega is purely
                // imaginary there.
                addVar("omega", "Angular_frequency", "2*pi*" + app.getAssign("nu"));
                addVar("jomega", "Eigenvalue_in_eigenfrequency_analysis", "j*"
                        + app.getAssign("omega"));
            } else {
                // Eigenfrequency case: the solver eigenvalue lambda gives jomega = -lambda. For
                // example, lambda = 1-100j gives jomega = -1+100j, omega = 100, damp = 1, and
                // Qfact = 100/(2*1) = 50.
                addVar("jomega", "Eigenvalue_in_eigenfrequency_analysis", "-lambda");
                addVar("omega", "Angular_frequency", "imag(" + app.getAssign("jomega")
                        + ")");
                addVar("lambda0", "Free_space_wavelength", "2*pi/"
                        + app.getAssign("k0"));
                addVar("nu", "Frequency", app.getAssign("omega") + "/(2*pi)");
                addVar("nuinv", "Eigenvalue", "-j*2*pi*" + app.getAssign("nu"));
                addVar("Qfact", "Q-factor_for_eigenfrequency_analysis", app.getAssign("omega")
                        + "/(2*abs(" + app.getAssign("damp") + "))");
            }

            setDimension("omega", -1, "rad/s");
            setDimension("jomega", -1, "frequency");
            setDimension("lambda0", -1, "length");
        }

        // Wave number vector is order sDimMax.
        if (!timeDependent) {
            // Builds k = k0*sqrt(mur*(epsilonr+sigma/(jomega*epsilon0))), with conductivity folded
            // into a complex relative permittivity.
            String kStart = app.getAssign("k0") + "*sqrt(" + app.getAssign("mur")
                    + "*(" + app.getAssign("epsilonr") + "+";
            String kEnd = "/(" + app.getAssign("jomega") + "*"
                    + app.getAssign("epsilon0") + ")))";
            // Holds at least one entry, so addVar still gets an expression when the equation has
            // no rows.
            String assK[] = new String[nEqs > 0 ? nEqs : 1];
            if (nEqs > 0) {
                for (int i = 0; i < nEqs; i++)
                    assK[i] = kStart + simplifiedExpr("sigma", i, false) + kEnd;
            } else
                assK[0] = kStart + app.getAssign("sigma") + kEnd;

            addVar("k", sDimMax, "Wave_number", assK);
            setDimension("k", sDimMax, "1/length");
            // Lossless wavelength in the material, 2*pi/(k0*sqrt(mur*epsilonr)); the PML
            // stretching below scales by it.
            addVar("lambdaS", "Wavelength",
                    "2*pi/("
                            + app.getAssign("k0")
                            + "*sqrt("
                            + app.getAssign("mur")
                            + "*"
                            + app.getAssign("epsilonr") + "))");
            setDimension("lambdaS", -1, "length");
        }

        // Speed of light is added in every analysis type, including time-dependent, since it needs
        // no frequency.
        addVar("c0", "Speed_of_light", "1/sqrt("
                + app.getAssign("epsilon0") + "*" + app.getAssign("mu0") + ")");
        addVar("dVol", sDimMax, "Volume_integration_contribution",
                new String[] { volumeScale });

        // The phase velocity does not use the angular frequency.
        addVar("c", sDimMax, "Phase_velocity", new String[] { app.getAssign("c0")
                + "/sqrt(" + app.getAssign("epsilonr") + "*"
                + app.getAssign("mur") + ")" });
        // Z_wave = c*mu0*mur, which equals sqrt(mu/epsilon) for the phase velocity c above.
        addVar("Z_wave", sDimMax, "Wave_impedance", new String[] { app.getAssign("c")
                + "*" + app.getAssign("mu0") + "*" + app.getAssign("mur") });

        if (!timeDependent) {
            String muAss = app.getAssign("mu0") + "*" + app.getAssign("mur");
            String epsAss = app.getAssign("epsilon0") + "*"
                    + app.getAssign("epsilonr");
            // Skin depth is the reciprocal of the real part of the propagation constant
            // sqrt(j*omega*mu*(sigma+j*omega*epsilon)).
            addVar("delta", sDimMax, "Skin_depth", new String[] { "1/real("
                    + "sqrt(j*" + app.getAssign("omega") + "*" + muAss + "*("
                    + app.getAssign("sigma") + "+j*" + app.getAssign("omega") + "*"
                    + epsAss + ")))" });
            setDimension("delta", sDimMax, "length");
        }
    }

    // Compute the coefficients related to PMLs: coordinate transformations,
    // scaling factors, inverses and Jacobians.
    // Return value tells for each domain group whether a PML is active.
    public boolean[] computePmlCoeffs(Fem fem, ApplMode app) {
        // The arrays are indexed by domain group (sType.length() entries); coordVals is stored
        // coordinate-first because addVar takes one expression per group for each coordinate
        // variable.
        String sDimNames[] = sDim.sDimCompute();
        String defSDimNames[] = sDim.defaultSDim().sDimCompute();
        Coeff sType = equation.get("Stype"); // Get PML definition types.
        boolean pml[] = new boolean[sType.length()];
        String detValues[] = new String[sType.length()];
        String coordVals[][] = new String[nSDims][sType.length()];
        String jacobians[][][] = new String[sType.length()][nSDims][nSDims];
        String invJacobs[][][] = new String[sType.length()][nSDims][nSDims];
        String SRcoordVals[] = new String[sType.length()];
        // Every group starts with an empty cylindrical vector; the "(cyl)" branch overwrites it.
        String rCylVals[][] = FlApiUtil.emptyStringArray(
                sType.length(), nSDims);

        // Create symbolic source variables.
        boolean axi = app.getSDim().isAxisymmetric();
        // The offset of each coordinate from the PML source point. In axisymmetry the radial
        // coordinate is kept as is, so radial distance is measured from the symmetry axis.
        String srcPointVarName[] = new String[nSDims];
        String rCylVarName[] = new String[nSDims];
        String invJacSymb[][] = new String[nSDims][nSDims];
        String pmlFlags[] = new String[sType.length()];
        for (int i = 0; i < nSDims; i++) {
            srcPointVarName[i] = sDimNames[i]
                    + (axi && i == 0 ? "" : "-"
                            + app.getAssign("srcpnt" + sDimNames[i]));
            rCylVarName[i] = app.getAssign("rCyl" + sDimNames[i]);
            for (int j = 0; j < nSDims; j++)
                invJacSymb[i][j] = app.getAssign("invJ" + sDimNames[i]
                        + sDimNames[j]);
        }

        // Loop through coordinates and compute needed values for the PML transform.
        for (int i = 0; i < sType.length(); i++) {
            // Group type is one of the strings compared below, for example "(none)", "(coord)",
            // "(userdef)", "(cyl)" or "(sph)".
            String type = sType.get(i).get();
            // Get user defined or default source axis.
            String srcAxis[] = new String[nSDims];
            String srcAxisEq = "0";
            String rCylDist = "";
            pml[i] = false;
            for (int j = 0; j < nSDims; j++) {
                // In axisymmetry the source axis is fixed to the last coordinate (the symmetry
                // axis), e.g. {"0","1"}; otherwise it comes from the srcaxis coefficient, or zero
                // where none is set.
                srcAxis[j] = axi ? (j == nSDims - 1 ? "1" : "0")
                        : Em_Util.getCoeffOrZero(app, "srcaxis", i, j);
            }
            // Outside 3D the magnitude is the literal "1"; the 3D-only branches below use this
            // string with its first four characters removed.
            String srcAxisMag = nSDims == 3 ? FlApiUtil.magnitude(srcAxis) : "1";
            // Any type other than "(none)" marks the group as a PML in ispml, even a "(coord)"
            // group with no stretched direction, whose pml flag stays false.
            pmlFlags[i] = type.equals("(none)") ? "0" : "1";

            // Cylindrical PML: the radial distance and the axial offset srcAxisEq depend on
            // geometry. In axisymmetry they are the radial coordinate and the axial offset; in
            // plain 2D the in-plane offset magnitude; in 3D the offset perpendicular to the axis
            // and its projection on the axis.
            if (type.equals("(cyl)")) {
                // Create r, cylindrical in PML coordinate system.
                if (axi) {
                    rCylDist = app.getSDim().getRadialAxis();
                    rCylVals[i] = new String[] { rCylDist, "0" };
                    srcAxisEq = srcPointVarName[nSDims - 1];
                } else if (nSDims == 2) {
                    rCylDist = FlApiUtil.magnitude(srcPointVarName);
                    rCylVals[i] = srcPointVarName;
                } else if (nSDims > 2) {
                    rCylDist = FlApiUtil.magnitude(rCylVarName);

                    // Compute lX x (r x lX), divided by the squared magnitude of lX.
                    rCylVals[i] = FlApiUtil
                            .addString(
                                    "(",
                                    FlApiUtil.cross(srcAxis, FlApiUtil.cross(
                                            srcPointVarName, srcAxis)), ")/"
                                            + srcAxisMag.substring(4));

                    // Compute r dot lX.
                    srcAxisEq = FlApiUtil.scalarProd(srcAxis, srcPointVarName);
                }
            } else
                rCylDist = FlApiUtil.magnitude(srcPointVarName);

            // PML width and inner coordinate (Sd and S0 in axisymmetry, else dr and R0).
            String dist = app.getAssign(axi ? "Sd" + sDimNames[0] : "dr");
            // Axisymmetry takes width and inner coordinate from the per-coordinate Sd and S0
            // vectors; other geometries use the scalar dr and R0 coefficients.
            String distCoord = app.getAssign(axi ? "S0" + sDimNames[0] : "R0");

            // Radial PML coordinate.
            SRcoordVals[i] = distCoord + "+(" + rCylDist + "-" + distCoord + ")*"
                    + app.getAssign("lambdaS") + "/" + dist + "*(1-i)";

            // For safety expressions are filled with unity or zeros
            // unless overwritten for active PML directions.
            jacobians[i] = FlApiUtil.identityMatrix(nSDims, nSDims);
            // jacAss holds what the determinant and inverse are built from: the symbolic
            // derivative where one exists, else the name of the matching J variable.
            String jacAss[][] = FlApiUtil.identityMatrix(nSDims, nSDims);

            // Create stretching expressions and Jacobian entries.
            for (int i1 = 0; i1 < nSDims; i1++) {
                // Unstretched coordinate by default; the branches below overwrite it only for
                // active directions.
                coordVals[i1][i] = sDimNames[i1];
                // Coordinate PML stretches only the axes whose coordOn entry is "(1)", scaling the
                // coordinate itself by lambdaS/Sd*(1-i).
                if (type.equals("(coord)")
                        && equation.get("coordOn").get(i).get(i1).equals("(1)")) {
                    // Stretching along this coordinate axis.
                    coordVals[i1][i] = sDimNames[i1] + "*" + app.getAssign("lambdaS")
                            + "/" + app.getAssign("Sd" + sDimNames[i1]) + "*(1-i)";
                    pml[i] = true;

                } else if (type.equals("(userdef)")) // User defined PML.
                {
                    // A user-defined PML replaces every coordinate with the user expression,
                    // regardless of coordOn.
                    coordVals[i1][i] = app.getAssign("user" + sDimNames[i1]);
                    pml[i] = true;
                } else if (type.equals("(cyl)")) {
                    // Cylindrical PML.
                    if (nSDims == 3) {
                        // With rOn set, the perpendicular part is rescaled by SRcoord/r; otherwise
                        // it is left unstretched. An axial term is then appended, either stretched
                        // by lambdaS/Sd*(1-i) or plain, depending on coordOn of the last
                        // coordinate.
                        if (equation.get("rOn").get(i).getInt() == 1) {
                            coordVals[i1][i] = app.getAssign("SRcoord") + "*"
                                    + rCylVarName[i1] + "/" + rCylDist + "+";
                        } else
                            coordVals[i1][i] = rCylVarName[i1] + "+";

                        // Adjust cutoff along source axis direction.
                        if (equation.get("coordOn").get(i).get(nSDims - 1)
                                .equals("(1)")) {
                            coordVals[i1][i] += srcAxis[i1] + "*(" + srcAxisEq
                                    + ")/" + srcAxisMag.substring(4) + "*"
                                    + app.getAssign("lambdaS") + "/"
                                    + app.getAssign("Sd" + sDimNames[nSDims - 1])
                                    + "*(1-i)";
                        } else
                            coordVals[i1][i] += srcAxis[i1] + "*(" + srcAxisEq
                                    + ")/" + srcAxisMag.substring(4);
                        pml[i] = true;
                    } else
                    {
                        if (!axi) // nSDims == 2
                        {
                            // Planar 2D cylindrical PML scales the in-plane offset vector by
                            // SRcoord/r.
                            coordVals[i1][i] = app.getAssign("SRcoord") + "*("
                                    + rCylVals[i][i1] + ")/" + rCylDist;
                            pml[i] = true;
                        } else // nSDims == 2 && axi
                        if (axi && equation.get("coordOn").get(i).get(i1).equals("(1)")) {
                            // Axisymmetric: the radial coordinate becomes SRcoord, and the axial
                            // coordinate becomes the stretched axial offset, each only if its
                            // coordOn entry is "(1)".
                            coordVals[i1][i] = i1 == 0 ? app.getAssign("SRcoord")
                                    : "(" + srcAxisEq + ")*"
                                            + app.getAssign("lambdaS") + "/"
                                            + app.getAssign("Sd" + sDimNames[nSDims - 1])
                                            + "*(1-i)";
                            pml[i] = true;
                        }
                    }
                } else if (type.equals("(sph)")) // Spherical PML.
                {
                    // Spherical PML scales the full offset from the source point by SRcoord/r.
                    coordVals[i1][i] = app.getAssign("SRcoord") + "*("
                            + srcPointVarName[i1] + ")/" + rCylDist;
                    pml[i] = true;
                }
                // Compute corresponding Jacobian entries.
                for (int k = 0; k < nSDims; k++) {
                    // Off-diagonal entries for coordinate stretching stay at the identity's zeros,
                    // since each stretched coordinate depends only on itself.
                    if (type.equals("(coord)") && k != i1) // Coordinate PML uses only the diagonal
                    {
                        continue;
                    }

                    // Differentiate the stretching expression.
                    jacobians[i][i1][k] = FlApiUtil.diffOrZero(coordVals[i1][i],
                            sDimNames[k], sDimNames);
                    // A result starting with "diff" means no symbolic derivative was produced, so
                    // the J entry is expressed with the d() operator on the S variable, and the
                    // determinant uses the J variable's name.
                    if (jacobians[i][i1][k].startsWith("diff")) {
                        // No symbolic derivative. Set derivatives as named vars.
                        jacobians[i][i1][k] = "d(" + app.getAssign("S" + sDimNames[i1]) + ","
                                + sDimNames[k] + ")";
                        jacAss[i1][k] = app.getAssign("J" + sDimNames[i1]
                                + sDimNames[k]);
                    } else {
                        // Symbolic derivative is used directly.
                        jacAss[i1][k] = jacobians[i][i1][k];
                    }
                }
            }
            if (pml[i]) {
                // The inverse refers to the detJ variable by name rather than repeating the
                // determinant expression.
                detValues[i] = FlApiUtil.determinant(jacAss);
                invJacobs[i] = FlApiUtil.inverse(jacAss, app.getAssign("detJ"));
            } else {
                // No PML in this domain group. Reset to defaults.
                detValues[i] = "1";
                // Non-PML groups get identity matrices, determinant 1 and empty radial values, so
                // downstream transforms reduce to the untransformed field.
                jacobians[i] = FlApiUtil.identityMatrix(nSDims, nSDims);
                invJacobs[i] = FlApiUtil.identityMatrix(nSDims, nSDims);
                SRcoordVals[i] = "";
                rCylVals[i] = FlApiUtil.emptyStringArray(nSDims);
            }
        }

        // Restructure the matrix coefficients and add them as variables.
        addCoeffVar("ispml", sDimMax, "Is_the_domain_a_PML", UnitSystem.DIMENSIONLESS,
                pmlFlags);
        // The source axis is only user-settable in 3D; 2D uses the fixed defaults set above.
        if (nSDims == 3) // source axis essential only with 3D, use defaults for 2D.
            addVector("srcaxis", sDimMax, app.getCoeffDescr(sDimMax, "srcaxis"));

        addVector("srcpnt", sDimMax, app.getCoeffDescr(sDimMax, "srcpnt"));
        addVector("user", sDimMax, app.getCoeffDescr(sDimMax, "user"));
        addVector("Sd", sDimMax, app.getCoeffDescr(sDimMax, "Sd"));
        // Planar geometries take radial width and inner radius as scalars with zero guesses;
        // axisymmetry uses the S0 vector instead.
        if (!axi) {
            addCoeffVar("dr", sDimMax, app.getCoeffSpec(sDimMax, "dr"));
            addCoeffVar("R0", sDimMax, app.getCoeffSpec(sDimMax, "R0"));
            addVar("dr_guess", sDimMax, "Width_in_radial_direction_default_guess",
                    new String[] { "0" });
            setDimension("dr_guess", sDimMax, "length");
            addVar("R0_guess", sDimMax, "Inner_radius_default_guess",
                    new String[] { "0" });
            setDimension("R0_guess", sDimMax, "length");
        } else {
            addVector("S0", sDimMax, app.getCoeffDescr(sDimMax, "S0"));
        }
        // One SRcoord expression per group, empty for groups without a PML.
        addVar("SRcoord", sDimMax, "PML_radial_coordinate", SRcoordVals);

        // Create PML coordinates, dr guesses, and cylindrical r vectors.
        for (int i = 0; i < nSDims; i++) {
            // Guess variables use the default coordinate names (defSDimNames), while the PML
            // coordinates and descriptions use the current ones.
            addVar("S" + sDimNames[i], sDimMax, "PML_coordinate_x#" + sDimNames[i],
                    coordVals[i]);
            if (axi) {
                addVar("S0" + defSDimNames[i] + "_guess", sDimMax,
                        "Inner_coordinate_default_guess#" + sDimNames[i],
                        new String[] { "0" });
                setDimension("S0" + defSDimNames[i] + "_guess", sDimMax,
                        "length");
            }
            addVar("Sd" + defSDimNames[i] + "_guess", sDimMax,
                    "Width_in_direction_default_guess#" + sDimNames[i],
                    new String[] { "0" });
            setDimension("Sd" + defSDimNames[i] + "_guess", sDimMax,
                    "length");
            // permuteInd reorders the group-by-coordinate array so that row i holds the per-group
            // values of coordinate i, the form addVar takes.
            addVar("rCyl" + sDimNames[i], sDimMax,
                    "PML_r_cylindrical_vector#" + sDimNames[i],
                    FlApiUtil.permuteInd(rCylVals, new int[] { sType.length(), nSDims })[i]);
            setDimension("rCyl" + sDimNames[i], sDimMax, "length");
        }

        // Create determinant.
        addVar("detJ", sDimMax, "PML_transformation_matrix_determinant", detValues);

        // Create inverse Jacobian and Jacobian.
        for (int i = 0; i < nSDims; i++) {
            for (int j = 0; j < nSDims; j++) {
                // Every Jacobian and inverse Jacobian entry becomes a per-group variable named by
                // its two coordinate names, e.g. Jxy and invJxy in 2D with x and y.
                addVar("J" + sDimNames[i] + sDimNames[j], sDimMax,
                        "PML_transformation_matrix#" + sDimNames[i] + sDimNames[j],
                        FlApiUtil.permuteInd(jacobians, new int[] { sType.length(),
                                                      nSDims, nSDims })[i][j]);
                addVar("invJ" + sDimNames[i] + sDimNames[j], sDimMax,
                        "PML_inverse_transformation_matrix#" + sDimNames[i]
                                + sDimNames[j],
                        FlApiUtil.permuteInd(invJacobs, new int[] { sType.length(),
                                                nSDims, nSDims })[i][j]);
            }
        }

        // The constructor stores this array in curlFlags.
        return pml;
    }

    /**
     * Chooses the largest numeric entry of the named coefficient, over all groups and matrix
     * entries, as the gauge scaling guess. It keeps the entry's unsimplified text, or "1" if no
     * entry exceeds 1.
     */
    protected void addGaugeScaling(String coefficient) {
        double max = 1;
        String expr = "1";
        Coeff coeff = equation.get(coefficient);
        // sizes[0] is taken as the column count and sizes[1] as the row count; entries are read
        // row-major, so in a 3x3 matrix row 1, column 2 is index 5.
        int sizes[] = coeff.getSpec().getDims(2);
        for (int i = 0; i < equation.length(); i++) {
            CoeffValue coeffVal = coeff.get(i);
            for (int row = 0; row < sizes[1]; row++) {
                for (int column = 0; column < sizes[0]; column++) {
                    String aux = coeffVal.getPlain(row * sizes[0] + column, 0);
                    try {
                        // Entries that do not simplify to a number throw, and the empty catch
                        // skips them. For example, entries "2", "5" and "epsilonr" give max 5 and
                        // expr "5".
                        double relComp = Double.parseDouble(CoreUtil.simplify(aux));
                        if (max < relComp) {
                            max = relComp;
                            expr = aux;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        addVar("psi0_guess", "Gauge_fixing_variable_scaling", expr);
        // The unit follows the formulation: magnetic flux density when time-dependent, electric
        // field/length for the E-field form, else current density.
        setDimension(
                "psi0_guess",
                -1,
                rfMode.isTime() ? "magnetic flux density" : rfMode.isEfield() ? "electric field/length"
                        : "current density");
    }

    // Builds derivative expressions which takes dimension changes into account.
    protected String[] derivativeExpr(String field, String axis) {
        return derivativeExprForDim(field, axis, sDimMax);
    }

    // Builds derivative expressions of a field with respect to an axis,
    // applying the inverse PML Jacobian where a PML is active.
    protected String[] derivativeExprForDim(String field, String axis, int dim) {
        // sameDim is true when the field is one of the equation's dependent variables; those have
        // named derivative variables, while other expressions need the d() operator.
        boolean sameDim = false;
        for (int i = 0; i < dimVars.length; i++)
            sameDim |= field.equals(dimVars[i]);
        // A "T" is inserted into the derivative variable name when the requested dimension is
        // below the number of space coordinates.
        String fieldTag = nSDims > dim ? "T" : "";
        String sDimNames[] = sDim.sDimCompute();

        String derivFields[] = new String[equation.length()];
        if (equation.length() > 0) {
            for (int i = 0; i < equation.length(); i++) {
                // Multiply by the inverse of the transformation Jacobian.
                if (curlFlags[i]) {
                    derivFields[i] = "";
                    if (sameDim) // Dependent variable: use its derivative variables
                    {
                        for (int j = 0; j < nSDims; j++)
                            derivFields[i] += "+"
                                    + exprOrAssign("invJ" + axis + sDimNames[j], i)
                                    + "*" + field + fieldTag + sDimNames[j];
                    } else
                    // Other expressions: use the d() operator.
                    {
                        for (int j = 0; j < nSDims; j++)
                            derivFields[i] += "+"
                                    + exprOrAssign("invJ" + axis + sDimNames[j], i)
                                    + "*d(" + field + "," + sDimNames[j] + ")";
                    }
                    // substring(1) drops the leading "+" left by the accumulation loop.
                    derivFields[i] = "(" + derivFields[i].substring(1) + ")";
                } else if (sameDim)
                    derivFields[i] = field + fieldTag + axis;
                else
                    derivFields[i] = "d(" + field + "," + axis + ")";
            }
        } else {
            // Without equation rows a single untransformed expression is returned.
            derivFields = new String[1];
            if (sameDim)
                derivFields[0] = field + fieldTag + axis;
            else
                derivFields[0] = "d(" + field + "," + axis + ")";
        }
        return derivFields;
    }

    // Creates the curl operator from user supplied field.
    public String[][] curlExpr(String field) {
        // In 3D the curl acts on one component name per coordinate; in 2D only on the out-of-plane
        // component, field plus the out-of-plane coordinate name.
        String sNames[] = app.getSDim().sDimCompute();
        String oPlane = app.getSDim().getOutOfPlane();
        String crl[][];
        if (sNames.length == 3)
            crl = curlMatrix(FlApiUtil.addString(sNames, field));
        else
            crl = curlMatrix(new String[] { field + oPlane });
        return crl;
    }

    // Curl expressions, one column per equation.
    public String[][] curlMatrix(String crl[]) {
        String cl[] = Em_Util.curlAssVar(app, crl);
        // Default is a single column for the case with no equation rows; otherwise the result has
        // one row per curl component and one column per domain group.
        String diagCurlField[][] = FlApiUtil.permuteInd(new String[][] { cl },
                new int[] { 1, cl.length });
        if (equation.length() > 0) {
            diagCurlField = new String[cl.length][equation.length()];
            for (int i = 0; i < equation.length(); i++) {
                if (curlFlags[i])
                    // Transform by the Jacobian and its determinant.
                    FlApiUtil
                            .replaceColumn(diagCurlField, i, transformVector(cl, i));
                else
                    FlApiUtil.replaceColumn(diagCurlField, i, cl);
            }
        }
        return diagCurlField;
    }

    // Multiplies a vector by the transposed Jacobian and divides by the Jacobian
    // determinant.
    public String[] transformVector(String v[], int eqNbr) {
        // The result is J transposed times v, divided by detJ. In 3D component i is the sum over j
        // of J(j,i)*v[j], all over detJ.
        String sDimNames[] = app.getSDim().sDimCompute();
        String mult[] = new String[v.length];
        if (sDimNames.length == 3) {
            for (int i = 0; i < sDimNames.length; i++) {
                String mat = "";
                for (int j = 0; j < sDimNames.length; j++) {
                    mat += "+"
                            + exprOrAssign("J" + sDimNames[j] + sDimNames[i], eqNbr)
                            + "*" + v[j];
                }
                mult[i] = "(" + mat.substring(1) + ")/" + app.getAssign("detJ");
            }
        } else
            // If not 3D, only the first component is divided by the determinant.
            mult[0] = "(" + v[0] + ")/" + app.getAssign("detJ");
        return mult;
    }

    public String[] vectorDerivative(String target, String vector, int axis) {
        String sDimNames[] = app.getSDim().sDimCompute();
        // Applies row axis of the matrix named target to the vector's assigned component names.
        return gradientProjection(target, rfMode.getVectorAssign(vector, sDimNames),
                axis);
    }

    public String[] vectorDerivativeWith(String target, String test, String vector,
            int axis) {
        String sDimNames[] = app.getSDim().sDimCompute();
        return projectedAssign(target, test,
                rfMode.getVectorAssign(vector, sDimNames), axis);
    }

    // Row 'axis' of the matrix named pName multiplied by the vector v.
    public String[] gradientProjection(String pName, String v[], int axis) {
        // No terms are dropped: in a non-PML group the identity entries fold to literals, so axis
        // x of invJ times v in 2D gives "1*vx+0*vy".
        String sDimNames[] = app.getSDim().sDimCompute();
        String vderivs[] = new String[equation.length()];
        for (int i = 0; i < equation.length(); i++) {
            // Rows are built by prefixing "+" and cutting the first character, which assumes at
            // least one coordinate.
            vderivs[i] = "";
            for (int j = 0; j < sDimNames.length; j++) {
                vderivs[i] += "+" + exprOrAssign(pName + sDimNames[axis] + sDimNames[j], i) + "*"
                        + v[j];
            }
            vderivs[i] = vderivs[i].substring(1);
        }
        return vderivs;
    }

    // Row 'axis' of the matrix named userField multiplied by the vector v,
    // skipping entries where the matching entry of testCoupling is zero.
    public String[] projectedAssign(String userField, String testCoupling, String v[],
            int axis) {
        String sDimNames[] = app.getSDim().sDimCompute();
        String vderivs[] = new String[equation.length()];
        for (int i = 0; i < equation.length(); i++) {
            // Starting from "0" keeps the result well formed when every coupling entry is zero.
            // Terms use the assigned, unsimplified userField names, while only the test coupling
            // is checked for zero.
            vderivs[i] = "0";
            for (int j = 0; j < sDimNames.length; j++) {
                if (!exprOrAssign(testCoupling + sDimNames[axis] + sDimNames[j], i).equals("0"))
                    vderivs[i] += "+"
                            + app.getAssign(userField + sDimNames[axis]
                                    + sDimNames[j]) + "*" + v[j];
            }
        }
        return vderivs;
    }

    // Similar to the above, but uses a matrix replacing the vector v.
    public String[] projectedMatrixAssign(String userField, String testCoupling,
            String v[][], int axis) {
        String sDimNames[] = app.getSDim().sDimCompute();
        String vderivs[] = new String[equation.length()];
        for (int i = 0; i < equation.length(); i++) {
            vderivs[i] = "0";
            for (int j = 0; j < sDimNames.length; j++) {
                if (!exprOrAssign(testCoupling + sDimNames[axis] + sDimNames[j], i).equals("0"))
                    vderivs[i] += "+"
                            + app.getAssign(userField + sDimNames[axis]
                                    + sDimNames[j]) + "*(" + v[j][i] + ")";
            }
        }
        return vderivs;
    }

    public String exprOrAssign(String expr, int row) {
        // Same as simplifiedExpr, but entries equal to 1 are also folded to the literal.
        return simplifiedExpr(expr, row, true);
    }

    public String simplifiedExpr(String expr, int row, boolean handleOnes) {
        // Null means the name is not registered here at the maximum dimension, so the plain
        // assigned name is returned.
        String res[] = getExpr(app.getSDimMax(), expr);
        if (res == null)
            return app.getAssign(expr);
        // An expression stored once for all groups is shared, so every row reads entry 0.
        if (res.length == 1 && row > 0)
            row = 0;
        try {
            // If simplification fails, the assigned name is used unchanged.
            res[row] = CoreUtil.simplify(res[row]);
        } catch (Exception e) {
            return app.getAssign(expr);
        }
        // Only an exact "0" or "(0)" after simplification folds to the literal; any other value
        // still returns the variable name, not its expression.
        if (res[row].equals("0") || res[row].equals("(0)"))
            return "0";
        if (handleOnes
                && (res[row].equals("1") || res[row].equals("(1)")))
            return "1";
        return app.getAssign(expr);
    }

    protected void addDerivativeVars(String outPrefix, String rPrefix,
            String thetaPrefix, String field, String thetaString, String descr,
            String rDescr, String thetaDescr, String prefix) {
        String sDimNames[] = sDim.sDimCompute();
        // Pairs of derivative expressions along the second and the first coordinate, per domain
        // group, for the axisymmetric components.
        String dv[][] = {
                FlApiUtil.addString(derivativeExpr(field, sDimNames[1]), "-"),
                derivativeExpr(field, sDimNames[0]) };
        String duvdr[] = new String[equation.length()];
        String divStr = fem.getReferenceTag().equals(getFrameForDerivatives()) ? "/"
                + app.getAssign(sCoords[0])
                : "/"
                        + app.getAssign(sCoords[0]);

        // Specialized to axisymmetric case.
        for (int i = 0; i < equation.length(); i++) {
            // The if condition comes from Em_Util.limesToZero on the radial coordinate. Where it
            // holds, field/r is replaced by the radial derivative, giving twice the derivative;
            // elsewhere the row is field/r plus the radial derivative.
            duvdr[i] = "if(" + Em_Util.limesToZero(sDimNames[0]) + ","
                    + dv[1][i] + "," + field + divStr + ")+" + dv[1][i];
        }
        addVar(rPrefix + sDimNames[0], sDimMax, rDescr + "_x#" + sDimNames[0], dv[0]);
        addVar(rPrefix + sDimNames[1], sDimMax, rDescr + "_x#" + sDimNames[1],
                duvdr);
        // The azimuthal entry is the field itself, shared by all groups.
        addVar(thetaPrefix + thetaString, sDimMax, thetaDescr + "_x#" + thetaString,
                new String[] { field });
    }

    protected void throwBoundaryError(String message, String paramNames[],
            String paramVals[], int bds[]) throws FlException {
        // Returns without throwing when the mode reports isTApplModes.
        if (app.isTApplModes())
            return;
        FlException ex = new FlException(message);
        for (int i = 0; i < paramNames.length; i++)
            ex.addParameterPair(paramNames[i], paramVals[i]);
        // Boundary indices are shifted to one-based in the caller's array before listing. For
        // example, {0,4} is reported as "1,5".
        for (int i = 0; i < bds.length; i++)
            bds[i]++;
        ex.addParameterPair("Boundaries",
                CommandUtil.delimitedString(bds, ","));
        throw ex;
    }

    // Checks far field variable names. Throws exception if not valid.
    protected void checkFarFieldNames(String names[]) throws FlException {
        if (names != null) { // Far field variables in use.
            String sDims[] = app.getSDim().getSDim();
            boolean visitSuccess = true;
            FlStringList sl = new FlStringList(getNames());
            int i, j;
            // Both loops stop at the first name whose suffix with some coordinate is already a
            // variable name. The outer increment still runs afterwards, hence names[i-1] below;
            // for example, names {"Efar"} with existing Efarx reports "Efar".
            for (i = 0; visitSuccess && i < names.length; i++)
                for (j = 0; visitSuccess && j < sDims.length; j++)
                    if (sl.contains(names[i] + sDims[j]))
                        visitSuccess = false;

            if (!visitSuccess) {
                FlException ex = new FlException(
                        "Far-field_variable_name_results_in_conflict_with_another_variable");
                ex.addParameterPair("Far-field variable", names[i - 1]);
                throw ex;
            }
        }
    }

    // Common code for adding Lagrange variables for RF modes.
    protected void addLagrangeMultipliers(Variables vars, String dimensions[]) {
        WeakConstrProp wc = (WeakConstrProp) (Object) app.getProp("weakconstr");

        if (!wc.equals("off")) {
            // Array unique Lagrange coeffs.
            FlUniqueStrList unique = new FlUniqueStrList();
            // Multiplier names are collected over every dimension from 0 to sDimMax;
            // FlUniqueStrList is used to keep each name once.
            for (int d = 0; d <= app.getSDimMax(); d++)
                unique.addAll(wc.dimCompute(app, d));
            for (int i = 0; i < unique.size(); i++) {
                vars.set(unique.get(i), "", "Lagrange_multiplier");
                // dimensions[0] is the unit for scalar multipliers and dimensions[1] for vector
                // ones; with gauge fixing, dimensions[2] overrides the last collected name.
                if (wc.isVector(unique.get(i)))
                    vars.setDimension(unique.get(i), dimensions[1]);
                else
                    vars.setDimension(unique.get(i), dimensions[0]);
            }
            // Extra variables for gauge fixing.
            if (((GaugeConstraints) app).gaugeFixing())
                vars.setDimension(unique.get(unique.size() - 1),
                        dimensions[2]);
        }
    }

    // Common code for adding Lagrange variables for RF modes.
    protected void addLagrangeMultipliersPowers(Variables vars, Object[] powers) {
        // Same procedure as addLagrangeMultipliers, but it assigns base-dimension power arrays.
        // powers[0], [1] and [2] are the int arrays for scalar, vector and gauge multipliers.
        WeakConstrProp wc = (WeakConstrProp) (Object) app.getProp("weakconstr");

        if (!wc.equals("off")) {
            FlUniqueStrList unique = new FlUniqueStrList();
            for (int d = 0; d <= app.getSDimMax(); d++)
                unique.addAll(wc.dimCompute(app, d));
            for (int i = 0; i < unique.size(); i++) {
                vars.set(unique.get(i), "", "Lagrange_multiplier");
                if (wc.isVector(unique.get(i)))
                    vars.setBaseDimPowers(unique.get(i), (int[]) powers[1]);
                else
                    vars.setBaseDimPowers(unique.get(i), (int[]) powers[0]);
            }
            if (((GaugeConstraints) app).gaugeFixing())
                vars.setBaseDimPowers(unique.get(unique.size() - 1),
                        (int[]) powers[2]);
        }
    }

    public void setVar(String name, String descr, String expr) {
        // The order of arguments differs: Variables.set takes the expression before the
        // description.
        vars.set(name, expr, descr);
    }

    public void setVarDimension(String descr, String dim) {
        // Despite its name, the first argument is the variable name whose unit is set.
        vars.setDimension(descr, dim);
    }

    public Variables getVariables() {
        return vars;
    }

    public String[] getGlobalPlotDescrs() {
        FlStringList sl = new FlStringList();
        // Keeps the level-0 scalar plot order, listing only the descriptions whose names are also
        // global plot names.
        String plotNames[] = getScalarPlotNames(0);
        String plotDescrs[] = getScalarPlotDescr(0);
        String globalPlotNames[] = getGlobalPlotNames();
        for (int i = 0; i < plotNames.length; i++)
            if (FlStringUtil.indexOf(globalPlotNames, plotNames[i]) >= 0)
                sl.add(plotDescrs[i]);
        return sl.toArray();
    }

    // Returns a Variables object with variable names, descriptions and units
    // but not expressions.
    public Variables getDimDescr() {
        // Works on a clone, so the expressions in vars are not cleared. Each entry under its
        // assigned name gets an empty expression and the unit of the unassigned entry.
        Variables vd = (Variables) vars.clone();
        String xnames[] = vars.getNames();
        for (int i = 0; i < xnames.length; i++) {
            vd.set(app.getAssign(xnames[i]), "");
            vd.setDimension(app.getAssign(xnames[i]),
                    vars.getDimension(xnames[i]));
        }
        return vd;
    }

    // Computes the tangential components E_i-(n*E)n_i.
    public String[] normalFluxExpr(String field, String dimVars[], int order) {
        String tan[] = new String[dimVars.length];
        String proj = "";
        // proj is the normal component n·E built from the assigned normal components; each
        // tangential entry subtracts it along n. In 2D this gives "(Ex-(nx*Ex+ny*Ey)*nx)", with
        // components that simplify to zero written as 0.
        for (int i = 0; i < dimVars.length; i++)
            proj += "+" + app.getAssign("n" + dimVars[i]) + "*"
                    + simplifiedExpr(field + dimVars[i], order, false);
        for (int i = 0; i < dimVars.length; i++)
            tan[i] = "(" + simplifiedExpr(field + dimVars[i], order, false)
                    + "-(" + proj.substring(1) + ")*"
                    + app.getAssign("n" + dimVars[i]) + ")";
        return tan;
    }

    public String[] tangentialExpr(ApplEqu eq, int p) {
        String sDimNames[] = app.getSDim().sDimCompute();
        String[] tan = FlApiUtil.zeroStringArray(sDimNames.length);
        String refz = "1/" + app.getAssign("eta_ref");
        String eNorm[] = normalFluxExpr("E0norm", sDimNames, p);

        for (int i = 0; i < sDimNames.length; i++)
            tan[i] = refz + "*(" + app.getAssign("tE" + sDimNames[i]) + "-2*("
                    + eNorm[i] + "))";
        return tan;
    }

    public void setExprComponent(String var, int dim, String expr, int row) {
        String oldExpr[] = getExpr(dim, var);
        if (oldExpr != null) {
            // A single shared expression is first expanded to one entry per equation row at that
            // dimension, all filled from the shared value. Then only the given row is replaced and
            // the variable is re-registered, so the other groups keep the old expression.
            if (oldExpr.length == 1) {
                String replacement[] = FlApiUtil.addString(FlApiUtil
                        .emptyStringArray(getEqu(dim).length()), oldExpr[0]);
                replacement[row] = expr;
                addVar(var, dim, getDescr(dim, var), replacement);
            } else
                oldExpr[row] = expr;
        }
    }

    // Checks whether any adjacent boundary has type E0 or IM.
    protected boolean hasEmBoundaryCoeff(ApplEqu boundaryEq, GeomAdj adj, int iAdj,
            FlIntList disabledBounds) {
        // Gets the boundary entities (dimension nSDims-1) adjacent to entity iAdj one dimension
        // lower. For example, in 3D these are the boundaries meeting at an edge.
        int ents[] = adj.getAdjacent(nSDims - 2, nSDims - 1, iAdj);
        boolean found = false;
        Coeff typeCoeff = boundaryEq.get("type");
        int ind[] = boundaryEq.getInd();
        // A null list disables no boundary. The loop checks every adjacent boundary without
        // stopping early, mapping each entity to its boundary group through ind before reading its
        // type.
        for (int j = 0; j < ents.length; j++)
            if (disabledBounds == null || !disabledBounds.contains(ents[j]))
                found |= typeCoeff.get(ind[ents[j]]).get()
                        .equals("(E0)")
                        || typeCoeff.get(ind[ents[j]]).get()
                                .equals("(IM)");
        return found;
    }
}
