/*
 * Checks that geometry objects come out with the right class name, vertex set, bounding box and
 * entity counts, whether they are drawn through the command path or built from constructors. The
 * draw helper sends a GeomCreateCmd through ServerProxy, and geom reads the object back from the
 * shared workspace under the returned tag, so assertions see the server's copy. getNDom counts are
 * read as vertices, edges, faces and, in 3D, domains. One test swaps the workspace's evaluation
 * constants and must put the old ones back.
 */
package com.mivalio.geom;

import static com.mivalio.geom.GeomTesting.assertBounds;
import static com.mivalio.geom.GeomTesting.assertVertices;
import static com.mivalio.geom.GeomTesting.draw;
import static com.mivalio.geom.GeomTesting.eval;
import static com.mivalio.geom.GeomTesting.geom;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.GeomInfoCmd;
import com.mivalio.server.FL;
import com.mivalio.util.EvalConst;
import com.mivalio.util.Prop;

import org.junit.jupiter.api.Test;

/**
 * Creating geometry objects: the Draw menu's primitives and curves (through GeomCreateCmd, whose
 * server half runs on a serialized copy, as in the program) and the script primitives.
 */
class GeomCreateTest {

  @Test
  void drawsRectanglesAndCirclesByValueAndByExpression() throws Exception {
    // by value: a 2 by 1 rectangle with its corner at (1,1), and one turned a quarter about (0,0)
    String r = draw(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 1, 1));
    assertEquals("rect2", geom(r).getClassName());
    assertVertices(geom(r), new double[] {1, 1}, new double[] {3, 1}, new double[] {3, 2},
                   new double[] {1, 2});
    // Turning a quarter about the corner (0,0) carries (2,0) to (0,2) and (2,1) to (-1,2), so the
    // 2 by 1 rectangle now stands along y with x at most 0.
    String t = draw(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0, Math.PI / 2));
    assertVertices(geom(t), new double[] {0, 0}, new double[] {0, 2}, new double[] {-1, 2},
                   new double[] {-1, 0});
    // by expression, over the model's constants: a circle curve of radius w/4 centred at (w,0)
    EvalConst old = FL.getWorkSpace().getEvalConst();
    FL.getWorkSpace().setEvalConst(new EvalConst(new String[] {"w", "2"}));
    try {
      // With w = 2 the radius w/4 is 0.5 and the centre (w,0) is (2,0), which gives the box
      // 1.5..2.5 by -0.5..0.5.
      String c = draw(new JPrim2D(JPrim2D.CIRC, false, "w/4", JPrim2D.CENTER, "w", "0", "0"));
      assertEquals("circ1", geom(c).getClassName());
      assertBounds(geom(c), 1.5, 2.5, -0.5, 0.5);
      assertEquals(0, geom(c).getNDom(2));
    } finally {
      FL.getWorkSpace().setEvalConst(old);
    }
    // what the view asks of the object it shows
    CommandOutput info = eval(new GeomInfoCmd(r, GeomInfoCmd.PROPERTIES, -1));
    assertEquals("rect2", info.get(0));
    assertArrayEquals(new int[] {4, 4, 1}, (int[]) info.get(2));
  }

  @Test
  void draws3DPrimitivesByExpression() throws Exception {
    String[] origin = {"0", "0", "0"};
    String[] z = {"0", "0", "1"};
    // Sides 1, 2 and 3 with the "center" base put the block's centre at the origin, so each
    // half-extent is half a side: 0.5, 1 and 1.5.
    String b = draw(new JPrim3D(JPrim3D.BLOCK, true, new String[] {"1", "2", "3", "center"},
                                origin, z, "0"));
    assertEquals("block3", geom(b).getClassName());
    assertArrayEquals(new int[] {8, 12, 6, 1}, geom(b).getNDom());
    assertBounds(geom(b), -0.5, 0.5, -1, 1, -1.5, 1.5);
    // a cylinder of radius 1 and height 2 along the x axis
    String c = draw(new JPrim3D(JPrim3D.CYLINDER, true, new String[] {"1", "2"}, origin,
                                new String[] {"1", "0", "0"}, "0"));
    assertBounds(geom(c), 0, 2, -1, 1, -1, 1);
    // a sphere surface of radius 2 about (1,1,1)
    String s = draw(new JPrim3D(JPrim3D.SPHERE, false, new String[] {"2"},
                                new String[] {"1", "1", "1"}, z, "0"));
    assertEquals("sphere2", geom(s).getClassName());
    assertEquals(0, geom(s).getNDom(3));
    assertBounds(geom(s), -1, 3, -1, 3, -1, 3);
  }

  @Test
  void makesPyramidWithScaledAndDisplacedTop() throws Exception {
    // The base, a by b = 2 by 1, is centred at the origin on z = 0; the top at h = 1 is scaled by
    // rat = 0.5 to 1 by 0.5 and shifted dx = 1, so x runs 0.5..1.5 there. Doubles and strings are
    // both accepted.
    Prop p = new Prop();
    p.setJDouble("a", 2);
    p.setJDouble("b", 1);
    p.setJString("h", "1");
    p.setJString("rat", "0.5");
    p.setJDouble("dx", 1);
    Geom g = new Pyramid(3, p);
    assertVertices(g, new double[] {-1, -0.5, 0}, new double[] {1, -0.5, 0},
                   new double[] {1, 0.5, 0}, new double[] {-1, 0.5, 0},
                   new double[] {0.5, -0.25, 1}, new double[] {1.5, -0.25, 1},
                   new double[] {1.5, 0.25, 1}, new double[] {0.5, 0.25, 1});
    assertEquals(1, g.getNDom(3));
  }

  @Test
  void drawsBezierCurveAndSolidPolyline() throws Exception {
    // a quadratic rational Bezier arc from (0,0) to (2,0)
    JBezier2D bez = new JBezier2D(1, false);
    // Control points (0,0), (1,1), (2,0) with weights 1, 0.5, 1; only the end points become
    // vertices, giving 2 vertices, 1 edge and no face.
    bez.addSegment(0, new double[] {0, 1, 2}, new double[] {0, 1, 0}, new double[] {1, 0.5, 1});
    String b = draw(bez);
    assertVertices(geom(b), new double[] {0, 0}, new double[] {2, 0});
    assertArrayEquals(new int[] {2, 1, 0}, geom(b).getNDom());
    // a closed triangle whose last point repeats the first: three edges, no empty one
    String t = draw(new JLine(new double[][] {{0, 1, 0, 0}, {0, 0, 1, 0}}, 2,
                              JLine.SOLID_POLYLINE));
    assertArrayEquals(new int[] {3, 3, 1}, geom(t).getNDom());
    assertVertices(geom(t), new double[] {0, 0}, new double[] {1, 0}, new double[] {0, 1});
  }

  @Test
  void bSplineCurveFollowsItsTransforms() throws Exception {
    // Six knots over three control points make the curve quadratic, and the triple end knots clamp
    // it to its first and last control points, (0,0) and (2,0).
    BSplineCurve2 s = new BSplineCurve2(2, new double[] {0, 0, 0, 1, 1, 1},
                                        new double[] {0, 1, 2}, new double[] {0, 1, 0},
                                        new double[] {1, 1, 1}, null);
    assertVertices(s, new double[] {0, 0}, new double[] {2, 0});
    // Moving by (1,2) shifts every control point, and the cast back to BSplineCurve2 requires move
    // to keep the type.
    BSplineCurve2 m = (BSplineCurve2) s.move(new double[] {1, 2}, Geom.getEmptyInProp(),
                                             Geom.getOutProp());
    assertArrayEquals(new double[] {1, 2, 3}, m.getCtrlX(), 1e-12);
    assertArrayEquals(new double[] {2, 3, 2}, m.getCtrlY(), 1e-12);
    assertVertices(m, new double[] {1, 2}, new double[] {3, 2});
  }

  @Test
  void tetrahedronAndHexahedronStandOnTheirPointMatrix() throws Exception {
    double[][] pm = {{0, 2, 0, 0}, {0, 0, 3, 0}, {1, 1, 1, 5}};
    Geom t = new Tetrahedron(3, pm);
    assertVertices(t, new double[] {0, 0, 1}, new double[] {2, 0, 1}, new double[] {0, 3, 1},
                   new double[] {0, 0, 5});
    assertArrayEquals(new int[] {4, 6, 4, 1}, t.getNDom());
    // a micrometre tetrahedron in metres is no less a tetrahedron
    Geom small = new Tetrahedron(3, new double[][] {{0, 1e-6, 0, 0}, {0, 0, 1e-6, 0},
                                                     {0, 0, 0, 1e-6}});
    assertArrayEquals(new int[] {4, 6, 4, 1}, small.getNDom());
    Prop p = new Prop();
    p.setJObject("pmatrix", new double[][] {{0, 0, 2, 2, 0, 0, 2, 2}, {0, 1, 1, 0, 0, 1, 1, 0},
                                            {0, 0, 0, 0, 3, 3, 3, 3}});
    Geom h = new Hexahedron(3, p);
    assertBounds(h, 0, 2, 0, 1, 0, 3);
    assertArrayEquals(new int[] {8, 12, 6, 1}, h.getNDom());
  }
}
