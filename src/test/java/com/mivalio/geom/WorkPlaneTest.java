package com.mivalio.geom;

import static com.mivalio.geom.GeomTesting.assertBounds;
import static com.mivalio.geom.GeomTesting.geom;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.chem.Diffusion;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The work plane of a 2D model, set from the Draw menu, places its objects in 3D. */
class WorkPlaneTest {

  @BeforeAll
  static void start() throws Exception {
    Desktop.start();
  }

  @Test
  void extrusionStartsFromTheWorkPlaneOfTheDrawing() throws Exception {
    Desktop.newModel(Diffusion.class);
    Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
    // the yz plane moved 2 along x: the drawing's x runs along y, its y along z
    Desktop.answer("Draw", "workplane", "Plane", "yz", "Offset", "2");
    Desktop.answer("Draw", "extrude", "Objects", "R1", "Distance", "1");
    assertEquals(3, Gui.getMainGui().n(), "the extrusion is shown in its 3D model");
    String[] tags = Gui.getDrawLayer().x().getChildTags();
    assertEquals(1, tags.length);
    assertBounds(geom(tags[0]), 2, 3, 0, 2, 0, 1);
  }
}
