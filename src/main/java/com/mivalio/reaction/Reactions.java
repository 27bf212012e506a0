package com.mivalio.reaction;

/**
 * The reactions of a reaction model: stoichiometric coefficients with one row per reaction and one
 * column per species (negative for reactants, positive for products).
 */
public class Reactions {
    private final double[][] stoich;
    private final int nSpecies;

    public Reactions(double[][] stoich, int nSpecies) {
        this.stoich = stoich;
        this.nSpecies = nSpecies;
    }

    /**
     * Indices of the species that take part in no reaction (all coefficients zero). Their
     * concentrations change only through feed and outflow, never by reaction.
     */
    public int[] getInertSpecies() {
        int[] inert = new int[nSpecies];
        int n = 0;
        for (int s = 0; s < nSpecies; s++) {
            boolean reacts = false;
            for (int r = 0; r < stoich.length && !reacts; r++)
                reacts = stoich[r][s] != 0;
            if (!reacts)
                inert[n++] = s;
        }
        int[] res = new int[n];
        System.arraycopy(inert, 0, res, 0, n);
        return res;
    }
}
