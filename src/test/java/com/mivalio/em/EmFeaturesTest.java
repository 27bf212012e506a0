/*
 * Builds electromagnetics modes from navigator entries, adds them to a unit square or cube model,
 * sets their group indices and settings on an ApplEqu, and only then calls Fem.multiphysics. The
 * generated coefficients, variables and element text are then compared with expected expression
 * strings. The valueAt, var and elems helpers read from the Fem that multiphysics returns.
 * Settings made after that call are not seen by those reads. One test instead drives the desktop's
 * Swing menus and dialogs to bias a harmonic mode by a static one. setProperty reproduces the
 * Physics menu's property change for the tests that convert a mode.
 */
package com.mivalio.em;

import static com.mivalio.em.EmModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.controls.FlLocale;
import com.mivalio.geom.JPrim3D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.util.CoreUtil;

import java.awt.Window;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The features of the electromagnetics modes that change their equations: ports, lumped ports,
 * terminals and floating potentials with their matrix variables, periodic conditions, far field,
 * infinite elements and perfectly matched layers, Maxwell stress and forces, element and
 * weak-constraint choices, mixed-mode biasing. Each model is made as in AcdcModesTest.
 */
class EmFeaturesTest {

    /**
     * Plain substring check on printed element text; the calls pass the whole text as the failure
     * message, so a mismatch shows everything that was generated.
     */
    private static boolean has(String text, String part) {
        return text.contains(part);
    }

    @Test
    void wavePortsExciteTheFieldAndDefineSParametersFromPortIntegrals() throws Exception {
        ApplMode rfwe = mode("2D", "in_plane_waves_TE_harm");
        Fem fem = model("2D", rfwe);
        ApplEqu bnd = rfwe.getEqu(1);
        // The unit square's four boundaries go into groups: boundary 0 to group 0 (input port),
        // boundary 1 to group 1 (port 2), boundaries 2 and 3 to group 2, which keeps its default
        // type.
        bnd.setInd(new int[] {0, 1, 2, 2});
        set(bnd, "type", 0, "port");
        set(bnd, "inport", 0, "1");
        set(bnd, "type", 1, "port");
        set(bnd, "portnr", 1, "2");
        // Only the returned Fem carries the written equations, so every assertion below reads fem
        // after this reassignment.
        fem = fem.multiphysics();
        // The input port absorbs the field and feeds twice the normalized mode.
        assertTrue(valueAt(fem, 1, "g", 0).startsWith("2*alphaport_rfwe*dVolbnd_rfwe*"), valueAt(fem, 1, "g", 0));
        // valueAt maps boundary 0 to its group through getInd, so editing the setInd array above
        // changes which group each check reads.
        assertTrue(valueAt(fem, 1, "g", 0).endsWith("*E0normz_rfwe"), valueAt(fem, 1, "g", 0));
        // The second port only absorbs: it has the alphaport term in q, and its g (checked next)
        // is 0.
        assertTrue(valueAt(fem, 1, "q", 1).startsWith("alphaport_rfwe*dVolbnd_rfwe*"), valueAt(fem, 1, "q", 1));
        assertEquals("0", valueAt(fem, 1, "g", 1));
        // Both S-parameters belong to excitation g1 from inport 1; port n's integral gives Sn1.
        assertEquals("S_parameter_integral_1_g1_rfwe", fem.getVar().getScalarValue("S11_rfwe"));
        assertEquals("S_parameter_integral_2_g1_rfwe", fem.getVar().getScalarValue("S21_rfwe"));
        // elems joins the toString of every element named elcplscalar, one per line; an empty
        // string means no such element.
        String integrals = elems(fem, "elcplscalar");
        // At the driving port the normalized mode E0normz is subtracted from Ez before projecting,
        // so only the returned wave is counted; the output port's integral below projects Ez
        // itself.
        assertTrue(has(integrals, "(S_parameter_integral_1_g1_rfwe;if(imag(alphaport_rfwe)==0,1/port_area_1_g1_rfwe,"
                       + "((Ez-E0normz_rfwe)*conj(E0normz_rfwe))/(2*abs(Z_TE_rfwe)^2)*real(Z_TE_rfwe)/Pin_port_rfwe);4;ref)"), integrals);
        assertTrue(has(integrals, "(S_parameter_integral_2_g1_rfwe;if(imag(alphaport_rfwe)==0,0,"
                       + "(Ez*conj(E0normz_rfwe))/(2*abs(Z_TE_rfwe)^2)*real(Z_TE_rfwe)/Pin_port_rfwe);4;ref)"), integrals);

        // The same integrals for the vector field of a 3D port.
        ApplMode rfw = mode("3D", "em_waves_harm");
        // The cube's six faces: face 0 is group 0 (input port), face 5 is group 1 (port 2), faces
        // 1 to 4 share group 2.
        Fem fem3 = model("3D", rfw);
        ApplEqu bnd3 = rfw.getEqu(2);
        bnd3.setInd(new int[] {0, 2, 2, 2, 2, 1});
        set(bnd3, "type", 0, "port");
        set(bnd3, "inport", 0, "1");
        set(bnd3, "type", 1, "port");
        set(bnd3, "portnr", 1, "2");
        fem3 = fem3.multiphysics();
        assertEquals("S_parameter_integral_1_g1_rfw", fem3.getVar().getScalarValue("S11_rfw"));
        String integrals3 = elems(fem3, "elcplscalar");
        // In 3D the projection sums all three tangential components tEx, tEy, tEz, and the power
        // flow normalizes by the mode's own squared magnitude.
        assertTrue(has(integrals3, "(power_flow_1_g1_rfw;if(imag(alpha_rfw)==0,1,(abs(E0x_rfw)^2+abs(E0y_rfw)^2+abs(E0z_rfw)^2)"
                       + "/(2*abs(Z_TE_rfw)^2)*real(Z_TE_rfw));4;ref)"), integrals3);
        assertTrue(has(integrals3, "(S_parameter_integral_1_g1_rfw;if(imag(alpha_rfw)==0,1/port_area_1_g1_rfw,((tEx-E0normx_rfw)"
                       + "*conj(E0normx_rfw)+(tEy-E0normy_rfw)*conj(E0normy_rfw)+(tEz-E0normz_rfw)*conj(E0normz_rfw))"
                       + "/(2*abs(Z_TE_rfw)^2)*real(Z_TE_rfw)/Pin_port_rfw);4;ref)"), integrals3);
        assertTrue(has(integrals3, "(S_parameter_integral_2_g1_rfw;if(imag(alpha_rfw)==0,0,((tEx)*conj(E0normx_rfw)"), integrals3);
        // The weak term on face 0 carries 2*E0norm, the same factor of two as the 2D g
        // coefficient.
        assertTrue(valueAt(fem3, 2, "weak", 0).startsWith("-dVolbnd_rfw*alpha_rfw*(tEx-(2*(E0normx_rfw)))*test(tEx)"),
                   valueAt(fem3, 2, "weak", 0));
    }

    @Test
    void aLumpedPortBetweenTwoConductorsDrivesASurfaceCurrentAndGivesItsImpedance() throws Exception {
        // Lumped-port layout: face 0 is the port (group 0), faces 1 and 4 are group 1 (E0), and
        // faces 2, 3, 5 are group 2 (H0).
        ApplMode rfw = mode("3D", "em_waves_harm");
        Fem fem = model("3D", rfw);
        ApplEqu bnd = rfw.getEqu(2);
        // Face 1 is the port; two opposite faces next to it are its metallic terminals.
        bnd.setInd(new int[] {0, 1, 2, 2, 1, 2});
        set(bnd, "type", 0, "lport");
        set(bnd, "inport", 0, "1");
        set(bnd, "type", 1, "E0");
        set(bnd, "type", 2, "H0");
        fem = fem.multiphysics();
        // On the port face the weak term drives the surface current Jsx_rfw instead of a mode
        // field.
        assertEquals("-jomega_rfw*mu0_rfw*dVolbnd_rfw*(Jsx_rfw)*test(tEx)", valueAt(fem, 2, "weak", 0));
        // S11 of a lumped port is voltage based: the difference between the computed port voltage
        // and the input voltage, over the input voltage.
        assertEquals("(Vport_1_g1_rfw-(Vin_port_rfw))/(Vin_port_rfw)", fem.getVar().getScalarValue("S11_rfw"));
        assertEquals("Vport_1_g1_rfw/Iport_1_g1_rfw", fem.getVar().getScalarValue("Zport_1_rfw"));
        // Group of face 0 looked up through getInd, since var takes a group, not an entity.
        assertEquals("Z_ref_rfw*wport_rfw/hport_rfw", var(fem, 2, "eta_ref_rfw", fem.getEqu(2).getInd()[0]));
        // The port height is its area over its width; the voltage integral divides by width and
        // the current integral by height.
        assertEquals("lport_area_1_g1_rfw/wport_rfw", var(fem, 2, "hport_rfw", fem.getEqu(2).getInd()[0]));
        String integrals = elems(fem, "elcplscalar");
        assertTrue(has(integrals, "(lport_area_1_g1_rfw;1;2;ref)"), integrals);
        assertTrue(has(integrals, "(Vport_1_g1_rfw;(tEx*ahx_rfw+tEy*ahy_rfw+tEz*ahz_rfw)/wport_rfw;4;ref)"), integrals);
        assertTrue(has(integrals, "(Iport_1_g1_rfw;(-Jsx_rfw*ahx_rfw-Jsy_rfw*ahy_rfw-Jsz_rfw*ahz_rfw)/hport_rfw;4;ref)"), integrals);
    }

    @Test
    void terminalsAndFloatingPotentialsGiveCapacitanceAndConductanceMatrices() throws Exception {
        ApplMode es = mode("2D", "electrostatics");
        Fem fem = model("2D", es);
        ApplEqu bnd = es.getEqu(1);
        // Each of the four boundaries gets its own group, so group k is boundary k in the checks
        // below.
        bnd.setInd(new int[] {0, 1, 2, 3});
        set(bnd, "type", 0, "port");
        set(bnd, "inport", 0, "1");
        set(bnd, "type", 1, "fp");
        set(bnd, "Q0", 1, "1e-9");
        set(bnd, "type", 2, "r");
        set(bnd, "type", 3, "V0");
        fem = fem.multiphysics();
        // The terminal is held at its potential; the floating boundary at a potential of its own.
        assertEquals("V0port_emes-V", valueAt(fem, 1, "constr", 0));
        // The floating boundary is held at an unknown potential Vpnt1 that the solver finds,
        // instead of a given value.
        assertEquals("Vpnt1_g1_emes-V", valueAt(fem, 1, "constr", 1));
        // Group type r writes the constraint 0, i.e. no constraint on V.
        assertEquals("0", valueAt(fem, 1, "constr", 2));
        // V0 without a value writes -V, holding V at 0.
        assertEquals("-V", valueAt(fem, 1, "constr", 3));
        // The charge Q0 enters through the weak term at edim 0, read at the group of point 0,
        // spread as Q0 over the IntOne integral.
        assertTrue(has(value(fem, 0, "weak", fem.getEqu(0).getInd()[0]), "+Vconstr1_g1_emes_test*Q0bnd1_g1_emes/IntOne1_g1_emes/(1)"),
                   value(fem, 0, "weak", fem.getEqu(0).getInd()[0]));
        String consts = elems(fem, "elconst");
        // Capacitance entry C11 is the port charge over the driving voltage V0int.
        assertTrue(has(consts, "C11_emes=Qport1_g1_emes/V0int1_g1_emes*IntOnePort1_g1_emes"), consts);
        String integrals = elems(fem, "elcplscalar");
        assertTrue(has(integrals, "(Qport1_g1_emes;nD_emes*1*dVolbnd_emes;4;ref)"), integrals);
        assertTrue(has(integrals, "(Q0bnd1_g1_emes;Q0_emes;4;ref)"), integrals);

        // The same terminal scheme in DC conduction gives currents, so the matrix is a conductance
        // G.
        ApplMode dc = mode("2D", "condmediaDC");
        Fem cond = model("2D", dc);
        ApplEqu cbnd = dc.getEqu(1);
        cbnd.setInd(new int[] {0, 1, 2, 2});
        set(cbnd, "type", 0, "port");
        set(cbnd, "inport", 0, "1");
        set(cbnd, "type", 1, "port");
        set(cbnd, "portnr", 1, "2");
        set(cbnd, "type", 2, "nJ0");
        cond = cond.multiphysics();
        assertEquals("V0port_emdc-V", valueAt(cond, 1, "constr", 0));
        // Port 2 is held at 0 while port 1 drives, so port 2's current gives the off-diagonal G21.
        assertEquals("0-V", valueAt(cond, 1, "constr", 1));
        String g = elems(cond, "elconst");
        assertTrue(has(g, "G11_emdc=Iport1_g1_emdc/V0int1_g1_emdc*IntOnePort1_g1_emdc"), g);
        // G21 divides the current at port 2 by the voltage of port 1, the driving port.
        assertTrue(has(g, "G21_emdc=Iport2_g1_emdc/V0int1_g1_emdc*IntOnePort1_g1_emdc"), g);
    }

    @Test
    void periodicBoundariesConstrainTheDestinationToTheMappedSource() throws Exception {
        ApplMode mnc = mode("3D", "magnetostatics_nocurr_total");
        Fem fem = model("3D", mnc);
        ApplEqu bnd = mnc.getEqu(2);
        // Faces 0 and 5 (opposite faces of the cube) form periodic pair index 1 in group 0; faces
        // 1 to 4 are group 1, nB0.
        bnd.setInd(new int[] {0, 1, 1, 1, 1, 0});
        set(bnd, "type", 0, "periodic");
        set(bnd, "index", 0, "1");
        set(bnd, "type", 1, "nB0");
        fem = fem.multiphysics();
        // Face 0 is the source of the pair and gets no constraint; face 5 is the destination.
        assertEquals("0", valueAt(fem, 2, "constr", 0));
        assertEquals("Vm-Vm_per1_emnc", valueAt(fem, 2, "constr", 5));
        // The extrusion coupling copies Vm from the source face onto Vm_per1 at the destination.
        String map = elems(fem, "elcplextr");
        assertTrue(has(map, "Vm_per1_emnc = {(Vm_per1_emnc;Vm;bnd1_emnc,bnd2_emnc,0)"), map);
        String frames = elems(fem, "elcplscalar");
        // Source-face frame coordinates are averages, x integrated over the source face and
        // divided by its area Asrc1.
        assertTrue(has(frames, "(rsrc1x_g1_emnc;x/Asrc1_g1_emnc;4;ref)"), frames);

        ApplMode anti = mode("3D", "magnetostatics_nocurr_total");
        Fem afem = model("3D", anti);
        ApplEqu abnd = anti.getEqu(2);
        abnd.setInd(new int[] {0, 1, 1, 1, 1, 0});
        set(abnd, "type", 0, "periodic");
        set(abnd, "index", 0, "1");
        set(abnd, "pertype", 0, "antisym");
        afem = afem.multiphysics();
        // The antisymmetric type flips the sign, so the destination is held at minus the source
        // value.
        assertEquals("Vm+Vm_per1_emnc", valueAt(afem, 2, "constr", 5));
    }

    @Test
    void aFarFieldVariableOfTheBoundariesBecomesAMaxwellKernelElement() throws Exception {
        ApplMode rfwe = mode("2D", "in_plane_waves_TE_harm");
        Fem fem = model("2D", rfwe);
        ApplEqu bnd = rfwe.getEqu(1);
        // The far-field expressions come from the mode's own farField helper, so the test follows
        // whatever names the mode uses.
        String[] exprs = rfwe.farField().getBoundaryExprs(rfwe);
        set(bnd, "type", 0, "SC");
        bnd.get("farfield").set(0, new CoeffValue(new String[][] {{"Efar", exprs[1], exprs[2], "ref"}}));
        fem = fem.multiphysics();
        String kernel = elems(fem, "elmaxwell");
        // A TE mode in 2D gets a single out-of-plane far field Efarz, integrated on boundaries
        // (edim 1) with wave number k0_rfwe.
        assertTrue(has(kernel, "elmaxwell type=TE fields=[Efarz] gporder=4 k=k0_rfwe sym=[0, 0] edim=1"), kernel);
        assertTrue(has(kernel, "Efar = {(Efar;nxEx_rfwe,nxEy_rfwe;nxcurlEz_rfwe;nx_rfwe,ny_rfwe;ref)}"), kernel);
    }

    @Test
    void infiniteElementsAndPerfectlyMatchedLayersStretchTheCoordinates() throws Exception {
        ApplMode es = mode("2D", "electrostatics");
        Fem fem = model("2D", es);
        set(es.getEqu(2), "Stype", 0, "coord");
        set(es.getEqu(2), "coordOn", 0, "1", "0");
        fem = fem.multiphysics();
        // Stretching in x only (coordOn 1, 0). Worked example with srcpntx 0, S0x 1, Sdx 0.5: at x
        // = 1 the value is 0.5/(1.5-1) = 1, and as x approaches 1.5 the denominator reaches 0, so
        // the layer maps onto 1 to infinity.
        assertEquals("srcpntx_emes+abs(S0x_emes)*Sdx_emes/(S0x_emes+sign(S0x_emes)*Sdx_emes-(x-srcpntx_emes))", var(fem, 2, "Sx_emes", 0));
        assertEquals("y", var(fem, 2, "Sy_emes", 0));
        // With only x stretched, the Jacobian determinant reduces to d(Sx_emes,x), and Sy stays y.
        assertEquals("d(Sx_emes,x)", var(fem, 2, "detJ_emes", 0));
        assertEquals("detJ_emes*d_emes", var(fem, 2, "dVol_emes", 0));
        assertEquals("-((invJxx_emes)*(Vx))", var(fem, 2, "Ex_emes", 0));

        ApplMode rfwe = mode("2D", "in_plane_waves_TE_harm");
        Fem pml = model("2D", rfwe);
        set(rfwe.getEqu(2), "Stype", 0, "coord");
        set(rfwe.getEqu(2), "coordOn", 0, "1", "0");
        pml = pml.multiphysics();
        // In the wave mode the same setting gives a complex stretch with factor (1-i), a perfectly
        // matched layer rather than an infinite element.
        assertEquals("x*lambdaS_rfwe/Sdx_rfwe*(1-i)", var(pml, 2, "Sx_rfwe", 0));
        assertEquals("detJ_rfwe", var(pml, 2, "dVol_rfwe", 0));
        // The y component of the curl uses only invJxx, since y is not stretched; its term is
        // written as 0*Ezy.
        assertEquals("-(invJxx_rfwe*Ezx+0*Ezy)", var(pml, 2, "curlEy_rfwe", 0));
    }

    @Test
    void aMaxwellStressForceIntegratesTheStressTensorOverTheBoundariesOfItsDomains() throws Exception {
        ApplMode es = mode("2D", "electrostatics");
        Fem fem = model("2D", es);
        set(es.getEqu(2), "maxwell", 0, "F1");
        fem = fem.multiphysics();
        String forces = elems(fem, "elcplscalar");
        // Force components integrate the stress vector nT over the boundaries of domain group 0,
        // whose maxwell entry names the force F1.
        assertTrue(has(forces, "F1_forcex_emes = {(F1_forcex_emes;1*F1_nTx_emes;4)}"), forces);
        assertTrue(has(forces, "F1_forcey_emes = {(F1_forcey_emes;1*F1_nTy_emes;4)}"), forces);
        // Torque about F1's source point is the 2D cross product of (x, y) minus that point with
        // the force density.
        assertTrue(has(forces, "F1_torquez_emes = {(F1_torquez_emes;(x-F1_srcpntx_emes)*1*F1_nTy_emes-(y-F1_srcpnty_emes)*1*F1_nTx_emes;4)}"),
                   forces);
        // The stress vector itself is a boundary (edim 1) variable, which the domain integrals
        // above use.
        assertTrue(fem.getEqu(1).getVar().get("F1_nTx_emes") != null);
    }

    @Test
    void elementChoiceSelectsTheCurlVariablesAndWeakConstraintsAddMultipliers() throws Exception {
        // Lagrange elements instead of vector elements: the curl is written from the derivatives,
        // the tangential constraints become curl constraints.
        ApplMode rfw = mode("3D", "em_waves_harm");
        Fem fem = model("3D", rfw);
        // Second-order Lagrange shapes replace the vector elements for all three components in
        // domain group 0.
        rfw.getEqu(3).get("shape").set(0, new CoeffValue(new String[][] {{"shlag(2,'Ex')", "shlag(2,'Ey')", "shlag(2,'Ez')"}}));
        fem = fem.multiphysics();
        assertEquals("d(Ez,y)-d(Ey,z)", var(fem, 3, "curlEx", 0));
        // With Lagrange elements the zero tangential field becomes an elcurlconstr element instead
        // of a plain constraint.
        assertTrue(has(elems(fem, "elcurlconstr"), "constr = {(tEx-(0),tEy-(0),tEz-(0))}"), elems(fem, "elcurlconstr"));

        // Weak constraints, chosen as the Physics menu sets a property.
        ApplMode weak = mode("3D", "em_waves_harm");
        Fem wfem = model("3D", weak);
        setProperty(wfem, weak, "weakconstr", "on");
        wfem = wfem.multiphysics();
        // Weak constraints append multiplier fields tlmx, tlmy, tlmz and lm1 after the mode's own
        // tEx, tEy, tEz and psi.
        assertEquals(Arrays.asList("tEx", "tEy", "tEz", "psi", "tlmx", "tlmy", "tlmz", "lm1"), Arrays.asList(wfem.getEqu(2).getDim()));
        assertTrue(has(elems(wfem, "elsconstr"), "weak=on\n equ[2]"), elems(wfem, "elsconstr"));
    }

    /**
     * The harmonic mode's properties (Physics > Application Mode Properties) offer the model's
     * static modes as its bias; biased, it takes the static mode's infinite-element mapping.
     */
    @Test
    void aHarmonicModeBiasedByAStaticModeTakesItsInfiniteElementMapping() throws Exception {
        Desktop.start();
        // type("3D") is the index of "3D" in the short space-dimension names; entry fails the test
        // if the tag is not listed.
        Desktop.onEdt(() -> ModelNavigator.newModel(entry("3D", "electrostatics"), type("3D"))); // File > New
        Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, new String[] {"1", "1", "1", "corner"},
            new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0"), "Block", "BLK1"));
        // The quasistatics mode is created off the event thread, then added and selected on it.
        final ApplMode qs = ModelNavigator.createModes(entry("3D", "quasistatics"), type("3D"))[0];
        Desktop.onEdt(() -> {
            ModelNavigator.addModes(new ApplMode[] {qs}); // the navigator's Add
            Gui.getModelManager().getModelNavigator().select(qs);
        });
        // The dialog is opened only for its effect on the model and is disposed unused.
        Desktop.click("Physics", "subdomainsettings"); // the model takes the drawn geometry
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> dlg.dispose());
        // The electrostatics mode is the first mode of the current model, the one File > New made.
        ApplMode es = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0];
        set(es.getEqu(3), "Stype", 0, "coord");
        set(es.getEqu(3), "coordOn", 0, "1", "0", "0");

        final JMenuItem item = Desktop.menuItem("Physics", "properties");
        // Clicked later rather than with onEdt, so this thread stays free to look for the dialog
        // that the click opens.
        SwingUtilities.invokeLater(() -> item.doClick(0));
        JComboBox<?> bias = null;
        // Polls every 10 ms, at most 500 times (about 5 s), for a showing dialog whose title is
        // the localized Application_Mode_Properties.
        for (int k = 0; k < 500 && bias == null; k++) {
            Thread.sleep(10);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()
                    && ((JDialog) w).getTitle().equals(FlLocale.getString("Application_Mode_Properties")))
                    bias = Desktop.find(w, JComboBox.class, "biasapplmode");
        }
        final JComboBox<?> box = bias;
        // The bias list offers only None and the model's electrostatics mode; the quasistatics
        // mode does not list itself.
        assertEquals(Arrays.asList("None", "Electrostatics (emes)"), Arrays.asList(box.getItemAt(0), box.getItemAt(1)));
        Desktop.onEdt(() -> {
            box.setSelectedIndex(1);
            ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, box)).setValue(JOptionPane.OK_OPTION);
        });
        // An empty task on the event thread waits until events queued by the closing have run
        // before the checks read the model.
        Desktop.onEdt(() -> { });
        assertEquals("emes", qs.getProp("biasapplmode").get());
        Fem fem = CoreUtil.getFem(Gui.getCurrFem()); // the properties rebuilt its equations
        // Biased, the quasistatics mode's Jacobian, stretched coordinates and inverse Jacobian all
        // point at the electrostatics variables.
        assertEquals("detJ_emes", var(fem, 3, "detJ_emqvw", 0));
        assertEquals("Sx_emes", var(fem, 3, "Sx_emqvw", 0));
        assertEquals("invJxx_emes", var(fem, 3, "invJxx_emqvw", 0));
        assertEquals("detJ_emqvw", var(fem, 3, "dVol_emqvw", 0));

        Desktop.click("Physics", "subdomainsettings"); // biased, the harmonic tab replaces the electric one
        final EquDlg biased = Desktop.showing(EquDlg.class);
        JTabbedPane pane = Desktop.find(biased, JTabbedPane.class, null);
        // The first tab of the subdomain dialog is now titled Harmonic_Parameters.
        assertEquals(FlLocale.getString("Harmonic_Parameters"), pane.getTitleAt(0));
        Desktop.onEdt(() -> biased.dispose());
    }

    @Test
    void hybridModeWavesTurnedScatteredKeepTheirAnisotropicMaterial() throws Exception {
        ApplMode rfweh = mode("2D", "in_plane_waves_hybrid");
        Fem fem = model("2D", rfweh);
        set(rfweh.getEqu(2), "mur", 0, "2", "0", "0", "0", "3", "0", "0", "0", "5");
        set(rfweh.getEqu(2), "epsilonr", 0, "2", "0", "0", "0", "3", "0", "0", "0", "5");
        // Switching the field to TETMS converts the mode through propConvert, which could rewrite
        // its coefficients.
        setProperty(fem, rfweh, "field", "TETMS");
        // The nine values set as rows come back as one 3 x 3 tensor string, unchanged by the
        // conversion.
        assertEquals("(2,0,0,0,3,0,0,0,5)", rfweh.getEqu(2).get("mur").get(0).get());
        assertEquals("(2,0,0,0,3,0,0,0,5)", rfweh.getEqu(2).get("epsilonr").get(0).get());
    }

    /** Sets a mode property as the Physics menu does: the property converts the model. */
    private static void setProperty(Fem fem, ApplMode am, String name, String value) {
        // Every property's value is saved before the change, because propConvert compares old and
        // new values.
        HashMap<String, String> before = new HashMap<String, String>();
        for (ApplProp p : am.getApplProps())
            before.put(p.getName(), p.get());
        ApplProp p = am.getProp(name);
        String old = p.get();
        p.set(value);
        // Called only after set, so the property already holds the new value while old and before
        // keep the previous state.
        p.propConvert(fem, am, old, before);
    }
}
