/*
 * Builds the derived variables for a boundary mode analysis of a waveguide cross section, where
 * either the out-of-plane electric field (TE) or magnetic field (TM) is solved for. The
 * constructor reads the "field" property into teMode and tmMode, then defines variables in this
 * order: eigenvalue-related quantities (alpha, beta, damping, effective index), materials,
 * in-plane and normal field components derived from the out-of-plane unknown, and finally energy
 * densities and normal power flow. The plot and dimension methods reuse teMode to choose which
 * field is the dependent variable and which names are offered for plotting.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.util.FlStringList;

public class WaveguideModeVars extends EmWaveMode {
    /**
     * Both flags are set only in the constructor. The plot and description methods later read
     * teMode.
     */
    boolean teMode;
    boolean tmMode;

    public WaveguideModeVars(Fem fem, ApplMode mode, boolean debug) {
        super(fem, mode, debug);
        // Space-dimension component names, used as suffixes for the tE/tH/tD/tB vector variables.
        String[] dim = mode.getSDim().sDimCompute();
        // The first dependent variable name is the solved field. Below, it is bound to the
        // out-of-plane E or H component along with its derivatives.
        ApplEqu equ = this.getEqu(sDimMax);
        String outDim = equ.dimCompute()[0];
        this.teMode = mode.getProp("field").equals("TE");
        this.tmMode = mode.getProp("field").equals("TM");

        String xcomp = mode.getSDim().getOutOfPlane();
        if (this.teMode) {
            ((RfApplMode)mode).setAssignAndDerivatives("E" + xcomp, outDim);
        }

        if (this.tmMode) {
            ((RfApplMode)mode).setAssignAndDerivatives("H" + xcomp, outDim);
        }

        // With a manual eigenvalue, alpha = j*beta. Otherwise alpha = -lambda and beta =
        // imag(alpha); for example, lambda = -2j gives alpha = 2j and beta = 2.
        if (((BoundaryModeAnalysis2D)mode).isManualEigenValue()) {
            this.addVar("alpha", "Temperature_coefficient", "j*" + mode.getAssign("beta"));
            this.setDimension("alpha", -1, "1/length");
        } else {
            this.addVar("alpha", "Temperature_coefficient", "-lambda");
            this.addVar("beta", "Propagation_constant", "imag(" + mode.getAssign("alpha") + ")");
        }

        // The damping is the real part of alpha, so a purely imaginary alpha gives dampz = 0.
        this.addVar("dampz", "Damping_coefficient_for_mode_analysis", "real(" + mode.getAssign("alpha") + ")");
        // Scales the attenuation by 20*log10(e), about 8.686, so dampz = 1 gives dampzdB of about
        // 8.686.
        this.addVar("dampzdB", "Damping_in_dB_for_mode_analysis", "20*log10(exp(1))*" + mode.getAssign("dampz"));
        this.addVar("betainv", "Eigenvalue", "-j*" + mode.getAssign("beta"));
        this.addVar("neffinv", "Eigenvalue", "-j*" + mode.getAssign("k0") + "*" + mode.getAssign("neff"));
        // neff = -j*alpha/k0. For example, alpha = 10j and k0 = 5 give neff = -j*10j/5 = 2.
        this.addVar("neff", "Effective_mode_index", "-j*" + mode.getAssign("alpha") + "/" + mode.getAssign("k0"));
        this.setBaseDimPowers("beta", -1, new int[]{0, 0, 0, 0, 0, 0, 0, -1});
        this.setDimension("dampz", -1, "1/length");
        // Adds refractive-index-related material variables (n, epsilonr, sigma, mur) on the domain
        // level.
        RefractiveIndex.addVarData(this, equ, mode, "n", "epsilonr", "sigma", "mur", sDimMax, 1, 1, true, false);
        this.addVar("mu", sDimMax, "Permeability", new String[]{mode.getAssign("mu0") + "*" + mode.getAssign("mur")});
        this.addVar("epsilon", sDimMax, "Permittivity", new String[]{mode.getAssign("epsilon0") + "*" + mode.getAssign("epsilonr")});
        // In-plane vector n, used in the cross and dot products that build the transverse and
        // normal components.
        VectorVariable n = VectorVariable.inPlaneVector("n", mode);
        VectorVariable eField;
        VectorVariable dField;
        VectorVariable hField;
        VectorVariable bField;
        // In TE, E and D are out of plane while H and B are in-plane tangential vectors. Otherwise
        // the roles swap, and the norm variables are named to match.
        if (this.teMode) {
            eField = VectorVariable.outOfPlaneVector("E" + xcomp, mode);
            dField = VectorVariable.outOfPlaneVector("D" + xcomp, mode);
            hField = VectorVariable.inPlaneVector("tH", mode);
            bField = VectorVariable.inPlaneVector("tB", mode);
            this.addVar("normE", sDimMax, "Electric_field_norm", new String[]{eField.norm()});
            this.addVar("normD", sDimMax, "Electric_displacement_norm", new String[]{dField.norm()});
            this.addVar("normtB", sDimMax, "Tangential_magnetic_flux_density_norm", new String[]{bField.norm()});
            this.addVar("normtH", sDimMax, "Tangential_magnetic_field_norm", new String[]{hField.norm()});
        } else {
            hField = VectorVariable.outOfPlaneVector("H" + xcomp, mode);
            bField = VectorVariable.outOfPlaneVector("B" + xcomp, mode);
            eField = VectorVariable.inPlaneVector("tE", mode);
            dField = VectorVariable.inPlaneVector("tD", mode);
            this.addVar("normtE", sDimMax, "Tangential_electric_field_norm", new String[]{eField.norm()});
            this.addVar("normtD", sDimMax, "Tangential_electric_displacement_norm", new String[]{dField.norm()});
            this.addVar("normB", sDimMax, "Magnetic_flux_density_norm", new String[]{bField.norm()});
            this.addVar("normH", sDimMax, "Magnetic_field_norm", new String[]{hField.norm()});
        }

        // For TM, tE = -alpha/(sigma+j*omega*epsilon)*(n×H) and En =
        // n·curl(H)/(sigma+j*omega*epsilon). Otherwise, tH = alpha/(j*omega*mu)*(n×E) and Hn =
        // -n·curl(E)/(j*omega*mu).
        if (this.tmMode) {
            // Complex conductivity sigma+j*omega*epsilon, built once and reused as the denominator
            // for both tE and En.
            String mmSigma = (new VariableExpression(mode)).append("(").appendAssign("sigma").append("+j*").appendAssign("omega").append("*").appendAssign("epsilon").append(")").toString();
            (new VariableExpression(mode, 2)).append("-").appendAssign("alpha").append("/").append(mmSigma).append("*").append(n.cross(hField).inPlaneVector(mode)).addVar(this, sDimMax, "tE", "Tangential_electric_field", dim, "electric field");
            (new VariableExpression(mode)).append(n.dot(hField.curl(mode, "#T@"))).append("/").append(mmSigma).addVar(this, sDimMax, new String[]{"En"}, new String[]{"Normal_electric_field"}, "electric field");
        } else {
            (new VariableExpression(mode, 2)).appendAssign("alpha").append("/(").append("j*").appendAssign("omega").append("*").appendAssign("mu").append(")*").append(n.cross(eField).inPlaneVector(mode)).addVar(this, sDimMax, "tH", "Tangential_magnetic_field", dim, "magnetic field");
            (new VariableExpression(mode)).append("-").append(n.dot(eField.curl(mode, "#T@"))).append("/(").append("j*").appendAssign("omega").append("*").appendAssign("mu").append(")").addVar(this, sDimMax, new String[]{"Hn"}, new String[]{"Normal_magnetic_field"}, "magnetic field");
        }

        // Applies the constitutive relations D = epsilon*E and B = mu*H to whichever components
        // exist. The non-TM branch also adds the induced current sigma*E along the out-of-plane
        // axis.
        if (this.tmMode) {
            (new VariableExpression(mode, 2)).appendAssign("epsilon").append("*").append(eField.inPlaneVector(mode)).addVar(this, sDimMax, "tD", "Tangential_electric_displacement", dim);
            this.addVar("Dn", sDimMax, "Normal_electric_displacement", new String[]{mode.getAssign("epsilon") + "*" + mode.getAssign("En")});
            this.addVar("B" + xcomp, sDimMax, "Magnetic_flux_density", new String[]{mode.getAssign("H" + xcomp) + "*" + mode.getAssign("mu")});
        } else {
            (new VariableExpression(mode, 2)).appendAssign("mu").append("*").append(hField.inPlaneVector(mode)).addVar(this, sDimMax, "tB", "Tangential_magnetic_flux_density", dim);
            this.addVar("Bn", sDimMax, "Normal_magnetic_flux_density", new String[]{mode.getAssign("mu") + "*" + mode.getAssign("Hn")});
            this.addVar("D" + xcomp, sDimMax, "Electric_displacement", new String[]{mode.getAssign("E" + xcomp) + "*" + mode.getAssign("epsilon")});
            this.addVar("Ji" + xcomp, sDimMax, "Induced_current_density", new String[]{mode.getAssign("E" + xcomp) + "*" + mode.getAssign("sigma")});
        }

        (new VariableExpression(mode)).append("0.25*real(").append(eField.dotconj(dField)).append(")").addVar(this, sDimMax, new String[]{"Weav"}, new String[]{"Electric_energy_density_time_average"});
        (new VariableExpression(mode)).append("0.25*real(").append(hField.dotconj(bField)).append(")").addVar(this, sDimMax, new String[]{"Wmav"}, new String[]{"Magnetic_energy_density_time_average"});
        // The total time-average energy density is the sum of the two densities defined above,
        // each 0.25*real(field·conj(flux)). For example, Weav = 1 and Wmav = 3 give Wav = 4.
        this.addVar("Wav", sDimMax, "Total_energy_density_time_average", new String[]{mode.getAssign("Weav") + "+" + mode.getAssign("Wmav")});
        (new VariableExpression(mode)).append("-0.5*real(").append(n.dot(eField.crossconj(hField))).append(")").addVar(this, sDimMax, new String[]{"Ponav"}, new String[]{"Normal_power_flow_time_average"});
    }

    /**
     * In TE, the first dependent variable is labelled as the out-of-plane electric field;
     * otherwise the second is labelled as the magnetic field. lambda is always described with
     * dimension 1/length.
     */
    public Variables getDimDescr() {
        Variables dimDescr = new Variables();
        String xcomp = this.app.getSDim().getOutOfPlane();
        if (this.teMode) {
            dimDescr.set(this.app.getDim()[0], "", "Electric_field_x#" + xcomp);
            dimDescr.setDimension(this.app.getDim()[0], "electric field");
        } else {
            dimDescr.set(this.app.getDim()[1], "", "Magnetic_field_x#" + xcomp);
            dimDescr.setDimension(this.app.getDim()[1], "magnetic field");
        }

        dimDescr.set("lambda", "lambda");
        dimDescr.setDimension("lambda", "1/length");
        return dimDescr;
    }

    /**
     * Returns null, so no default vector plot is proposed.
     */
    public String getVectorPlotDefaults(int solnum) {
        return null;
    }

    /**
     * Axisymmetric geometries get the named out-of-plane E or H component. Other geometries get
     * the first dependent variable.
     */
    public String getScalarPlotDefaults(int solnum) {
        if (this.app.getSDim().isAxisymmetric()) {
            return this.teMode ? "E" + this.app.getSDim().getOutOfPlane() : "H" + this.app.getSDim().getOutOfPlane();
        } else {
            ApplEqu equ = this.getEqu(sDimMax);
            return equ.dimCompute()[0];
        }
    }

    /**
     * At solnum == sDimMax, the list holds materials, energy densities, the dependent variable,
     * component-wise tangential fields, normal components, norms and Ponav. At sDimMax - 1, it
     * holds only the dependent variable; any other level gives an empty array. For example, in TE
     * with components x and y, the loop adds tHx, tHy, tBx and tBy.
     */
    public String[] getScalarPlotNames(int solnum) {
        FlStringList names = new FlStringList();
        ApplEqu equ = this.getEqu(sDimMax);
        String[] dim = equ.dimCompute();
        String[] tH = new String[]{"tH", "tB"};
        String[] tE = new String[]{"tE", "tD"};
        String[] xcomp = this.app.getSDim().sDimCompute();
        if (solnum == sDimMax) {
            names.addAll(new String[]{"n", "epsilonr", "mur", "sigma", "delta"});
            names.addAll(new String[]{"Weav", "Wmav", "Wav"});
            names.addAll(new String[]{dim[0]});
            int i;
            int j;
            if (this.teMode) {
                for(i = 0; i < tH.length; ++i) {
                    for(j = 0; j < xcomp.length; ++j) {
                        names.add(tH[i] + xcomp[j]);
                    }
                }

                names.add("Hn");
                names.add("Bn");
                names.add("normE");
                names.add("normD");
                names.add("normtH");
                names.add("normtB");
            } else {
                for(i = 0; i < tE.length; ++i) {
                    for(j = 0; j < xcomp.length; ++j) {
                        names.add(tE[i] + xcomp[j]);
                    }
                }

                names.add("En");
                names.add("Dn");
                names.add("normH");
                names.add("normB");
                names.add("normtE");
                names.add("normtD");
            }

            names.add("Ponav");
        } else if (solnum == sDimMax - 1) {
            names.add(dim[0]);
        }

        return names.toArray();
    }

    /**
     * Returns an empty Variables, so no vector plot data is offered.
     */
    public Variables getVectorPlotData(int solnum) {
        return new Variables();
    }
}
