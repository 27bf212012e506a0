/*
 * Solves a diffusion model on a 2 x 1 rectangle, then executes the export command with the values
 * a user types into its dialog, with reduction switched on. Execution must fail with an error that
 * names femsimserver and says the server is not available, which shows the command got as far as
 * the outside call. The script the command built is then read from its private xfemToMatlab field
 * to check that it carries the Diffusion mode.
 */
package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.chem.Diffusion;
import com.mivalio.commands.FemsimCommand;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Simulink export hands MATLAB what its dialog's options ask for. */
class FemsimExportTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void reductionHandsTheModelToMatlab() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve"); // the equations on the extended mesh

        // The dialog's values: name, output expression and point, no inputs, reduction on.
        FemsimParameters p = FemsimParameters.simulink(new String[] {"sim1", "c", "1 0.5", "", "on"});
        FemsimCommand cmd = new FemsimCommand(p, CoreUtil.getXFem().getXMeshCases());
        cmd.setupStoredSolutions(CoreUtil.getXFem());
        FlException e = assertThrows(FlException.class, () -> Gui.getCommandManager().execute(cmd));
        assertTrue(e.getMessage().startsWith("MATLAB_is_not_available") && e.getMessage().contains("femsimserver"),
                   "the export reached MATLAB (the stand-in refuses): " + e);

        // The built script is not exposed, so reflection opens the private field; renaming that
        // field makes this lookup throw NoSuchFieldException.
        Field model = FemsimCommand.class.getDeclaredField("xfemToMatlab");
        model.setAccessible(true);
        String script = (String) model.get(cmd);
        assertTrue(script != null && script.contains("mode.class = 'Diffusion'"), "the model goes to MATLAB for reduction: " + script);
    }
}
