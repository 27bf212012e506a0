/*
 * Builds RF application modes from their navigator entries through the EmModels helpers, groups
 * the boundaries and sets their types. Each test then runs fem.multiphysics() and compares the
 * generated text: shape functions, weak and dweak terms, coefficients, constraints, variables and
 * plot data. multiphysics returns the Fem that carries the generated equations. Each test
 * therefore edits settings on the mode beforehand, reassigns fem and reads from the result. Every
 * generated name ends in the mode's suffix, such as _rfw or _rfwe, and the expected strings depend
 * on it.
 */
package com.mivalio.em;

import static com.mivalio.em.EmModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The RF modes as the model navigator creates them: settings set in their ApplEqu, the equation
 * step run, the weak forms, constraints and variables it writes checked.
 */
class RfModesTest {

    @Test
    void electromagneticWavesIn3DIsTheCurlCurlEquationOnVectorElements() throws Exception {
        ApplMode rfw = mode("3D", "em_waves_harm");
        Fem fem = model("3D", rfw);
        ApplEqu bnd = rfw.getEqu(2);
        // Six faces fall into five groups: faces 5 and 6 share group 4, and each other face has
        // its own group, matching the five types set below.
        bnd.setInd(new int[] {0, 1, 2, 3, 4, 4});
        set(bnd, "type", 0, "E0");
        set(bnd, "type", 1, "H0");
        set(bnd, "type", 2, "SC");
        set(bnd, "type", 3, "IM");
        set(bnd, "type", 4, "E");
        set(bnd, "E0", 4, "0", "0", "1");
        fem = fem.multiphysics();
        // Level 3 is the 3D domain, solved with order-2 curl elements over Ex, Ey and Ez.
        assertEquals("shcurl(2,{'Ex','Ey','Ez'})", value(fem, 3, "shape", 0));
        assertEquals("-dVol_rfw*mu0_rfw*(jomega_rfw*((Jdx_rfw+Jix_rfw)*(test(depEx_rfw))+(Jdy_rfw+Jiy_rfw)*(test(depEy_rfw))"
                     + "+(Jdz_rfw+Jiz_rfw)*(test(depEz_rfw)))-((jwHx_rfw)*(test(curlEx))+(jwHy_rfw)*(test(curlEy))+(jwHz_rfw)*(test(curlEz))))",
                     value(fem, 3, "weak", 0));
        assertEquals("jomega_rfw*Dx_rfw", var(fem, 3, "Jdx_rfw", 0));
        // H comes from B through the inverse relative permeability tensor, here its x row, divided
        // by mu0.
        assertEquals("(+murinvxx_rfw*jwBx_rfw+murinvxy_rfw*jwBy_rfw+murinvxz_rfw*jwBz_rfw)/mu0_rfw", var(fem, 3, "jwHx_rfw", 0));
        // Perfect electric conductor and a given field constrain the tangential field.
        String constr = elems(fem, "elsconstr");
        // Group 0 constrains the tangential field to zero. Group 4 constrains it to E0 = (0, 0, 1)
        // minus that field's normal part, which is why nz*(1) appears.
        assertTrue(constr.contains("(tEx-(0),tEy-(0),tEz-(0)), (0), (0), (0), (tEx-((0)-(nx_rfw*(0)+ny_rfw*(0)+nz_rfw*(1))*nx_rfw),"), constr);
        assertEquals("0", valueAt(fem, 2, "weak", 1));
        assertTrue(valueAt(fem, 2, "weak", 2).startsWith("-dVolbnd_rfw*j*k_rfw*(tEx-(2*("), valueAt(fem, 2, "weak", 2));
        assertTrue(valueAt(fem, 2, "weak", 3).startsWith(
            "-dVolbnd_rfw*jomega_rfw*sqrt(mu0_rfw*murbnd_rfw*(epsilon0_rfw*epsilonrbnd_rfw-j*sigmabnd_rfw/omega_rfw))*(tEx-"),
            valueAt(fem, 2, "weak", 3));
    }

    @Test
    void rectangularPortsAreFoundAtEveryEquationStep() throws Exception {
        ApplMode rfw = mode("3D", "em_waves_harm");
        Fem fem = model("3D", rfw);
        ApplEqu bnd = rfw.getEqu(2);
        // Face 1 is group 1 and face 6 is group 2; the other faces stay in group 0.
        bnd.setInd(new int[] {1, 0, 0, 0, 0, 2});
        for (int g = 1; g <= 2; g++) {
            set(bnd, "type", g, "port");
            set(bnd, "portnr", g, "" + g);
            set(bnd, "modespec", g, "rect");
            set(bnd, "modenum", g, "10");
        }
        set(bnd, "inport", 1, "1");
        // the settings dialog's step, then the solve's
        fem.multiphysics();
        // Only the second multiphysics result is kept, and S21 must still be defined from port 2's
        // integral after the step has run twice.
        fem = fem.multiphysics();
        assertEquals("S_parameter_integral_2_g1_rfw", fem.getVar().getScalarValue("S21_rfw"));
    }

    @Test
    void inPlaneTeWavesSolveForTheOutOfPlaneElectricField() throws Exception {
        ApplMode rfwe = mode("2D", "in_plane_waves_TE_harm");
        Fem fem = model("2D", rfwe);
        ApplEqu bnd = rfwe.getEqu(1);
        // In 2D the boundary level is 1, and each of the four edges gets its own group.
        bnd.setInd(new int[] {0, 1, 2, 3});
        set(bnd, "type", 0, "E0");
        set(bnd, "type", 1, "H0");
        set(bnd, "type", 2, "SC");
        set(bnd, "type", 3, "E");
        set(bnd, "E0", 3, "0", "0", "1");
        fem = fem.multiphysics();
        // Only the out-of-plane Ez is solved, with order-2 Lagrange elements.
        assertEquals("shlag(2,'Ez')", value(fem, 2, "shape", 0));
        assertEquals("-dVol_rfwe*mu0_rfwe*(jomega_rfwe*(Jdz_rfwe+Jiz_rfwe)*(test(depEz_rfwe))"
                     + "-((jwHx_rfwe)*(test(curlEx_rfwe))+(jwHy_rfwe)*(test(curlEy_rfwe))))", value(fem, 2, "weak", 0));
        // curlEx reduces to the y derivative of Ez.
        assertEquals("Ezy", var(fem, 2, "curlEx_rfwe", 0));
        assertEquals("Ez", var(fem, 2, "depEz_rfwe", 0));
        // At group 0, h = 1 and r = 0 fix Ez = 0. Group 1 has h = 0 and no constraint. Group 3
        // fixes Ez to E0z.
        assertEquals("1", valueAt(fem, 1, "h", 0));
        assertEquals("0", valueAt(fem, 1, "r", 0));
        assertEquals("0", valueAt(fem, 1, "h", 1));
        assertEquals("1", valueAt(fem, 1, "h", 3));
        assertEquals("0+E0z_rfwe", valueAt(fem, 1, "r", 3));
        // The scattering edge gets a q term proportional to jomega sqrt(epsilon0 mu0 epsilonr).
        assertTrue(valueAt(fem, 1, "q", 2).startsWith("dVolbnd_rfwe*(jomega_rfwe*sqrt(epsilon0_rfwe*mu0_rfwe)*sqrt((epsilonr_rfwe))"),
                   valueAt(fem, 1, "q", 2));
        // One initial value for the one dependent variable.
        assertEquals(1, fem.getEqu(2).get("init").get(0).length());
    }

    @Test
    void axisymmetricWavesWeighTheEquationsWithTheRadiusAndHaveAnAxisCondition() throws Exception {
        ApplMode rfwe = mode("axi2d", "in_plane_waves_TE_harm");
        Fem fem = model("axi2d", rfwe);
        ApplEqu bnd = rfwe.getEqu(1);
        // Edge 1 is the axis, in group 0; edges 2 to 4 share group 1.
        bnd.setInd(new int[] {0, 1, 1, 1});
        set(bnd, "type", 0, "ax");
        set(bnd, "type", 1, "H0");
        fem = fem.multiphysics();
        assertEquals("shlag(2,'Ephi')", value(fem, 2, "shape", 0));
        // Volume terms carry the radius: dVol is Sr times detJ, and Sr is r.
        assertEquals("Sr_rfwe*detJ_rfwe", var(fem, 2, "dVol_rfwe", 0));
        assertEquals("r", var(fem, 2, "Sr_rfwe", 0));
        // With Ephi as the unknown, the radial curl component is minus its z derivative.
        assertEquals("-Ephiz", var(fem, 2, "curlEr_rfwe", 0));
        assertTrue(value(fem, 2, "weak", 0).startsWith("-dVol_rfwe*mu0_rfwe*(jomega_rfwe*(Jdphi_rfwe+Jiphi_rfwe)*(test(depEphi_rfwe))"),
                   value(fem, 2, "weak", 0));
        assertEquals("1", valueAt(fem, 1, "h", 0));
        // The axis condition fixes Ephi to 0 through h = 1 and r = 0.
        assertEquals("0", valueAt(fem, 1, "r", 0));
        assertEquals("0", valueAt(fem, 1, "h", 1));
    }

    @Test
    void perpendicularTeWavesAreAModeAnalysisOfTheOutOfPlaneMagneticField() throws Exception {
        ApplMode rfwev = mode("2D", "perp_waves_TE_mode");
        Fem fem = model("2D", rfwev);
        set(rfwev.getEqu(2), "n", 0, "2");
        ApplEqu bnd = rfwev.getEqu(1);
        bnd.setInd(new int[] {0, 1, 1, 1});
        set(bnd, "type", 0, "E0");
        set(bnd, "type", 1, "H0");
        fem = fem.multiphysics();
        // Here the unknown is Hz, with order-2 Lagrange elements.
        assertEquals("shlag(2,'Hz')", value(fem, 2, "shape", 0));
        // The domain coefficients are written in terms of n, and the 2 set above shows up as nxx.
        assertEquals("1/(n_rfwev^2)", value(fem, 2, "c", 0));
        assertEquals("1/c0_rfwev^2*jomega_rfwev^2", value(fem, 2, "a", 0));
        assertEquals("-1/(n_rfwev^2)", value(fem, 2, "ea", 0));
        assertEquals("2", var(fem, 2, "nxx_rfwev", 0));
        // The mode's alpha is minus the eigenvalue lambda.
        assertEquals("-lambda", fem.getVar().getScalarValue("alpha_rfwev"));
        // With Hz as the unknown, group 0 (E0) gets h = 0 and group 1 (H0) gets h = 1, the reverse
        // of the in-plane case above.
        assertEquals("0", valueAt(fem, 1, "h", 0));
        assertEquals("1", valueAt(fem, 1, "h", 1));
    }

    @Test
    void hybridModeWavesKeepTheElementTabsShapeFunctions() throws Exception {
        ApplMode rfwv = mode("2D", "perp_waves_hybrid_mode");
        Fem fem = model("2D", rfwv);
        // The mode's own second shape entry is read before the equation step and must come through
        // multiphysics unchanged.
        String shape = rfwv.getEqu(2).get("shape").get(0).getPlain(0)[1];
        fem = fem.multiphysics();
        assertEquals("shlag(2,'hz')", shape);
        assertEquals(shape, fem.getEqu(2).get("shape").get(0).getPlain(0)[1]);
    }

    @Test
    void boundaryModeAnalysisIn3DSolvesForTheModeOnTheBoundaries() throws Exception {
        ApplMode rfwb = mode("3D", "bnd_TE_mode");
        // In 3D this mode lives on boundaries, so its equations are at level 2.
        Fem fem = model("3D", rfwb).multiphysics();
        assertEquals("shlag(2,'hn')", value(fem, 2, "shape", 0));
        assertEquals("1*k0_rfwb^2*hn*hn_test-(hnTx*hnTx_test+hnTy*hnTy_test+hnTz*hnTz_test)/(n_rfwb^2)", value(fem, 2, "weak", 0));
        assertEquals("hntt*hn_test/(n_rfwb^2)", value(fem, 2, "dweak", 0));
        assertEquals("-lambda", fem.getVar().getScalarValue("alpha_rfwb"));
    }

    @Test
    void boundaryModeAnalysisIn2DSolvesForTheModeOnTheEdgesWithItsShapeFunctions() throws Exception {
        // In 2D the mode lives on edges, at level 1.
        Fem te = model("2D", mode("2D", "bnd_TE_mode")).multiphysics();
        assertEquals("shlag(2,'Ez')", value(te, 1, "shape", 0));
        assertEquals("-dVol_rfwb*mu0_rfwb*jomega_rfwb*(jomega_rfwb*(Dz_rfwb)*(test(Ez))+(Jiz_rfwb)*(test(Ez))"
                     + "-(alpha_rfwb*((tHx_rfwb)*(test((ny)*(Ez)))+(tHy_rfwb)*(test(-((nx)*(Ez)))))"
                     + "+(((nx)*(Hn_rfwb))*(test(EzTy))+((ny)*(Hn_rfwb))*(test(-(EzTx))))))", value(te, 1, "weak", 0));
        // The tangential H is derived from Ez through alpha and the edge normal.
        assertEquals("alpha_rfwb/(j*omega_rfwb*mu_rfwb)*(ny)*(Ez)", var(te, 1, "tHx_rfwb", 0));
        // The TM mode keeps its shape functions for Hz.
        Fem tm = model("2D", mode("2D", "bnd_TM_mode")).multiphysics();
        assertEquals("shlag(2,'Hz')", value(tm, 1, "shape", 0));
    }

    @Test
    void scatteredElectricWavesPlotTheMagneticFieldAndTheTangentialScatteredMagneticField() throws Exception {
        ApplMode rfw = mode("3D", "em_waves_scatter");
        // The equation step runs first, but the vector plot data is read from the mode, not from
        // the returned Fem.
        model("3D", rfw).multiphysics();
        // Not the dependent variables scEx.. nor the total field's tHx..
        assertEquals("[Hx, Hy, Hz]", Arrays.toString(rfw.getVarData().getVectorPlotData(3).getVectorValue("Magnetic_field")));
        assertEquals("[tscHx, tscHy, tscHz]",
                     Arrays.toString(rfw.getVarData().getVectorPlotData(2).getVectorValue("Tangential_scattered_magnetic_field")));
    }
}
