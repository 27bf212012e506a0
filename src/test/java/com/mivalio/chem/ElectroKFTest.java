/*
 * Checks the electrokinetic mode: migration in a given potential appears in al alongside
 * non-conservative convection in be. Flux variables combine diffusion, convection and migration.
 * The pseudo variant drops convection, keeps migration and gets a time term scaled by udl.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

import org.junit.jupiter.api.Test;

/** Electrokinetic flow: convection, diffusion and migration in a given potential. */
class ElectroKFTest {

    @Test
    void ionsMigrateInThePotentialGradient() throws Exception {
        ElectroKF m = mode(ElectroKF.class, "2D");
        Fem fem = fem(square(), m);
        set(m, 2, "V", 0, "phi");
        set(m, 2, "z", 0, "-2");
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        // Migration enters al as z*um*F times the potential gradient, one entry per coordinate.
        assertEquals("0+1*(z_c_chekf*um_c_chekf*F_chekf*gradpot_c_x_chekf),0+1*(z_c_chekf*um_c_chekf*F_chekf*gradpot_c_y_chekf)",
                     row(d, "al", 0, 0));
        assertEquals("1*u_c_chekf,1*v_c_chekf", row(d, "be", 0, 0), "non-conservative convection");
        // With V = phi, the potential gradient variable is d(phi,x).
        assertEquals("d(phi,x)", var(d, "gradpot_c_x_chekf", 0));
        assertEquals("(-2)", var(d, "z_c_chekf", 0));
        assertEquals("-z_c_chekf*um_c_chekf*F_chekf*c*gradpot_c_x_chekf", var(d, "mflux_c_x_chekf", 0));
        // The total flux is the sum of the diffusive, convective and migration fluxes.
        assertEquals("dflux_c_x_chekf+cflux_c_x_chekf+mflux_c_x_chekf", var(d, "tflux_c_x_chekf", 0));
        // The Faraday constant is defined as a scalar variable of the model.
        assertEquals("96485.3415", fem.getVar().getScalarValue("F_chekf"));

        ElectroKFPseudo p = mode(ElectroKFPseudo.class, "2D");
        fem = fem(square(), p);
        fem.multiphysics();
        d = fem.getEqu(2);
        // The pseudo variant has -1*0 where convection would be, followed by the same migration
        // term.
        assertEquals("-1*0+1*(z_c_chekfp*um_c_chekfp*F_chekfp*gradpot_c_x_chekfp),-1*0+1*(z_c_chekfp*um_c_chekfp*F_chekfp*gradpot_c_y_chekfp)",
                     row(d, "al", 0, 0), "pseudo: migration without convection");
        assertEquals("1*udl_c_chekfp", at(d, "da", 0, 0, 0));
    }
}
