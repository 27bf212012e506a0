/*
 * Builds, as expression strings, the derived and coefficient variables of a multicomponent
 * mass-fraction model with Maxwell-Stefan style diffusion, and registers them through the
 * inherited addVar and addCoeffVar. The constructor does all the work in one pass. It derives the
 * last fraction from the others, then builds mole fractions, helper matrices, a diffusivity matrix
 * and the gradient, diffusive, convective and total fluxes of every species. Later expressions
 * refer to earlier variables by the names am.getAssign returns. The plot and description methods
 * use the cached fields to list the names the constructor creates. In pseudo mode, convective and
 * total fluxes are left out, and a dimensionless velocity coefficient replaces time scaling.
 */
package com.mivalio.chem;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlStringList;

public class MaxwellStefanMode extends RelVariableData
{

    /**
     * The mode, its space dimension and the highest dimension are kept so the plot and description
     * methods can rebuild the same names without a mode argument.
     */
    private ChemApplMode chemApplMode;
    private SDim sDim;
    private int sDimMax;

    public MaxwellStefanMode(Fem fem, ChemApplMode am, boolean isParameter)
        
    {
        super(fem, am, isParameter);
        chemApplMode = am;
        sDim = am.getSDim();
        sDimMax = am.getSDimMax();
        String species[] = am.getDim();
        int numSpecies = species.length;
        String coords[] = sDim.sDimCompute();
        // Equation data at domain level (sDimMax) and boundary level (sDimMax - 1); every
        // coefficient value array below has one entry per element of these.
        ApplEqu domainEqu = getEqu(sDimMax);
        ApplEqu boundaryEqu = getEqu(sDimMax - 1);
        int domainCount = domainEqu.length();
        int boundaryCount = boundaryEqu.length();
        boolean pseudo = am.isPseudo();
        String velocity[] = {
            "u", "v", "w"
        };
        // The last mass fraction is one minus the sum of the others
        String lastFraction = "1";
        // For species c1, c2, c3 with coords x and y, lastFraction becomes "1-c1-c2", and
        // lastDerivs[0] gets "-c1x-c2x" appended to its initial entry.
        String lastDerivs[] = FlApiUtil.zeroStringArray(1, sDimMax)[0];
        for(int i = 0; i < numSpecies - 1; i++)
        {
            lastFraction = lastFraction + "-" + species[i];
            for(int j = 0; j < sDimMax; j++)
                lastDerivs[j] = lastDerivs[j] + "-" + species[i] + coords[j];

        }

        addVar(species[numSpecies - 1], "Mass_fraction_C#" + species[numSpecies - 1], lastFraction);
        // The derivative of the dependent fraction is registered on boundaries and in the domain,
        // so either level can refer to it.
        for(int dim = sDimMax - 1; dim <= sDimMax; dim++)
        {
            for(int j = 0; j < sDimMax; j++)
                addVar(species[numSpecies - 1] + coords[j], dim, "Mass_fraction_C_derivative#" + species[numSpecies - 1] + "#" + coords[j], new String[] {
                    lastDerivs[j]
                });

        }

        String fractions[] = new String[numSpecies];
        System.arraycopy(species, 0, fractions, 0, numSpecies);
        // The last species is parenthesised so that appending "/M" divides the whole one-minus-sum
        // and not only its final term.
        fractions[numSpecies - 1] = "(" + lastFraction + ")";
        // g, the sum of every pairwise D_ij with i < j, is registered only for four or more
        // species; the M help variables and the default diffusivity branch refer to it.
        if(am.getDim().length > 3)
        {
            String diffSum = new String();
            for(int i = 0; i < numSpecies - 1; i++)
            {
                for(int j = i + 1; j < numSpecies; j++)
                    diffSum = diffSum + "+" + am.getAssign("D" + String.valueOf(i + 1) + String.valueOf(j + 1));

            }

            addVar("g", sDimMax, "Matrix_inversion_constant", new String[] {
                diffSum
            });
        }
        String molarSum = "";
        String moleFractions[] = new String[numSpecies];
        // molarSum is the sum of w_k/M_k with a leading "+". For three species it reads like
        // "+c1/M1+c2/M2+(1-c1-c2)/M3", where Mk stands for the assigned molecular weight name.
        for(int i = 0; i < numSpecies; i++)
            molarSum = molarSum + "+" + fractions[i] + "/" + am.getAssign("M_" + species[i]);

        for(int i = 0; i < numSpecies; i++)
        {
            // x_i = (w_i/M_i)/sum(w_k/M_k) converts mass to mole fraction; these expressions are
            // reused inside the diffusive flux gradients.
            moleFractions[i] = fractions[i] + "/" + am.getAssign("M_" + species[i]) + "/(" + molarSum + ")";
            addVar("x_" + species[i], sDimMax, "Mole_fraction_C#" + species[i], new String[] {
                moleFractions[i]
            });
        }

        String cMatrix[][] = FlApiUtil.zeroStringArray(numSpecies, numSpecies);
        String mMatrix[][] = FlApiUtil.zeroStringArray(numSpecies, numSpecies);
        // Only pairs with j <= i are visited. Off-diagonal entries are x_j*x_i/D_ji, mirrored so
        // that cMatrix is symmetric. Each diagonal entry appends minus every other C name in its
        // row, always with the smaller index first, e.g. C22 for three species gets "-C12-C23".
        for(int i = 0; i < numSpecies; i++)
        {
            for(int j = 0; j < i + 1; j++)
            {
                // M_ji is w_j*w_i/g minus the assigned C_ji name, not the C expression itself.
                mMatrix[j][i] = species[j] + "*" + species[i] + "/" + am.getAssign("g") + "-" + am.getAssign("C" + String.valueOf(j + 1) + String.valueOf(i + 1));
                if(i == j)
                {
                    for(int k = 0; k < numSpecies; k++)
                        if(k > i)
                            cMatrix[i][i] = cMatrix[i][i] + "-" + am.getAssign("C" + String.valueOf(i + 1) + String.valueOf(k + 1));
                        else
                        if(k < i)
                            cMatrix[i][i] = cMatrix[i][i] + "-" + am.getAssign("C" + String.valueOf(k + 1) + String.valueOf(i + 1));

                } else
                {
                    cMatrix[i][j] = "(" + am.getAssign("x_" + species[j]) + "*" + am.getAssign("x_" + species[i]) + ")/" + am.getAssign("D" + String.valueOf(j + 1) + String.valueOf(i + 1));
                    cMatrix[j][i] = cMatrix[i][j];
                }
                // Help variables M and C are registered only above three species, where
                // diffusivities are not written out in closed form.
                if(numSpecies > 3)
                {
                    addCoeffVar("M" + String.valueOf(j + 1) + String.valueOf(i + 1), sDimMax, "Help_variable", (int[])null, new String[] {
                        mMatrix[j][i]
                    });
                    if(i == j)
                        addCoeffVar("C" + String.valueOf(i + 1) + String.valueOf(i + 1), sDimMax, "Help_variable", (int[])null, new String[] {
                            cMatrix[i][i]
                        });
                    else
                        addCoeffVar("C" + String.valueOf(j + 1) + String.valueOf(i + 1), sDimMax, "Help_variable", (int[])null, new String[] {
                            cMatrix[i][j]
                        });
                }
            }

        }

        String denominator = new String();
        String diffusivity[][] = new String[numSpecies][numSpecies];
        String assigned[] = new String[species.length];
        for(int i = 0; i < assigned.length; i++)
            assigned[i] = am.getAssign(species[i]);

        // Explicit inverse for two and three species, generic expressions otherwise
        switch(numSpecies)
        {
        // With two species, DE11 = w2^2/C12, DE22 = w1^2/C12 and DE12 = DE21 = -w1*w2/C12, using
        // the assigned fraction names.
        case 2:
            diffusivity[0][0] = assigned[1] + "^2/(" + cMatrix[0][1] + ")";
            diffusivity[1][1] = assigned[0] + "^2/(" + cMatrix[0][1] + ")";
            diffusivity[0][1] = "-" + assigned[0] + "*" + assigned[1] + "/(" + cMatrix[0][1] + ")";
            diffusivity[1][0] = diffusivity[0][1];
            break;

        case 3:
            // The denominator C12*C13 + C12*C23 + C13*C23 is shared by all nine entries.
            denominator = "(" + cMatrix[0][1] + "*" + cMatrix[0][2] + "+" + cMatrix[0][1] + "*" + cMatrix[1][2] + "+" + cMatrix[0][2] + "*" + cMatrix[1][2] + ")";
            for(int i = 0; i < numSpecies; i++)
            {
                for(int j = i + 1; j < numSpecies; j++)
                {
                    // k is the index other than i and j, since 0+1+2 = 3: (0,1) gives 2, (0,2)
                    // gives 1, (1,2) gives 0.
                    int k = 3 - i - j;
                    diffusivity[i][j] = "(" + assigned[k] + "^2*" + cMatrix[i][j] + "-" + assigned[j] + "*(" + assigned[i] + "+" + assigned[k] + ")*" + cMatrix[i][k] + "-" + assigned[i] + "*(" + assigned[j] + "+" + assigned[k] + ")*" + cMatrix[j][k] + ")/" + denominator;
                    diffusivity[j][i] = diffusivity[i][j];
                }

                int allIndices[] = {
                    0, 1, 2
                };
                // first and second are the two indices other than i; the diagonal formula is
                // symmetric in them, so their order does not change the result.
                int others[] = FlArrayUtil.setdiff(allIndices, new int[] {
                    i
                });
                int first = others[0];
                int second = others[1];
                diffusivity[i][i] = "(" + assigned[second] + "^2*" + cMatrix[i][first] + "+" + assigned[first] + "^2*" + cMatrix[i][second] + "+(" + assigned[first] + "+" + assigned[second] + ")^2*" + cMatrix[first][second] + ")/" + denominator;
            }

            break;

        default:
            // Above three species, each DE_ij names N_ij with the mode's element suffix, minus g.
            // Only the upper triangle is built and then mirrored into the lower.
            String elemSuffix = ChemUtil.getElemSuffix(am);
            for(int i = 0; i < numSpecies; i++)
            {
                for(int j = i; j < numSpecies; j++)
                    diffusivity[i][j] = "N" + String.valueOf(i + 1) + String.valueOf(j + 1) + elemSuffix + "-" + am.getAssign("g");

            }

            for(int i = 0; i < numSpecies; i++)
            {
                for(int j = i + 1; j < numSpecies; j++)
                    diffusivity[j][i] = diffusivity[i][j];

            }

            break;
        }
        // All numSpecies^2 entries are registered, mirrored ones included, so flux expressions can
        // name any DE_ik directly.
        for(int i = 0; i < numSpecies; i++)
        {
            for(int j = 0; j < numSpecies; j++)
                addVar("DE" + String.valueOf(i + 1) + String.valueOf(j + 1), sDimMax, "Diffusivity", new String[] {
                    diffusivity[i][j]
                });

        }

        // One scaling value per domain group: Dts normally, udl in pseudo mode.
        String scaling[] = new String[domainCount];
        for(int i = 0; i < domainCount; i++)
            if(!pseudo)
                scaling[i] = domainEqu.get("Dts").get(i).get();
            else
                scaling[i] = domainEqu.get("udl").get(i).get();

        if(!pseudo)
            addCoeffVar("Dts", sDimMax, "Time_scaling_coefficient", am.getCoeffSpec(sDimMax, "Dts"), scaling);
        else
            addCoeffVar("udl", sDimMax, "Dimensionless_velocity", am.getCoeffSpec(sDimMax, "udl"), scaling);
        // Dij is read as a flattened numSpecies x numSpecies array at index numSpecies*j + i. With
        // three species, D12 (i=0, j=1) reads element 3 and D23 (i=1, j=2) reads element 7. Only
        // pairs i < j get a variable.
        CoeffSpec dijSpec = am.getCoeffSpec(sDimMax, "Dij");
        for(int i = 0; i < species.length - 1; i++)
        {
            for(int j = i + 1; j < species.length; j++)
            {
                String dijValues[] = new String[domainCount];
                for(int k = 0; k < domainCount; k++)
                    dijValues[k] = domainEqu.get("Dij").get(k).get(numSpecies * j + i);

                addCoeffVar("D" + String.valueOf(i + 1) + String.valueOf(j + 1), sDimMax, "Maxwell-Stefan_diffusion_coefficient", dijSpec, dijValues);
            }

        }

        // Per species and coordinate: gradient, diffusive, convective and total flux
        String fluxTerms[][][] = FlApiUtil.emptyStringArray(numSpecies, 4, sDimMax);
        // The diffusive term [1] is left with an open parenthesis after "rho*w*(" and the DE*d(x)
        // sum. The pressure and thermal terms that close it are appended where the coordinate and
        // 1-D diffusive fluxes are registered.
        for(int i = 0; i < numSpecies; i++)
        {
            String name = species[i];
            for(int j = 0; j < sDimMax; j++)
            {
                fluxTerms[i][0][j] = am.getAssign(name + coords[j]);
                fluxTerms[i][1][j] = fluxTerms[i][1][j] + "-" + am.getAssign("rho") + "*" + am.getAssign(name) + "*(";
                for(int k = 0; k < numSpecies; k++)
                    fluxTerms[i][1][j] = fluxTerms[i][1][j] + "+" + am.getAssign("DE" + String.valueOf(i + 1) + String.valueOf(k + 1)) + "*d(" + moleFractions[k] + "," + coords[j] + ")";

                fluxTerms[i][2][j] = am.getAssign("rho") + "*" + am.getAssign(name) + "*" + am.getAssign(velocity[j]);
                String suffix = "_" + coords[j];
                // In one dimension the suffix is dropped, so the total flux names dflux_name and
                // cflux_name, the 1-D variables registered below.
                if(sDimMax == 1)
                    suffix = "";
                fluxTerms[i][3][j] = am.getAssign("dflux_" + name + suffix);
                // Total flux is the diffusive flux name plus the convective one; in pseudo mode it
                // is the diffusive flux alone.
                if(!pseudo)
                    fluxTerms[i][3][j] = fluxTerms[i][3][j] + "+" + am.getAssign("cflux_" + name + suffix);
            }

        }

        String fluxNames[] = {
            "grad", "dflux", "cflux", "tflux"
        };
        // Both are indexed by species and then by position in fluxNames, so [1], [2] and [3] are
        // the diffusive, convective and total entries. bFlux entries are registered at boundary
        // level as normal fluxes.
        String sFlux[][] = ChemVarData.getSFlux(am, fluxNames, fluxTerms);
        String bFlux[][] = ChemVarData.getBFlux(am, fluxNames, fluxTerms);
        for(int i = 0; i < numSpecies; i++)
        {
            String name = species[i];
            // Coordinate components exist only above one dimension; in 1-D the single component is
            // the flux variable itself.
            if(sDimMax > 1)
            {
                for(int j = 0; j < sDimMax; j++)
                {
                    addVar("grad_" + name + "_" + coords[j], sDimMax, "Mass_fraction_gradient_Cx#" + name + ", " + coords[j], new String[] {
                        fluxTerms[i][0][j]
                    });
                    String dflux[] = new String[domainCount];
                    for(int k = 0; k < domainCount; k++)
                    {
                        dflux[k] = fluxTerms[i][1][j];
                        // Adds DE_im*(x_m - w_m)*d(P,coord)/P for each species m. Then it closes
                        // the open parenthesis and subtracts DiT*d(T,coord)/T. The string does not
                        // depend on k, so every domain group gets the same expression.
                        for(int m = 0; m < numSpecies; m++)
                            dflux[k] = dflux[k] + "+" + am.getAssign("DE" + String.valueOf(i + 1) + String.valueOf(m + 1)) + "*(" + am.getAssign("x_" + species[m]) + "-" + am.getAssign(species[m]) + ")" + "*d(" + am.getAssign("P") + "," + coords[j] + ")/" + am.getAssign("P");

                        dflux[k] = dflux[k] + ")-" + am.getAssign("DiT_" + name) + "*d(" + am.getAssign("T") + "," + coords[j] + ")/" + am.getAssign("T");
                    }

                    addVar("dflux_" + name + "_" + coords[j], sDimMax, "Diffusive_flux_Cx#" + name + ", " + coords[j], dflux);
                    if(!pseudo)
                    {
                        addVar("cflux_" + name + "_" + coords[j], sDimMax, "Convective_flux_Cx#" + name + ", " + coords[j], new String[] {
                            fluxTerms[i][2][j]
                        });
                        addVar("tflux_" + name + "_" + coords[j], sDimMax, "Total_flux_Cx#" + name + ", " + coords[j], new String[] {
                            fluxTerms[i][3][j]
                        });
                    }
                }

            }
            addVar("grad_" + name, sDimMax, "Mass_fraction_gradient_C#" + name, new String[] {
                sFlux[i][0]
            });
            if(sDimMax > 1)
                addVar("dflux_" + name, sDimMax, "Diffusive_flux_C#" + name, new String[] {
                    sFlux[i][1]
                });
            else
            {
                // The 1-D diffusive flux is built the same way along coords[0] and is not taken
                // from sFlux.
                String dflux[] = new String[domainCount];
                for(int j = 0; j < domainCount; j++)
                {
                    dflux[j] = fluxTerms[i][1][0];
                    for(int k = 0; k < numSpecies; k++)
                        dflux[j] = dflux[j] + "+" + am.getAssign("DE" + String.valueOf(i + 1) + String.valueOf(k + 1)) + "*(" + am.getAssign("x_" + species[k]) + "-" + am.getAssign(species[k]) + ")" + "*d(" + am.getAssign("P") + "," + coords[0] + ")/" + am.getAssign("P");

                    dflux[j] = dflux[j] + ")-" + am.getAssign("DiT_" + name) + "*d(" + am.getAssign("T") + "," + coords[0] + ")/" + am.getAssign("T");
                }

                addVar("dflux_" + name, sDimMax, "Diffusive_flux_C#" + name, dflux);
            }
            if(!pseudo)
            {
                addVar("cflux_" + name, sDimMax, "Convective_flux_C#" + name, new String[] {
                    sFlux[i][2]
                });
                addVar("tflux_" + name, sDimMax, "Total_flux_C#" + name, new String[] {
                    sFlux[i][3]
                });
            }
            // Normal fluxes live on boundaries, one dimension below the domain.
            addVar("ndflux_" + name, sDimMax - 1, "Normal_diffusive_flux_C#" + name, new String[] {
                bFlux[i][1]
            });
            if(!pseudo)
            {
                addVar("ncflux_" + name, sDimMax - 1, "Normal_convective_flux_C#" + name, new String[] {
                    bFlux[i][2]
                });
                addVar("ntflux_" + name, sDimMax - 1, "Normal_total_flux_C#" + name, new String[] {
                    bFlux[i][3]
                });
            }
            String thermalDiff[] = new String[domainCount];
            String molWeights[] = new String[domainCount];
            String rates[] = new String[domainCount];
            for(int j = 0; j < domainCount; j++)
            {
                thermalDiff[j] = domainEqu.get("DiT").get(j).get(i);
                molWeights[j] = domainEqu.get("M").get(j).get(i);
                // The last species gets no reaction rate, inward flux or boundary fraction
                // coefficient, since its fraction is derived from the others; its DiT and M are
                // still read.
                if(i != numSpecies - 1)
                    rates[j] = domainEqu.get("R").get(j).get(i);
            }

            addCoeffVar("DiT_" + name, sDimMax, "Multicomponent_thermal_diffusion_coefficient_" + name, am.getCoeffSpec(sDimMax, "DiT"), thermalDiff);
            addCoeffVar("M_" + name, sDimMax, "Molecular_weight_" + name, am.getCoeffSpec(sDimMax, "M"), molWeights);
            if(i != numSpecies - 1)
                addCoeffVar("R_" + name, sDimMax, "Reaction_rate_" + name, am.getCoeffSpec(sDimMax, "R"), rates);
            if(i != numSpecies - 1)
            {
                String inwardFlux[] = new String[boundaryCount];
                String boundaryFractions[] = new String[boundaryCount];
                for(int j = 0; j < boundaryCount; j++)
                {
                    // N and w0 take entry i of each boundary group's data.
                    inwardFlux[j] = boundaryEqu.get("N").get(j).get(i);
                    boundaryFractions[j] = boundaryEqu.get("w0").get(j).get(i);
                }

                addCoeffVar("N_" + name, sDimMax - 1, "Inward_flux_" + name, am.getCoeffSpec(sDimMax - 1, "N"), inwardFlux);
                addCoeffVar("w0_" + name, sDimMax - 1, "Mass_fraction_" + name, am.getCoeffSpec(sDimMax - 1, "w0"), boundaryFractions);
            }
        }

    }

    /**
     * Returns data only at domain level above one dimension, otherwise an empty Variables.
     * Descriptions and prefixes are collected per species: two in pseudo mode, four otherwise.
     * They are emitted grouped by quantity, first every gradient, then every diffusive flux and so
     * on. Components are prefix plus coordinate. In 2-D with coords x and y, species c's gradient
     * uses cx and cy, and its diffusive flux uses dflux_c_x and dflux_c_y.
     */
    public Variables getVectorPlotData(int i)
    {
        Variables variables;
        variables = new Variables();
        if(i == sDimMax && sDimMax != 1)
        {
            int numSpecies = chemApplMode.getDim().length;
            boolean pseudo = chemApplMode.isPseudo();
            String components[] = new String[sDimMax];
            String coords[] = sDim.sDimCompute();
            FlStringList descriptions = new FlStringList();
            FlStringList prefixes = new FlStringList();
            for(int k = 0; k < numSpecies; k++)
            {
                String s = chemApplMode.getDim()[k];
                descriptions.add("Mass_fraction_gradient_C#" + s);
                prefixes.add(s);
                descriptions.add("Diffusive_flux_C#" + s);
                prefixes.add("dflux_" + s + "_");
                if(!pseudo)
                {
                    descriptions.add("Convective_flux_C#" + s);
                    prefixes.add("cflux_" + s + "_");
                    descriptions.add("Total_flux_C#" + s);
                    prefixes.add("tflux_" + s + "_");
                }
            }

            // perSpecies is 2 or 4; offset + m picks quantity m of species n from the per-species
            // lists.
            int perSpecies = prefixes.size() / numSpecies;
            for(int m = 0; m < perSpecies; m++)
            {
                for(int n = 0; n < numSpecies; n++)
                {
                    int offset = n * perSpecies;
                    for(int c = 0; c < sDimMax; c++)
                        components[c] = prefixes.get(offset + m) + coords[c];

                    // components is overwritten on every pass, so a clone gives each entry its own
                    // array.
                    variables.set(descriptions.get(offset + m), components.clone());
                }

            }

        }
        return variables;
    }

    /**
     * At domain level the default is the first species' total flux, or its diffusive flux in
     * pseudo mode; other levels have no default.
     */
    public String getVectorPlotDefaults(int i)
    {
        if(i == sDimMax)
        {
            if(chemApplMode.isPseudo())
                return "Diffusive_flux_C#" + chemApplMode.getDim()[0];
            else
                return "Total_flux_C#" + chemApplMode.getDim()[0];
        }
        return null;
    }

    /**
     * Every level lists the species. The domain level adds gradients and fluxes, the boundary
     * level adds normal fluxes, and pseudo mode drops the convective and total ones. The list is
     * then reordered by ChemVarData.sortScalarPlotNames using the species count.
     */
    public String[] getScalarPlotNames(int i)
    {
        FlStringList names = new FlStringList();
        for(int j = 0; j < chemApplMode.getDim().length; j++)
        {
            boolean pseudo = chemApplMode.isPseudo();
            String s = chemApplMode.getDim()[j];
            names.add(s);
            if(i == sDimMax)
            {
                names.add("grad_" + s);
                names.add("dflux_" + s);
                if(!pseudo)
                {
                    names.add("cflux_" + s);
                    names.add("tflux_" + s);
                }
            } else
            if(i == sDimMax - 1)
            {
                names.add("ndflux_" + s);
                if(!pseudo)
                {
                    names.add("ncflux_" + s);
                    names.add("ntflux_" + s);
                }
            }
        }

        return ChemVarData.sortScalarPlotNames(names, chemApplMode.getDim().length).toArray();
    }

    /**
     * The first species is the default at every level.
     */
    public String getScalarPlotDefaults(int i)
    {
        return chemApplMode.getDim()[0];
    }

    /**
     * Each species is described as a mass fraction with all eight base-dimension powers zero, i.e.
     * dimensionless. Weak constraints are dimensioned as mass flux, multiplied by length in
     * axisymmetric geometry.
     */
    public Variables getDimDescr()
    {
        Variables variables = new Variables();
        for(int i = 0; i < chemApplMode.getDim().length; i++)
        {
            variables.set(chemApplMode.getAssign(chemApplMode.getDim()[i]), "", "Mass_fraction_C#" + chemApplMode.getDim()[i]);
            variables.setBaseDimPowers(chemApplMode.getDim()[i], new int[8]);
        }

        setWeakContraintDims(variables, chemApplMode.getSDim().isAxisymmetric() ? "mass flux times length" : "mass flux");
        return variables;
    }

    /**
     * Returns only the last species, the one the constructor defines as one minus the other
     * fractions.
     */
    public String[] getVarsEqualsDim(ApplMode am)
    {
        String dims[] = am.getDim();
        return (new String[] {
            dims[dims.length - 1]
        });
    }
}
