/*
 * Builds the derived variables for a multi-species concentration mode. For every dependent
 * variable it writes gradient and diffusive-flux expressions in terms of the mode's assigned
 * diffusion tensor entries. ChemVarData combines these into the domain gradient and flux variables
 * and the boundary normal-flux variable. The constructor also publishes per-group domain
 * coefficients Dts and R and boundary coefficients N, kc, cb, c0 and Dbnd for each variable. The
 * remaining methods reuse the cached mode, space dimension and coordinate names to supply vector
 * and scalar plot choices and dimension descriptions.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlStringList;

public class ChemSpeciesVars extends RelVariableData {

    /**
     * Cached from the mode in the constructor and used by the plot and description methods, which
     * receive only a space dimension.
     */
    private int sdimMax;
    private SDim sdim;
    private ChemApplMode chemAppl;

    public ChemSpeciesVars(Fem f, ChemApplMode appl, Anisotropy an, boolean dimOnly) {
        super(f, appl, dimOnly);
        this.chemAppl = appl;
        this.sdim = appl.getSDim();
        this.sdimMax = appl.getSDimMax();
        // d is the number of dependent variables, and sd holds the coordinate names used as
        // suffixes in every expression below.
        int d = appl.getDim().length;
        String[] sd = this.sdim.sDimCompute();
        ApplEqu applEqu = this.getEqu(this.sdimMax);
        // The boundary equation sits one space dimension below the domain, which is where N, kc,
        // cb, c0 and Dbnd are read.
        ApplEqu bndEqu = this.getEqu(this.sdimMax - 1);
        int nEq = applEqu.length();
        int nbnd = bndEqu.length();
        // For variable id and coordinate i, gradflux[id][0][i] holds the gradient component name
        // and gradflux[id][1][i] the diffusive flux component expression.
        String[][][] gradflux = new String[d][2][this.sdimMax];
        an.addVarData(this, applEqu, appl, sd, this.sdimMax, appl.getDim().length,
                this.sdimMax);
        for (int id = 0; id < d; ++id) {
            String dim = appl.getDim()[id];
            for (int i = 0; i < this.sdimMax; ++i) {
                // The gradient component is the variable name followed by the coordinate, for
                // example "c" and "x" give "cx".
                gradflux[id][0][i] = dim + sd[i];
                for (int j = 0; j < this.sdimMax; ++j) {
                    // Dname picks the tensor entry for row i and column j, for example "xy"; in 1D
                    // it is empty, so the coefficient is simply D_c.
                    String Dname = sd[i] + sd[j];
                    if (this.sdimMax == 1) {
                        Dname = "";
                    }
                    // j == 0 starts the expression and later columns append to it. For c in 2D
                    // with coordinates x and y, the x row becomes -<Dxx_c>*cx-<Dxy_c>*cy, where
                    // <..> stands for the mode's assigned name.
                    if (j == 0) {
                        gradflux[id][1][i] = "-" + appl.getAssign(new StringBuffer().append("D").append(Dname).append("_").append(dim).toString())
                                + "*" + dim + sd[j];
                        continue;
                    }
                    gradflux[id][1][i] = gradflux[id][1][i]
                            + "-"
                            + appl.getAssign(new StringBuffer().append("D").append(Dname).append("_").append(dim).toString())
                            + "*" + dim + sd[j];
                }
            }
        }
        String[] npost = new String[]{"grad", "dflux"};
        // Indexes [id][0] and [id][1] of these results feed the grad and dflux variables, and
        // bflux[id][1] feeds the boundary normal flux.
        String[][] sflux = ChemVarData.getSFlux(appl, npost, gradflux);
        String[][] bflux = ChemVarData.getBFlux(appl, npost, gradflux);
        for (int id = 0; id < appl.getDim().length; ++id) {
            String dim = appl.getDim()[id];
            // Per-component variables only exist in 2D and 3D; in 1D the single component is
            // already what grad_ and dflux_ below carry.
            if (this.sdimMax > 1) {
                for (int i = 0; i < this.sdimMax; ++i) {
                    this.addVar(new StringBuffer().append("grad_").append(dim).append("_").append(sd[i]).toString(),
                            this.sdimMax, new StringBuffer().append("Concentration_gradient_Cx#").append(dim).append(", ").append(sd[i]).toString(),
                            new String[]{gradflux[id][0][i]});
                    this.addVar(new StringBuffer().append("dflux_").append(dim).append("_").append(sd[i]).toString(),
                            this.sdimMax, new StringBuffer().append("Diffusive_flux_Cx#").append(dim).append(", ").append(sd[i]).toString(),
                            new String[]{gradflux[id][1][i]});
                }
            }
            this.addVar(new StringBuffer().append("grad_").append(dim).toString(), this.sdimMax,
                    new StringBuffer().append("Concentration_gradient_C#").append(dim).toString(),
                    new String[]{sflux[id][0]});
            this.addVar(new StringBuffer().append("dflux_").append(dim).toString(), this.sdimMax,
                    new StringBuffer().append("Diffusive_flux_C#").append(dim).toString(),
                    new String[]{sflux[id][1]});
            // ndflux lives on the boundary level (sdimMax - 1), whereas grad_ and dflux_ are
            // domain-level variables.
            this.addVar(new StringBuffer().append("ndflux_").append(dim).toString(), this.sdimMax - 1,
                    new StringBuffer().append("Normal_diffusive_flux_C#").append(dim).toString(),
                    new String[]{bflux[id][1]});
            String[] Dts = new String[nEq];
            String[] R = new String[nEq];
            // Each domain group contributes its id-th entry, so Dts and R end up with one
            // expression per group for this variable.
            for (int i = 0; i < nEq; ++i) {
                Dts[i] = applEqu.get("Dts").get(i).get(id);
                R[i] = applEqu.get("R").get(i).get(id);
            }
            this.addCoeffVar(new StringBuffer().append("Dts_").append(dim).toString(), this.sdimMax,
                    new StringBuffer().append("Time_scaling_coefficient_").append(dim).toString(),
                    appl.getCoeffSpec(this.sdimMax, "Dts"), Dts);
            this.addCoeffVar(new StringBuffer().append("R_").append(dim).toString(), this.sdimMax,
                    new StringBuffer().append("Reaction_rate_").append(dim).toString(),
                    appl.getCoeffSpec(this.sdimMax, "R"), R);
            String[] N = new String[nbnd];
            String[] kc = new String[nbnd];
            String[] cb = new String[nbnd];
            String[] c0 = new String[nbnd];
            String[] Dbnd = new String[nbnd];
            // The same per-group collection is done over the boundary groups of the
            // lower-dimensional equation.
            for (int i = 0; i < nbnd; ++i) {
                N[i] = bndEqu.get("N").get(i).get(id);
                kc[i] = bndEqu.get("kc").get(i).get(id);
                cb[i] = bndEqu.get("cb").get(i).get(id);
                c0[i] = bndEqu.get("c0").get(i).get(id);
                Dbnd[i] = bndEqu.get("Dbnd").get(i).get(id);
            }
            this.addCoeffVar(new StringBuffer().append("N_").append(dim).toString(), this.sdimMax - 1,
                    new StringBuffer().append("Inward_flux_").append(dim).toString(),
                    appl.getCoeffSpec(this.sdimMax - 1, "N"), N);
            this.addCoeffVar(new StringBuffer().append("kc_").append(dim).toString(), this.sdimMax - 1,
                    new StringBuffer().append("Mass_transfer_coefficient_").append(dim).toString(),
                    appl.getCoeffSpec(this.sdimMax - 1, "kc"), kc);
            this.addCoeffVar(new StringBuffer().append("cb_").append(dim).toString(), this.sdimMax - 1,
                    new StringBuffer().append("Bulk_concentration_").append(dim).toString(),
                    appl.getCoeffSpec(this.sdimMax - 1, "cb"), cb);
            this.addCoeffVar(new StringBuffer().append("c0_").append(dim).toString(), this.sdimMax - 1,
                    new StringBuffer().append("Concentration_").append(dim).toString(),
                    appl.getCoeffSpec(this.sdimMax - 1, "c0"), c0);
            this.addCoeffVar(new StringBuffer().append("Dbnd_").append(dim).toString(), this.sdimMax - 1,
                    new StringBuffer().append("Diffusion_coefficient_").append(dim).toString(),
                    appl.getCoeffSpec(this.sdimMax - 1, "Dbnd"), Dbnd);
        }
    }

    /**
     * Returns an empty Variables unless sd is the domain and the model has more than one space
     * dimension.
     */
    public Variables getVectorPlotData(int sd) {
        Variables data = new Variables();
        if (sd == this.sdimMax && this.sdimMax != 1) {
            int d = this.chemAppl.getDim().length;
            String[] vars = new String[this.sdimMax];
            String[] sd_str = this.sdim.sDimCompute();
            String[] varnames = new String[2 * d];
            String[] varnames2 = new String[2 * d];
            for (int i = 0; i < d; ++i) {
                String dim = this.chemAppl.getDim()[i];
                varnames[i] = "Concentration_gradient_C#" + dim;
                varnames[i + d] = "Diffusive_flux_C#" + dim;
                varnames2[i] = dim;
                // Gradient entries reuse the component names "c"+coordinate built in the
                // constructor, while flux entries name the "dflux_c_" + coordinate variables.
                varnames2[i + d] = "dflux_" + dim + "_";
            }
            for (int i = 0; i < varnames2.length; ++i) {
                for (int j = 0; j < this.sdimMax; ++j) {
                    vars[j] = varnames2[i] + sd_str[j];
                }
                // The vars array is overwritten on the next pass, so each entry is given its own
                // copy.
                data.set(varnames[i], vars.clone());
            }
        }
        return data;
    }

    public String getVectorPlotDefaults(int sd) {
        // On the domain the default vector plot is the diffusive flux of the first dependent
        // variable; every other dimension returns null.
        if (sd == this.sdimMax) {
            return "Diffusive_flux_C#" + this.chemAppl.getDim()[0];
        }
        return null;
    }

    /**
     * On the domain each variable adds grad_ and dflux_, and on the boundary it adds ndflux_.
     * Other dimensions list only the variable names, and ChemVarData orders the list using the
     * variable count.
     */
    public String[] getScalarPlotNames(int sd) {
        FlStringList out = new FlStringList();
        for (int i = 0; i < this.chemAppl.getDim().length; ++i) {
            String dim = this.chemAppl.getDim()[i];
            out.add(dim);
            if (sd == this.sdimMax) {
                out.add("grad_" + dim);
                out.add("dflux_" + dim);
                continue;
            }
            if (sd != this.sdimMax - 1) continue;
            out.add("ndflux_" + dim);
        }
        out = ChemVarData.sortScalarPlotNames(out, this.chemAppl.getDim().length);
        return out.toArray();
    }

    public String getScalarPlotDefaults(int sd) {
        // The first dependent variable is the default for every space dimension.
        return this.chemAppl.getDim()[0];
    }

    public Variables getDimDescr() {
        Variables dimDescr = new Variables();
        boolean axi = this.chemAppl.getSDim().isAxisymmetric();
        for (int i = 0; i < this.chemAppl.getDim().length; ++i) {
            dimDescr.set(this.chemAppl.getDim()[i], "", "Concentration_C#"
                    + this.chemAppl.getDim()[i]);
            dimDescr.setDimension(this.chemAppl.getDim()[i], "concentration");
        }
        // Axisymmetric models describe the weak-constraint dimensions as molar rate per length,
        // and all others as molar flux.
        this.setWeakContraintDims(dimDescr, axi ? "molar rate per length" : "molar flux");
        return dimDescr;
    }

}
