package com.mivalio.em;

import static com.mivalio.em.EmModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;

import org.junit.jupiter.api.Test;

/** Mixed mode from its navigator entry: the harmonic quasi-statics biased by conductive media DC. */
class MixedModeJobsTest {

    @Test
    void theMixedModeEntryBiasesTheHarmonicModeByTheDcMode() throws Exception {
        ApplMode[] m = modes("3D", "quasistatics_dcbias");
        Fem fem = model("3D", m);
        couple("3D", "quasistatics_dcbias", m);
        assertEquals("emdc", m[1].getProp("biasapplmode").get());
        ((AcdcApplMode) m[1]).verifyProp(fem); // Physics > Application Mode Properties
        assertEquals(m[0], ((AcdcApplMode) m[1]).getBiasApplMode());
        assertEquals("sigmaxx_emdc", var(fem.multiphysics(), 3, "sigmaxx_emqvw", 0));
    }
}
