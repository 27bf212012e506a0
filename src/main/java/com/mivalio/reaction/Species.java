package com.mivalio.reaction;

/**
 * The species of a reaction model, by name in model order.
 */
public class Species {
    private final String[] names;

    public Species(String[] names) {
        this.names = names;
    }

    /** Indices of all species, 0 to n-1. */
    public int[] getIndices() {
        int[] idx = new int[names.length];
        for (int i = 0; i < idx.length; i++)
            idx[i] = i;
        return idx;
    }

    /** The variable names of the species equations. */
    public Species_Equ getEquationNames() {
        return new Species_Equ(names);
    }
}
