package com.mivalio.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.chem.Diffusion;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Associativity as the main window uses it: boundary settings stay with their boundaries when
 * the drawing is analyzed anew and a new object renumbers them.
 */
class GeomAssocTest {

  @BeforeAll
  static void start() throws Exception {
    Desktop.start();
  }

  private static void square(double x, String label) throws Exception {
    Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, x, 0), "Rectangle",
                                  label));
  }

  private static ApplEqu boundaries() {
    return CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0].getEqu(1);
  }

  @Test
  void boundarySettingsFollowTheirBoundariesWhenANewObjectRenumbersThem() throws Exception {
    Desktop.newModel(Diffusion.class);
    square(0, "R1");
    square(2, "R2");
    Desktop.onEdt(() -> assertTrue(Gui.getModeManager().enter("boundary")));
    // boundaries are numbered from left to right: the last one, R2's right side, in group 1
    boundaries().setInd(new int[] {0, 0, 0, 0, 0, 0, 0, 1});
    Desktop.onEdt(() -> Gui.getModeManager().setCurrentMode("draw"));
    // a square left of both takes boundaries 1 to 4; the old ones become 5 to 12
    square(-2, "R3");
    Desktop.onEdt(() -> assertTrue(Gui.getModeManager().enter("boundary")));
    assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, boundaries().getInd());
  }
}
