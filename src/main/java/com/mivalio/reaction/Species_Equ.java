package com.mivalio.reaction;

/**
 * Names of the variables in the species equations: a quantity and a species name joined by an
 * underscore, as c_A (concentration) or F_A (molar flow). Appending t gives the time derivative,
 * as c_At.
 */
public class Species_Equ {
    private final String[] names;

    Species_Equ(String[] names) {
        this.names = names;
    }

    public String getVarName(String quantity, int species) {
        return quantity + "_" + names[species];
    }
}
