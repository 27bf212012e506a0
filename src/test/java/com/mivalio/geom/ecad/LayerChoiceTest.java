/*
 * Imports a two-layer DXF file and a two-layer GDS file through the File menu and reads the
 * blank-separated layer names from the Layers field of the dialog that follows. Each test keeps
 * one layer and checks the bounds of the single object that results.
 */
package com.mivalio.geom.ecad;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.chem.Diffusion;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.server.FL;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Import shows the layers of a DXF or ECAD file, and imports the ones the user keeps. */
class LayerChoiceTest {

  @TempDir
  File dir;

  @BeforeAll
  static void start() throws Exception {
    Desktop.start();
  }

  /** The layers that the showing dialog offers. */
  private static String offeredLayers() throws Exception {
    // Polls up to 500 times, 10 ms apart (about five seconds), and returns the Layers text of the
    // first showing dialog that has that field.
    for (int k = 0; k < 500; k++) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) {
          JTextField f = layersField(w);
          if (f != null)
            return f.getText();
        }
      Thread.sleep(10);
    }
    throw new AssertionError("no dialog of layers");
  }

  /**
   * Searches the component tree depth first; the first text field named Layers wins, and null
   * means there is none at any depth.
   */
  private static JTextField layersField(Container c) {
    for (Component k : c.getComponents()) {
      if (k instanceof JTextField && "Layers".equals(k.getName()))
        return (JTextField) k;
      JTextField f = k instanceof Container ? layersField((Container) k) : null;
      if (f != null)
        return f;
    }
    return null;
  }

  /** The bounds of the only object of the drawing. */
  private static double[] onlyObjectBounds() throws Exception {
    String[] tags = Gui.getDrawLayer().x().getChildTags();
    assertEquals(1, tags.length);
    // The drawing must hold exactly one object; the arrays below show that the bounds come in the
    // order xmin, xmax, ymin, ymax.
    return FL.getWorkSpace().getJGeom(tags[0]).getGeom().getBounds();
  }

  @Test
  void dxfImportTakesTheLayersKept() throws Exception {
    Desktop.newModel(Diffusion.class);
    File f = new File(dir, "two.dxf");
    // Group code 8 gives each LINE its layer, and 10/20 and 11/21 give its two ends: A runs from
    // (0,0) to (1,0), and B from (5,1) to (5,3).
    Files.writeString(f.toPath(), "0\nSECTION\n2\nENTITIES\n"
        + "0\nLINE\n8\nA\n10\n0\n20\n0\n11\n1\n21\n0\n"
        + "0\nLINE\n8\nB\n10\n5\n20\n1\n11\n5\n21\n3\n"
        + "0\nENDSEC\n0\nEOF\n");
    Desktop.answer("File", "importgeom", "File", f.getAbsolutePath());
    assertEquals("A B", offeredLayers());
    Desktop.answerDialog("Layers", "B");
    // Only B is kept, so x is 5..5 and y is 1..3.
    assertArrayEquals(new double[] {5, 5, 1, 3}, onlyObjectBounds(), 1e-9);
  }

  @Test
  void ecadImportTakesTheLayersKept() throws Exception {
    Desktop.newModel(Diffusion.class);
    ECADImportTest.Gds gds = new ECADImportTest.Gds();
    gds.cell("TOP");
    gds.boundary(1, 0, 0, 1000, 1000);
    gds.boundary(2, 4000, 0, 5000, 2000);
    gds.endCell();
    File f = gds.write(new File(dir, "chip.gds"));
    Desktop.answer("File", "importecad", "File", f.getAbsolutePath());
    assertEquals("LAYER1 LAYER2", offeredLayers());
    Desktop.answerDialog("Layers", "LAYER2");
    // The layer-2 rectangle, written as 4000..5000 by 0..2000, arrives as 4e-3..5e-3 by 0..2e-3, a
    // factor of 1e-6.
    assertArrayEquals(new double[] {4e-3, 5e-3, 0, 2e-3}, onlyObjectBounds(), 1e-12);
  }
}
