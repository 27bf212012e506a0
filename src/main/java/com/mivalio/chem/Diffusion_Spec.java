/*
 * Describes the coefficient specs for a diffusion mode with nSpec species, and the value sets that
 * the dialogs may offer. The constructor stores the anisotropy helper and registers the
 * mass-transport specs. The lookup methods then answer per dimension level n, comparing it with
 * the highest space dimension and with the level one below the space-dimension count.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class Diffusion_Spec extends ChemSpec {

    /**
     * Kept so that getValidValues can still answer for the anisotropy type variable after
     * construction.
     */
    private Anisotropy anisotropy;

    public Diffusion_Spec(int n, int nSpec, Anisotropy anisotropicDiff,
                          ChemApplMode appl) {
        super(n, nSpec);
        anisotropy = anisotropicDiff;
        addMassTransportSpecs(appl, anisotropicDiff, n, nSpec);
    }

    public String[] oldCoefficients(ApplMode appl, int n) {
        // The inner else binds to the inner if, so the outer else-if is reached only when n
        // differs from getSDimMax. With a single space dimension, the tensor and type entries are
        // left out.
        if (n == appl.getSDimMax())
            if (appl.getNSDims() == 1)
                return new String[]{"Di", "Ri", "Q"};
            else
                return new String[]{"Di", "Ditensor", "Ditype", "Ri", "Q"};
        else if (n == appl.getNSDims() - 1)
            return new String[]{"q", "g", "c"};
        else
            return new String[0];
    }

    public String[] getDomainDiffValues(ApplMode appl, int n) {
        // Only the level one below the space-dimension count reports "type" as a value that
        // differs per domain.
        if (n == appl.getNSDims() - 1)
            return new String[]{"type"};
        else
            return new String[0];
    }

    public String[][] getValidValues(ApplMode appl, int n, String var, int c) {
        // For "type", c picks the list. Case 50 is case 3 plus a thin-boundary-layer entry. Any
        // other c falls out of the switch and returns null.
        if (var.equals("type"))
            switch (c) {
            case 0:
                FlStringList letters = new FlStringList(new String[]{"C", "N",
                    "N0"});
                FlStringList text = new FlStringList(new String[]{"Concentration",
                    "Flux", "Insulation/Symmetry"});
                // Axial symmetry is offered only on axisymmetric geometry, which gives four
                // choices instead of three.
                if (appl.getSDim().isAxisymmetric()) {
                    letters.add("ax");
                    text.add("Axial_symmetry");
                }
                return new String[][]{letters.toArray(), text.toArray()};
            case 50:
                return new String[][]{new String[]{"C", "dN", "cont", "tl"},
                                      new String[]{"Concentration", "Flux_discontinuity",
                                                   "Continuity", "Thin_boundary_layer"}};
            case 3:
                return new String[][]{new String[]{"C", "dN", "cont"},
                                      new String[]{"Concentration", "Flux_discontinuity",
                                                   "Continuity"}};
            }
        else if (appl.getNSDims() > 1 && var.equals(anisotropy.getType())) {
            // Anisotropy type choices are offered only when there is more than one space
            // dimension.
            return anisotropy.validTypeValues();
        }
        // Null means no restricted value set for this variable and case.
        return null;
    }
}
