package com.mivalio.geom.ecad;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.geom.Geom;
import com.mivalio.mesh.Mesh;
import com.mivalio.util.Prop;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ECAD import, as ECADImportCmd runs it, of a chip layout a few micrometres in size. */
class MicroLayoutImportTest {

  @TempDir
  File dir;

  @Test
  void layoutInNanometreUnitsKeepsItsRectanglesApart() throws Exception {
    ECADImportTest.Gds gds = new ECADImportTest.Gds();
    gds.out.reset();
    gds.rec(0, 2, 600);
    gds.rec(1, 2, new int[12]);
    gds.str(2, "LIB");
    gds.real(3, 1e-3, 1e-9);
    gds.cell("TOP");
    gds.boundary(1, 0, 0, 3000, 1000);
    gds.boundary(1, 5000, 0, 6000, 2000);
    gds.endCell();
    Prop p = new Prop();
    p.set("sdim", 2);
    p.set("grouping", "layer");
    ECADImportRunnable r = new ECADImportRunnable(gds.write(new File(dir, "chip.gds")).getAbsolutePath(),
                                                  (ECADTable) null, p);
    r.run();
    Geom[] g = r.getGeoms();
    assertEquals(1, g.length);
    assertEquals(2, g[0].getNDom(2));
    assertEquals(8, g[0].getNDom(0));
    assertEquals(6e-6, g[0].getBounds()[1], 1e-15);
    // and so does the analysis before a mesh or Geometric Properties (as GeomCsgCmd runs it)
    Geom a = Geom.csg(g, 2, Geom.getEmptyInProp(), Geom.getOutProp(), true);
    double area = 0;
    for (double x : new Mesh(2).init(a, new Prop(), new Prop()).getVolume())
      area += x;
    assertEquals(5e-12, area, 1e-15);
  }
}
