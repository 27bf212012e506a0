package com.mivalio.em.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFem;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.Rect;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Importing SPICE netlists into a model (the scripting form of the import): the circuit's
 * devices, models and subcircuits become the model's constants and circuit equations, and the
 * import writes its MATLAB text.
 */
class SpiceImportTest {

    /** A model of an electrostatics mode on the unit square, to import circuits into. */
    private static XFem model() throws Exception {
        int t = Arrays.asList(SDim.sDimTypesShort).indexOf("2D");
        Fem fem = new Fem("geom1", new SDim(t));
        fem.setGeomInfo(new GeomInfo(new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null), null));
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(t))
            if (e.node.getTag().equals("electrostatics"))
                for (ApplMode m : ModelNavigator.createModes(e, t))
                    fem.addAppl(m);
        XFem xfem = new XFem();
        xfem.setFem(fem);
        return xfem;
    }

    /** Imports the netlist into the model and adds its fields; the circuit equations as text. */
    private static String importInto(XFem xfem, String netlist, boolean ac) throws Exception {
        SpiceImport si = new SpiceImport(xfem);
        si.setAC(ac);
        si.importNetlist(netlist, new Repository());
        si.appendFields();
        return xfem.getODEEquations().values().toString();
    }

    @Test
    void aNetlistBecomesTheCircuitsConstantsAndEquationsAndItsMatlabText() throws Exception {
        String netlist = "* RC circuit\n.TEMP 30\nV1 1 0 5\nR1 1 2 1k\nC1 2 0 1u\n"
                         + ".SUBCKT DIV A B\nRA A B 2k\n.ENDS\nX1 2 0 DIV\n.END\n";
        XFem xfem = model();
        String eqs = importInto(xfem, netlist, false);
        assertEquals("1.602E-19[C]", xfem.getConst().getScalarValue("qe_cir"));
        assertEquals("30.0[K]+273.15[K]", xfem.getConst().getScalarValue("T_cir"));
        assertEquals("2*pi*freq_cir", xfem.getConst().getScalarValue("omega_cir"));
        assertEquals("5.0", xfem.getConst().getScalarValue("sim_V1_ARG"));
        assertEquals("1000.0", xfem.getConst().getScalarValue("sim_R1_VALUE"));
        assertEquals("1.0E-6", xfem.getConst().getScalarValue("sim_C1_VALUE"));
        // The subcircuit's resistor is named after the instance.
        assertEquals("2000.0", xfem.getConst().getScalarValue("sim_X1_RA_VALUE"));
        assertTrue(eqs.contains("sim_R1_VALUE*sim_R1_i-(sim_R1_v)"), eqs);
        assertTrue(eqs.contains("sim_C1_i-(sim_C1_VALUE*d(sim_C1_v,t))"), eqs);
        assertTrue(eqs.contains("sim_V1_v-(sim_V1_ARG)"), eqs);
        assertTrue(eqs.contains("sim_X1_RA_VALUE*sim_X1_RA_i-(sim_X1_RA_v)"), eqs);
        // Node 2 joins R1, C1 and the subcircuit's first pin: equal potentials, currents summing to 0.
        assertTrue(eqs.contains("+sim_R1_n_i+sim_C1_p_i+sim_X1_RA_p_i"), eqs);
        assertTrue(eqs.contains("0-(sim_GROUND_p_v)"), eqs);
        assertEquals(xfem.getODENames().length, xfem.getODEEquations().size());

        // The time-harmonic form of the capacitor.
        String harmonic = importInto(model(), netlist, true);
        assertTrue(harmonic.contains("sim_C1_i-(sim_C1_VALUE*j*omega_cir*sim_C1_v)"), harmonic);

        SpiceImport script = new SpiceImport(model());
        script.importNetlist(netlist, new Repository());
        String matlab = script.toMatlab("fem");
        assertTrue(matlab.contains("fem.const.sim_R1_VALUE = '1000.0';\n"), matlab);
        assertTrue(matlab.contains("fem.appl{1}.mode.class = 'EmElectrostatics';\n"), matlab);
        assertTrue(matlab.endsWith("clear mphfem;\n"), matlab);
    }

    @Test
    void aLoneContinuationSignAddsNothingAndALoneLetterIsASyntaxError() throws Exception {
        XFem xfem = model();
        importInto(xfem, "* lone plus\nV1 1 0 5\n+\nR1 1 0 1k\n.END\n", false);
        assertEquals("1000.0", xfem.getConst().getScalarValue("sim_R1_VALUE"));
        FlException e = assertThrows(FlException.class, () -> importInto(model(), "* lone letter\nV1 1 0 5\nR\n.END\n", false));
        assertTrue(e.getMessage().contains("Syntax_error_in_statement_x#R"), e.getMessage());
    }

    @Test
    void bipolarAndMosModelsBuildTheTransistorsOfTheirType() throws Exception {
        String netlist = "* transistors\n.MODEL QMOD NPN\n.MODEL MMOD NMOS\nV1 1 0 5\n"
                         + "Q1 1 2 0 QMOD\nM1 1 2 0 0 MMOD\nR1 2 0 1k\n.END\n";
        XFem xfem = model();
        String eqs = importInto(xfem, netlist, false);
        // An NPN model makes a bipolar transistor: base-emitter and base-collector junctions.
        assertEquals("100", xfem.getConst().getScalarValue("sim_Q1_BF"));
        assertTrue(Arrays.asList(xfem.getODENames()).containsAll(Arrays.asList("sim_Q1_ibe_v", "sim_Q1_ibc_v", "sim_Q1_ice_i")));
        assertTrue(eqs.contains("exp(sim_Q1_ibe_v/(sim_Q1_NF*sim_Q1_VT))"), eqs);
        // An NMOS model makes a MOS transistor: drain-source, gate-source and bulk-source branches.
        assertEquals("2E-5", xfem.getConst().getScalarValue("sim_M1_KP"));
        assertTrue(Arrays.asList(xfem.getODENames()).containsAll(Arrays.asList("sim_M1_ds_i", "sim_M1_gs_v", "sim_M1_bs_v")));
    }

    @Test
    void aModelStatementReadsItsNameTypeAndParameters() throws Exception {
        XFem xfem = model();
        String eqs = importInto(xfem, "* diode\n.MODEL DMOD D (IS=1E-12 N=2)\nV1 1 0 5\nD1 1 0 DMOD\n.END\n", false);
        assertEquals("1.0E-12", xfem.getConst().getScalarValue("sim_D1_IS"));
        assertEquals("2.0", xfem.getConst().getScalarValue("sim_D1_N"));
        assertEquals("0.5", xfem.getConst().getScalarValue("sim_D1_M"));
        assertTrue(eqs.contains("sim_D1_d_i-(sim_D1_AREA*sim_D1_IS*(exp(sim_D1_d_v/(sim_D1_N*sim_D1_VT))-1))"), eqs);
    }

    @Test
    void controlledSourcesReadTheirControlFromAnotherDeviceOrAPairOfNodes() throws Exception {
        XFem xfem = model();
        String eqs = importInto(xfem, "* sources\nV1 1 0 5\nR1 1 0 1\nE1 2 0 1 0 2\nR2 2 0 1\nF1 3 0 V1 3\nR3 3 0 1\n.END\n", false);
        // Current controlled: the control is the current of the device named V1.
        assertTrue(eqs.contains("sim_F1_ctrl-(sim_V1_i)"), eqs);
        assertTrue(eqs.contains("sim_F1_i-(sim_F1_ARG*sim_F1_ctrl)"), eqs);
        // Voltage controlled: the control is the voltage between nodes 1 and 0.
        assertTrue(eqs.contains("sim_E1_ctrl-(sim_E1_c_v)"), eqs);
        assertTrue(eqs.contains("sim_E1_v-(sim_E1_ARG*sim_E1_ctrl)"), eqs);
        FlException e = assertThrows(FlException.class,
            () -> importInto(model(), "* missing\nF1 3 0 VX 3\nR3 3 0 1\n.END\n", false));
        assertTrue(e.getMessage().contains("The_controlling_device_x_was_not_found_for_an_y_device#VX#F"), e.getMessage());
    }
}
