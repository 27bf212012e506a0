package com.mivalio.commands;

import com.mivalio.api.server.SDim;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.JPrim2D;
import com.mivalio.geom.JPrim3D;
import com.mivalio.gui.Gui;
import com.mivalio.gui.Mivalio;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunInfo;
import com.mivalio.util.FlException;
import com.mivalio.view.aa;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;

/**
 * The program as the main window runs it: a fresh desktop program on an empty 2D model, whose
 * menu items run the commands through the command manager (the server in this process).
 */
abstract class JobTestBase {

    @BeforeEach
    void startProgram() throws Exception {
        // As Mivalio.main does: the window is made on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                Mivalio.start();
                Mivalio.initFem("geom1", sdimType("2D"), false);
            } catch (FlException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The index of a space-dimension type ("1D", "2D", "3D", ...). */
    static int sdimType(String type) {
        return java.util.Arrays.asList(SDim.sDimTypesShort).indexOf(type);
    }

    static CommandOutput run(FlCommand cmd) throws FlException {
        return Gui.getCommandManager().execute(cmd);
    }

    static aa views() {
        return Gui.getDrawLayer().x();
    }

    /** Draws a w-by-h rectangle with its lower left corner at (x, y), as Draw > Rectangle does. */
    static String rect(String w, String h, String x, String y) throws FlException {
        JPrim2D r = new JPrim2D(JPrim2D.RECT, true, w, h, JPrim2D.CORNER, x, y, "0");
        return run(new GeomCreateCmd(r, "Rectangle", views().getUniqueLabel("R"))).getString(0);
    }

    /** Starts a new model of a space-dimension type ("1D", "3D", ...), as File > New does. */
    static void newModel(String type) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                Mivalio.initFem("geom1", sdimType(type), false);
            } catch (FlException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Draws a block of the size {x, y, z} with its corner at c, as Draw > Block does. */
    static String block(String[] size, String... c) throws FlException {
        String[] s = {size[0], size[1], size[2], "corner"};
        JPrim3D b = new JPrim3D(JPrim3D.BLOCK, true, s, c, new String[] {"0", "0", "1"}, "0");
        return run(new GeomCreateCmd(b, "Block", views().getUniqueLabel("BLK"))).getString(0);
    }

    static JGeom stored(String tag) {
        return FL.getWorkSpace().getJGeom(tag);
    }

    /** Waits until the server's current run (mesher, solver, reader) has ended. */
    static void waitForRunner() throws Exception {
        while (true) {
            FlRunInfo info = (FlRunInfo) run(new RunnerCmd(1)).get(0);
            if (!info.isRunning()) {
                if (info.getError() != null)
                    throw info.getError();
                return;
            }
            Thread.sleep(10);
        }
    }
}
