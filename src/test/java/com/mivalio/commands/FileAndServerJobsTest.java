/*
 * Runs the File, Options and Help jobs as their menu items do: saving, loading and appending
 * models, moving files through a server, parsing expressions, and querying licences and server
 * information. For the save test, the drawing and mesh are removed from the work space before
 * loading, so what the retrieve commands return can only come from the file. The transfer test
 * starts a server and points the proxy at it through a system property, which is cleared again in
 * a finally block.
 */
package com.mivalio.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ImportModel;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.MeshParameters;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.server.FL;
import com.mivalio.server.ServerProxy;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The File, Options and Help menus' jobs, run as their items run them. */
class FileAndServerJobsTest extends JobTestBase {

    @Test
    void savedModelLoadsItsDrawingAndMesh(@TempDir Path dir) throws Exception {
        // A rectangle 2 wide and 1 high at the origin, meshed with the same parameters that the
        // other tests use.
        String tag = rect("2", "1", "0", "0");
        int[] counts = MeshJobsTest.mesh(1, new MeshParameters(null, 2));
        String mesh = CoreUtil.getCurrMeshTag();
        File file = dir.resolve("model.mvl").toFile();
        // As File > Save: the GUI part names the draw objects and the mesh.
        run(new SaveCommand(file, new String[] {tag + " R1", "mesh " + mesh},
                            new String[][] {{tag, mesh}, {"draw", "mesh"}}));
        // The bounds are read before the stored objects are removed, to be compared after the
        // reload.
        double[][] bounds = stored(tag).getBounds();
        // With the drawing and the mesh taken out of the work space, the retrieve commands can
        // only restore them from the file.
        FL.getWorkSpace().removeJGeom(tag);
        FL.getWorkSpace().setMesh(mesh, null);

        // As File > Open.
        String[] gui = (String[]) run(new LoadCommand(LoadCommand.READFILE, file)).get(4);
        assertArrayEquals(new String[] {tag + " R1", "mesh " + mesh}, gui);
        run(new RetrieveDrawCommand(new String[] {tag}, true));
        run(new RetrieveMeshCommand(mesh, mesh, true, false));
        // Only the upper corner row is compared, within 1e-12.
        assertArrayEquals(bounds[1], stored(tag).getBounds()[1], 1e-12);
        assertEquals(counts[2], FL.getWorkSpace().getMesh(mesh).getNumElemEdim(2));

        // An M-file reads the entries of the loaded file also after the store was cleared.
        run(new LoadCommand(LoadCommand.CLEAR, file));
        // After the CLEAR load, the retrieve with false as its last argument still returns the
        // tag, read from the file.
        assertEquals(tag, ((String[]) run(new RetrieveDrawCommand(new String[] {tag}, true, false)).get(0))[0]);
    }

    @Test
    void aSavedModelIsAppendedWithItsApplicationModes(@TempDir Path dir) throws Exception {
        // Every navigator entry tagged diffusion_stat starts a new 2D model.
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(sdimType("2D")))
            if (e.node.getTag().equals("diffusion_stat"))
                ModelNavigator.newModel(e, sdimType("2D"));
        String mode = CoreUtil.getCurrFem().getAppl()[0].getAbbrev();
        // The constant is set before saving and removed before appending, so its value after the
        // append can only come from the file.
        CoreUtil.getXFem().getConst().set("Vpnt1", "5");
        String tag = rect("2", "1", "0", "0");
        File file = dir.resolve("device.mvl").toFile();
        run(new SaveCommand(file, new String[] {tag + " R1"}, new String[][] {{tag}, {"draw"}}));

        // As a circuit's floating-potential device appends its model file to the current model.
        CoreUtil.getXFem().getConst().remove("Vpnt1");
        // appendModel returns null here; the model then holds two fems, and the second carries the
        // saved file's mode.
        assertNull(ImportModel.appendModel(file));
        Fem[] fems = CoreUtil.getXFem().getFem();
        assertEquals(2, fems.length);
        assertEquals(mode, fems[1].getAppl()[0].getAbbrev());
        assertEquals("5", CoreUtil.getXFem().getConst().getScalarValue("Vpnt1"));
    }

    @Test
    void loadingAMissingFileReportsIt(@TempDir Path dir) throws Exception {
        FlException e = assertThrows(FlException.class,
            () -> run(new LoadCommand(LoadCommand.READFILE, dir.resolve("none.mvl").toFile())));
        assertTrue(e.getMessage().contains("Could_not_find_file."), e.getMessage());
    }

    @Test
    void fileTravelsToAndFromAServer(@TempDir Path dir) throws Exception {
        // The started server's port is set as the proxy property below, so isDirectEval is false
        // and the transfers go through that server.
        String port = Desktop.startServer();

        Path local = dir.resolve("data.txt");
        byte[] data = "1 2 3\n4 5 6\n".getBytes("UTF-8");
        Files.write(local, data);
        File onServer = dir.resolve("server-copy.txt").toFile();
        File back = dir.resolve("back.txt").toFile();
        System.setProperty(ServerProxy.PORT_PROPERTY, port);
        try {
            assertFalse(ServerProxy.isDirectEval());
            // Each constructor form does one job: file and path uploads, 2 with a file and a path
            // downloads, and a path alone deletes the file on the server.
            run(new TransferFileCommand(local.toFile(), onServer.getAbsolutePath()));
            assertArrayEquals(data, Files.readAllBytes(onServer.toPath()));
            run(new TransferFileCommand(2, back, onServer.getAbsolutePath()));
            assertArrayEquals(data, Files.readAllBytes(back.toPath()));
            run(new TransferFileCommand(onServer.getAbsolutePath()));
            assertFalse(onServer.exists());
        } finally {
            // Clearing the property in finally means it does not outlive this test, even when an
            // assertion fails.
            System.clearProperty(ServerProxy.PORT_PROPERTY);
        }
    }

    @Test
    void parserEvaluatesExpressions() throws Exception {
        // Each expression gets its own output slot, a one-element array: 2*3+1 gives 7 and
        // sqrt(16) gives 4.
        CommandOutput out = run(new ParserCommand(new String[] {"2*3+1", "sqrt(16)"}));
        assertArrayEquals(new double[] {7}, (double[]) out.get(0), 1e-12);
        assertArrayEquals(new double[] {4}, (double[]) out.get(1), 1e-12);
        // An incomplete expression makes the whole command throw.
        assertThrows(FlException.class, () -> run(new ParserCommand(new String[] {"2*"})));
    }

    @Test
    void licenceQueryReportsTheRefusal() throws Exception {
        // The test expects the licence query for CHEM to be refused, with the refusal passed on as
        // the exception message.
        FlException e = assertThrows(FlException.class, () -> run(new LicenseCommand("CHEM")));
        assertTrue(e.getMessage().contains("Could_not_obtain_license_for"), e.getMessage());
    }

    @Test
    void serverInformationDescribesTheServer() throws Exception {
        // The argument selects which text comes back: 2 gives a description ending in "standalone
        // server", and 5 gives the JVM version and vendor.
        assertTrue(run(new ServerInfoCmd(2)).getString(0).endsWith("standalone server"));
        assertEquals(System.getProperty("java.vm.version") + " (" + System.getProperty("java.vendor") + ")",
                     run(new ServerInfoCmd(5)).getString(0));
    }
}
