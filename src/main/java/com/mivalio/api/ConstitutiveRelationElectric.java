/*
 * Holds the single shared electric instance of the relation, set up with the electric coefficient
 * names, type values and HTML labels; only the scalar relation's formula is defined here.
 */
package com.mivalio.api;

/**
 * The electric constitutive relation: D = epsilon0*epsilonr*E, D = epsilon0*E + P, or
 * D = epsilon0*epsilonr*E + Dr, chosen by the coefficient elconstrel.
 */
public class ConstitutiveRelationElectric extends ConstitutiveRelation {

  /**
   * Created once when the class loads; the constructor is private, so Instance is the only way to
   * reach it.
   */
  private static final ConstitutiveRelationElectric INSTANCE = new ConstitutiveRelationElectric();

  private ConstitutiveRelationElectric() {
    super("elconstrel", "epsilonr", "P", "Dr", "epsilon0", "E", "D", new String[] {"epsr", "P", "Dr"},
        new String[] {"#<html><b>D</b> = \u03b5<sub>0</sub>\u03b5<sub>r</sub><b>E</b>",
            "#<html><b>D</b> = \u03b5<sub>0</sub><b>E</b> + <b>P</b>",
            "#<html><b>D</b> = \u03b5<sub>0</sub>\u03b5<sub>r</sub><b>E</b> + <b>D</b><sub>r</sub>"},
        new String[] {"Electric_polarization", "Remanent_displacement"},
        new String[] {"electric displacement", "electric displacement"}, "Electric_displacement_x");
  }

  public static ConstitutiveRelationElectric Instance() {
    return INSTANCE;
  }

  /**
   * Builds epsilon0*E + P as text. For example, c0 = eps0, field = Ex and vec = Px give
   * eps0*Ex+Px, with no parentheses around the result.
   */
  protected String scalarExpr(String c0, String field, String vec) {
    return c0 + "*" + field + "+" + vec;
  }
}
