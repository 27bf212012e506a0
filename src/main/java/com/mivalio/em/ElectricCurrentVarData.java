/*
 * Defines the derived variables of an electric current application mode as expression strings
 * built from the mode's assigned names and the axis suffixes of its space dimension, and reports
 * which of them can be plotted. The constructor registers domain quantities such as field, current
 * densities, energy density, resistive heating and norms at the full dimension, and boundary
 * quantities one dimension lower. The plot methods rebuild names from the same suffix array and
 * fsDim, so suffix handling must stay consistent between them and the constructor.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlStringList;

public class ElectricCurrentVarData extends VarData {

    private SDim sDim;
    /**
     * Highest space dimension; domain quantities are registered at this dimension and boundary
     * quantities at fsDim - 1.
     */
    private int fsDim;
    private int nsDim;

    public ElectricCurrentVarData(Fem fem, ApplMode appl, boolean stationary) {
        super(fem, appl, stationary);

        this.sDim = appl.getSDim();
        this.fsDim = appl.getSDimMax();
        this.nsDim = this.sDim.getNSDims();
        int order = 2;
        String[] dimSuffix = this.sDim.sDimCompute();
        // Name of the first dependent variable, described as the electric potential in
        // getDimDescr; the E components are built from it.
        String x = appl.getDim()[0];
        ApplEqu equ = getEqu(this.fsDim);

        // Common variables
        ConstitutiveRelationElectric.Instance().addVarData(
            this, equ, appl, "epsilonr", dimSuffix, this.fsDim, this.nsDim, false, false);
        Anisotropy.addMatrixVarData(
            this, appl, "epsilon", "Permittivity", appl.getAssign("epsilon0"), "epsilonr",
            dimSuffix, this.fsDim, this.nsDim);
        Anisotropy.addMatrixCoeffVars(appl, this, this.fsDim, "sigma", order, this.nsDim);
        // The scalar conductivity is the first diagonal tensor entry, e.g. the assigned name for
        // sigmaxx when the first suffix is x.
        this.addVar("sigma", this.fsDim, "Electrical_conductivity",
            new String[] {appl.getAssign("sigma" + dimSuffix[0] + dimSuffix[0])});
        this.addVector("Je", this.fsDim, appl.getCoeffDescr(this.fsDim, "Je"));
        // Each accumulator collects terms that all start with a plus sign; substring(1) later
        // drops the leading one, which needs fsDim of at least 1, since substring throws on an
        // empty string.
        String we = "";
        String q = "";
        String normE = "";
        String normD = "";
        String normP = "";
        String normDr = "";
        String normJe = "";
        String normJi = "";
        String normJ = "";
        String nD = "";
        String nJ = "";

        for (int i = 0; i < this.fsDim; i++) {
            // we sums D_i*E_i and q sums J_i*E_i over the axes, giving the dot products used for
            // energy density and heating.
            we += "+" + appl.getAssign("D" + dimSuffix[i]) + "*" + appl.getAssign("E" + dimSuffix[i]);
            q += "+" + appl.getAssign("J" + dimSuffix[i]) + "*" + appl.getAssign("E" + dimSuffix[i]);

            // abs(...)^2 keeps each squared magnitude real even when the components are complex.
            normE += "+abs(" + appl.getAssign("E" + dimSuffix[i]) + ")^2";
            normD += "+abs(" + appl.getAssign("D" + dimSuffix[i]) + ")^2";
            normP += "+abs(" + appl.getAssign("P" + dimSuffix[i]) + ")^2";
            normDr += "+abs(" + appl.getAssign("Dr" + dimSuffix[i]) + ")^2";
            normJe += "+abs(" + appl.getAssign("Je" + dimSuffix[i]) + ")^2";
            normJi += "+abs(" + appl.getAssign("Ji" + dimSuffix[i]) + ")^2";
            normJ += "+abs(" + appl.getAssign("J" + dimSuffix[i]) + ")^2";
            String sigma = "";
            // Row i of the conductivity tensor times E; in 2D with suffixes x and y, Jix becomes
            // sigmaxx*Ex+sigmaxy*Ey under their assigned names.
            for (int ii = 0; ii < this.fsDim; ii++) {
                sigma += "+" + appl.getAssign("sigma" + dimSuffix[i] + dimSuffix[ii]) + "*" + appl.getAssign("E" + dimSuffix[ii]);
            }
            // Sums un_i times the difference between the _down and _up sides of D_i, the jump of
            // normal displacement across a boundary.
            nD += "+un" + dimSuffix[i] + "*(" + appl.getAssign("D" + dimSuffix[i]) + "_down" + "-" + appl.getAssign("D" + dimSuffix[i]) + "_up)";
            nJ += "+" +  appl.getAssign("n" + dimSuffix[i]) + "*" + appl.getAssign("J" + dimSuffix[i]);
            this.addVar("Ji" + dimSuffix[i], this.fsDim, "Potential_current_density_x#" + dimSuffix[i], new String[]{sigma.substring(1)});
            this.addVar("J" + dimSuffix[i], this.fsDim, "Total_current_density_x#" + dimSuffix[i],
                new String[]{appl.getAssign("Je" + dimSuffix[i]) + "+" + appl.getAssign("Ji" + dimSuffix[i])});
            // Each E component is the negated potential name followed by that axis suffix.
            this.addVar("E" + dimSuffix[i], this.fsDim, "Electric_field_x#" + dimSuffix[i], new String[]{"-" + x + dimSuffix[i]});
        }

        we = "0.5*(" + we.substring(1) + ")";
        this.addVar("We", this.fsDim, "Electric_energy_density", new String[] {we});

        q = q.substring(1);
        this.addVar("Q", this.fsDim, "Resistive_heating", new String[] {q});

        // Each norm is the square root of the summed squared magnitudes built in the loop.
        normE = "sqrt(" + normE.substring(1) + ")";
        this.addVar("normE", this.fsDim, "Electric_field_norm", new String[] {normE});
        normD = "sqrt(" + normD.substring(1) + ")";
        this.addVar("normD", this.fsDim, "Electric_displacement_norm", new String[] {normD});
        normP = "sqrt(" + normP.substring(1) + ")";
        this.addVar("normP", this.fsDim, "Electric_polarization_norm", new String[] {normP});
        normDr = "sqrt(" + normDr.substring(1) + ")";
        this.addVar("normDr", this.fsDim, "Remanent_displacement_norm", new String[] {normDr});
        normJe = "sqrt(" + normJe.substring(1) + ")";
        this.addVar("normJe", this.fsDim, "External_current_density_norm", new String[] {normJe});
        normJi = "sqrt(" + normJi.substring(1) + ")";
        this.addVar("normJi", this.fsDim, "Potential_current_density_norm", new String[] {normJi});
        normJ = "sqrt(" + normJ.substring(1) + ")";
        this.addVar("normJ", this.fsDim, "Total_current_density_norm", new String[] {normJ});

        // Boundary variables
        this.addVector("J0", this.fsDim - 1, appl.getCoeffDescr(this.fsDim - 1, "J0"));
        this.addVector("D0", this.fsDim - 1, appl.getCoeffDescr(this.fsDim - 1, "D0"));

        nD = nD.substring(1);
        this.addVar("nD", this.fsDim - 1, "Surface_charge_density", new String[]{nD});

        nJ = nJ.substring(1);
        this.addVar("nJ", this.fsDim - 1, "Normal_current_density", new String[] {nJ});

    }

    /**
     * Only for the domain dimension, returns a map from each descriptive label to its component
     * variable names; other dimensions get an empty Variables.
     */
    public Variables getVectorPlotData(int dim) {
        String[] d = new String[this.fsDim];
        String[] s = this.sDim.sDimCompute();
        Variables vars = new Variables();

        // n and v are parallel: n[i] is the label for variable family v[i].
        String[] n = new String[]{"Electric_field", "Electric_displacement", "Electric_polarization", "Remanent_displacement",
            "Induced_current_density", "External_current_density", "Total_current_density"};
        String[] v = new String[]{"E", "D", "P", "Dr", "Ji", "Je", "J"};

        if (dim == this.fsDim) {
            for (int i = 0; i < v.length; i++) {
                for (int j = 0; j < this.fsDim; j++) {
                  d[j] = v[i] + s[j];
                }
                // d is reused for every family, so it is cloned here; storing d itself would leave
                // all entries pointing at the last family's components.
                vars.set(n[i], d.clone());
            }
        }
        return vars;
    }

    public String getVectorPlotDefaults(int dim) {
        if (dim == this.fsDim) {
            return "Electric_field";
        } else {
            return null;
        }
    }

    /**
     * The potential is always listed first, then the names for each matching condition; the
     * conditions do not exclude each other, so with fsDim 1 and dim 0 both the boundary and point
     * names are added.
     */
    public String[] getScalarPlotNames(int dim) {
        FlStringList names = new FlStringList();
        String[] v = new String[]{"E", "D", "P", "Dr", "Ji", "Je", "J"};
        String x = this.app.getDim()[0];

        names.add(x);

        String[] s = this.sDim.sDimCompute();
        if (dim == this.fsDim) {
            names.add("We");
            names.add("Q");
            names.add("epsilonr");
            names.add("sigma");
            names.add("rho0");

            for (int i = 0; i < v.length; i++) {
                for (int j = 0; j < this.fsDim; j++) {
                    names.add(v[i] + s[j]);
                }
                names.add("norm" + v[i]);
            }
        }

        if (dim == this.fsDim - 1) {
          names.add("nJ");
          names.add("nD");
        }

        if ((this.fsDim == 3) && (dim == 1)) {
          names.add("Ql");
          names.add("Qlj");
        }

        if (dim == 0) {
          names.add("Q0");
          names.add("Qj0");
        }
        return names.toArray();
    }

    public String getScalarPlotDefaults(int dim) {
        return this.app.getDim()[0];
    }

    public Variables getDimDescr() {

        Variables dimDescr = new Variables();
        String x = this.app.getDim()[0];
        dimDescr.set(x, "", "Electric_potential");
        dimDescr.setDimension(x, "voltage");
        String constr = this.sDim.isAxisymmetric() ? "magnetic field" : "current density";
        setWeakContraintDims(dimDescr, constr);
        return dimDescr;
    }
}
