package com.mivalio.em;

import static com.mivalio.em.EmModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Mixed-mode biasing: the 3D harmonic quasi-statics mode of the navigator, biased by a static
 * mode of the model, takes the coefficients that mode couples.
 */
class BiasingJobsTest {

    @Test
    void aHarmonicModeBiasedByElectrostaticsTakesItsPermittivity() throws Exception {
        ApplMode es = mode("3D", "electrostatics");
        ApplMode qs = mode("3D", "quasistatics");
        Fem fem = model("3D", es, qs);
        set(qs.getEqu(3), "epsilonr", 0, "2");
        assertEquals("2", var(fem.multiphysics(), 3, "epsilonrxx_emqvw", 0)); // no bias: its own

        ((AcdcApplMode) qs).verifyProp(fem); // Physics > Application Mode Properties
        qs.getProp("biasapplmode").set("emes");
        fem = fem.multiphysics();
        assertEquals("epsilonrxx_emes", var(fem, 3, "epsilonrxx_emqvw", 0));
        assertEquals("epsilonrzy_emes", var(fem, 3, "epsilonrzy_emqvw", 0));
    }

    /** The bias choices are the static modes of the model that bias with a spec, itself never. */
    @Test
    void theBiasChoicesFollowTheModesOfTheModel() throws Exception {
        ApplMode qs = mode("3D", "quasistatics");
        ApplMode es = mode("3D", "electrostatics");
        ApplMode dc = mode("3D", "condmediaDC");
        ApplMode nc = mode("3D", "magnetostatics_nocurr"); // static, but no biasing spec
        ((AcdcApplMode) qs).verifyProp(model("3D", es, nc, qs, dc));
        assertEquals(List.of("none", "emes", "emdc"), Arrays.asList(qs.getProp("biasapplmode").getValues()));
        qs.getProp("biasapplmode").set("emdc");
        assertEquals(dc, ((AcdcApplMode) qs).getBiasApplMode());

        ((AcdcApplMode) qs).verifyProp(model("3D", es, qs)); // emdc is gone: back to none
        assertEquals(List.of("none", "emes"), Arrays.asList(qs.getProp("biasapplmode").getValues()));
        assertEquals("none", qs.getProp("biasapplmode").get());
        assertEquals(null, ((AcdcApplMode) qs).getBiasApplMode());
    }
}
