/*
 * Runs the Draw menu's transform, Boolean, coerce, split, delete, extrude and revolve commands
 * through ServerProxy and checks the results, read back from the workspace by tag. Move, rotate
 * and scale are checked under the tag they were given. Commands that make new objects return their
 * tags in slot 0 of the output, as a String, String[] or String[][]. Steps within a test build on
 * one another, so each expected coordinate follows from the previous command's result. The last
 * test calls Rect.scale directly, and one test meshes results to compare volumes.
 */
package com.mivalio.geom;

import static com.mivalio.geom.GeomTesting.assertBounds;
import static com.mivalio.geom.GeomTesting.assertVertices;
import static com.mivalio.geom.GeomTesting.draw;
import static com.mivalio.geom.GeomTesting.eval;
import static com.mivalio.geom.GeomTesting.geom;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.commands.GeomArrayCmd;
import com.mivalio.commands.GeomCoerceCmd;
import com.mivalio.commands.GeomCompCmd;
import com.mivalio.commands.GeomDelCmd;
import com.mivalio.commands.GeomExtrudeCmd;
import com.mivalio.commands.GeomMirrorCmd;
import com.mivalio.commands.GeomMoveCmd;
import com.mivalio.commands.GeomRevolveCmd;
import com.mivalio.commands.GeomRotateCmd;
import com.mivalio.commands.GeomScaleCmd;
import com.mivalio.commands.GeomSplitCmd;
import com.mivalio.mesh.Mesh;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import org.junit.jupiter.api.Test;

/**
 * The Draw menu's operations on geometry objects, run as the program runs them (the server half
 * of each command, on a serialized copy).
 */
class GeomOperationTest {

  private static String rect(double x, double y, double w, double h) throws FlException {
    return draw(new JPrim2D(JPrim2D.RECT, true, w, h, JPrim2D.CORNER, x, y));
  }

  @Test
  void movesRotatesScalesMirrorsAndArrays() throws Exception {
    String r = rect(0, 0, 2, 1);
    eval(new GeomMoveCmd(new String[] {r}, new double[] {1, 2}));
    assertVertices(geom(r), new double[] {1, 2}, new double[] {3, 2}, new double[] {3, 3},
                   new double[] {1, 3});
    // The angle is in degrees about (1,2): (3,2), 2 right of the centre, turns to 2 above it,
    // (1,4), so the 2 by 1 rectangle becomes 1 by 2.
    eval(new GeomRotateCmd(new String[] {r}, "90", null, new String[] {"1", "2"}));
    assertVertices(geom(r), new double[] {1, 2}, new double[] {1, 4}, new double[] {0, 4},
                   new double[] {0, 2});
    // Factors 2 and 3 about (1,2) on x 0..1, y 2..4: (0,4) lies (-1,2) from the centre and goes to
    // (-2,6), that is (-1,8).
    eval(new GeomScaleCmd(new String[] {r}, new String[] {"2", "3"}, new String[] {"1", "2"}));
    assertVertices(geom(r), new double[] {1, 2}, new double[] {1, 8}, new double[] {-1, 8},
                   new double[] {-1, 2});
    // Reflection in the line through (0,0) with normal (1,0), the y axis, negates x.
    String[] m = (String[]) eval(new GeomMirrorCmd(new String[] {r}, new String[] {"0", "0"},
                                                   new String[] {"1", "0"})).get(0);
    assertVertices(geom(m[0]), new double[] {-1, 2}, new double[] {-1, 8},
                   new double[] {1, 8}, new double[] {1, 2});
    // Displacement (5,0) with counts 2 by 1 gives two copies, the second 5 to the right: x -1..1
    // becomes 4..6.
    String[][] a = (String[][]) eval(new GeomArrayCmd(new String[] {m[0]},
                                                      new String[] {"5", "0"},
                                                      new String[] {"2", "1"})).get(0);
    assertEquals(2, a[0].length);
    assertBounds(geom(a[0][0]), -1, 1, 2, 8);
    assertBounds(geom(a[0][1]), 4, 6, 2, 8);
  }

  @Test
  void combinesObjectsBySetFormula() throws Exception {
    String[] ab = {rect(0, 0, 2, 1), rect(1, 0, 2, 1)};
    String[] ns = {"R1", "R2"};
    // Formula names are matched by position to the tags. R1 is x 0..2 and R2 x 1..3, so R1-R2
    // keeps 0..1, R1*R2 is 1..2 and R1+R2 is one face over 0..3.
    String d = (String) eval(new GeomCompCmd("Difference", ab, "R1-R2", ns, false, null)).get(0);
    assertVertices(geom(d), new double[] {0, 0}, new double[] {1, 0}, new double[] {1, 1},
                   new double[] {0, 1});
    String i = (String) eval(new GeomCompCmd("Intersection", ab, "R1*R2", ns, false, null)).get(0);
    assertVertices(geom(i), new double[] {1, 0}, new double[] {2, 0}, new double[] {2, 1},
                   new double[] {1, 1});
    String u = (String) eval(new GeomCompCmd("Union", ab, "R1+R2", ns, false, null)).get(0);
    assertBounds(geom(u), 0, 3, 0, 1);
    assertEquals(1, geom(u).getNDom(2));
  }

  @Test
  void combinesIntervalsBySetFormula() throws Exception {
    String[] ab = {draw(new JSolid1D(0, 2)), draw(new JSolid1D(1, 3))};
    String[] ns = {"I1", "I2"};
    String u = (String) eval(new GeomCompCmd("Union", ab, "I1+I2", ns, false, null)).get(0);
    assertVertices(geom(u), new double[] {0}, new double[] {3});
    assertEquals(1, geom(u).getNDom(1));
    String i = (String) eval(new GeomCompCmd("Intersection", ab, "I1*I2", ns, false, null)).get(0);
    assertVertices(geom(i), new double[] {1}, new double[] {2});
    String d = (String) eval(new GeomCompCmd("Difference", ab, "I1-I2", ns, false, null)).get(0);
    assertVertices(geom(d), new double[] {0}, new double[] {1});
  }

  @Test
  void arraysAnIntervalAlongTheLine() throws Exception {
    // Displacement 2 and count 3 place copies at 0, 2 and 4, so the third runs 4..5.
    String[][] a = (String[][]) eval(new GeomArrayCmd(new String[] {draw(new JSolid1D(0, 1))},
                                                      new String[] {"2"},
                                                      new String[] {"3"})).get(0);
    assertEquals(3, a[0].length);
    assertVertices(geom(a[0][2]), new double[] {4}, new double[] {5});
  }

  @Test
  void coercesSplitsAndDeletesInteriorBoundaries() throws Exception {
    String[] two = {rect(0, 0, 1, 1), rect(2, 0, 1, 1)};
    // Coercing two disjoint unit squares gives one object with two faces; splitting returns one
    // object per face, the left one first.
    String c = (String) eval(new GeomCoerceCmd(two, 4, null)).get(0);
    assertEquals(2, geom(c).getNDom(2));
    String[][] parts = (String[][]) eval(new GeomSplitCmd(new String[] {c})).get(0);
    assertEquals(2, parts[0].length);
    assertBounds(geom(parts[0][0]), 0, 1, 0, 1);
    assertBounds(geom(parts[0][1]), 2, 3, 0, 1);
    // overlapping rectangles kept with their borders: three subdomains, one once deleted
    String[] ab = {rect(0, 0, 2, 1), rect(1, 0, 2, 1)};
    // With borders kept, the overlap 1..2 is its own face beside 0..1 and 2..3; deleting interior
    // boundaries merges them into one face over 0..3.
    String k = (String) eval(new GeomCompCmd("Composite", ab, "R1+R2", new String[] {"R1", "R2"},
                                             true, null)).get(0);
    assertEquals(3, geom(k).getNDom(2));
    String[] del = (String[]) eval(new GeomDelCmd(new String[] {k})).get(0);
    assertEquals(1, geom(del[0]).getNDom(2));
    assertBounds(geom(del[0]), 0, 3, 0, 1);
  }

  private static String prim3(int kind, String[] size, String... at) throws FlException {
    return draw(new JPrim3D(kind, true, size, at, new String[] {"0", "0", "1"}, "0"));
  }

  private static double volume(Geom g) throws FlException {
    double v = 0;
    for (double x : new Mesh(3).init(g, new Prop(), new Prop()).getVolume())
      v += x;
    return v;
  }

  @Test
  void cutsCurvedSolidsOnTheirFacetedForm() throws Exception {
    // The sphere of radius 0.8 about (1,1,1) lies wholly inside the block from 0 to 2, so the
    // difference is the block with a closed hollow and the intersection is the sphere itself.
    String[] bs = {prim3(JPrim3D.BLOCK, new String[] {"2", "2", "2", "corner"}, "0", "0", "0"),
                   prim3(JPrim3D.SPHERE, new String[] {"0.8"}, "1", "1", "1")};
    String[] ns = {"BLK1", "SPH1"};
    Geom d = geom((String) eval(new GeomCompCmd("Difference", bs, "BLK1-SPH1", ns, false, true, null)).get(0));
    Geom i = geom((String) eval(new GeomCompCmd("Intersection", bs, "BLK1*SPH1", ns, false, true, null)).get(0));
    assertEquals(1, d.getNDom(3));
    assertEquals(1, i.getNDom(3));
    // the faceted sphere (convex) meshes exactly, the block around its hollow within 0.5%
    double sphere = 4 * Math.PI * 0.512 / 3;
    double vi = volume(i);
    assertEquals(8 - vi, volume(d), 0.005 * (8 - vi));
    assertTrue(vi < sphere && vi > 0.9 * sphere, "faceted sphere " + vi);
  }

  @Test
  void extrudesAndRevolvesIntoThreeDimensions() throws Exception {
    String r = rect(1, 0, 1, 1);
    // The rectangle x 1..2, y 0..1 extruded a distance of 2 along z becomes a box: 8 vertices, 12
    // edges, 6 faces, 1 domain.
    String[] e = (String[]) eval(new GeomExtrudeCmd(new String[] {r}, "Geom2", "2",
                                                    new String[] {"1", "1"},
                                                    new String[] {"0", "0"}, "0", false, "EXT",
                                                    new WorkPlane())).get(0);
    assertArrayEquals(new int[] {8, 12, 6, 1}, geom(e[0]).getNDom());
    assertBounds(geom(e[0]), 1, 2, 0, 1, 0, 2);
    // a full turn about the y axis
    String[] v = (String[]) eval(new GeomRevolveCmd(new String[] {r}, "Geom2",
                                                    new String[] {"0", "360"},
                                                    new String[] {"0", "0"},
                                                    new String[] {"0", "1"}, "REV",
                                                    new WorkPlane())).get(0);
    assertEquals(1, geom(v[0]).getNDom(3));
    assertBounds(geom(v[0]), -2, 2, 0, 1, -2, 2);
  }

  @Test
  void revolutionAxisMayTouchButNotCrossTheObject() throws Exception {
    String touching = rect(0, 0, 1, 1);
    // This rectangle's left side lies on the axis x = 0, which is allowed; the next one, x -1..1,
    // straddles the axis and is refused.
    eval(new GeomRevolveCmd(new String[] {touching}, "Geom2", new String[] {"0", "90"},
                            new String[] {"0", "0"}, new String[] {"0", "1"}, "REV",
                            new WorkPlane()));
    String crossing = rect(-1, 0, 2, 1);
    FlException ex = assertThrows(FlException.class, () ->
        eval(new GeomRevolveCmd(new String[] {crossing}, "Geom2", new String[] {"0", "90"},
                                new String[] {"0", "0"}, new String[] {"0", "1"}, "REV",
                                new WorkPlane())));
    assertEquals("Geometry_to_revolve_may_not_cross_axis_of_revolution", ex.getMessage());
  }

  @Test
  void scaledRectangleStaysRectangleOnlyWhileItsSidesStayPerpendicular() throws Exception {
    // turned a quarter: the sides swap axes, and the shape stays a rectangle
    Rect q = new Rect(2, 2, 1, "corner", new double[] {0, 0}, Math.PI / 2, null);
    Geom sq = q.scale(new double[] {3, 2}, new double[] {0, 0}, Geom.getEmptyInProp(),
                      Geom.getOutProp());
    assertEquals("rect2", sq.getClassName());
    assertEquals(4, ((Rect) sq).getXLength(), 1e-12);
    assertEquals(3, ((Rect) sq).getYLength(), 1e-12);
    assertVertices(sq, new double[] {0, 0}, new double[] {0, 4}, new double[] {-3, 4},
                   new double[] {-3, 0});
    // turned an eighth and scaled unevenly: a parallelogram, no longer a rectangle
    Rect e = new Rect(2, 1, 1, "corner", new double[] {0, 0}, Math.PI / 4, null);
    // A unit square turned an eighth has corners (0,0), (h,h), (0,2h) and (-h,h); doubling x makes
    // sides that no longer meet at right angles, so a general solid2 comes back.
    Geom se = e.scale(new double[] {2, 1}, new double[] {0, 0}, Geom.getEmptyInProp(),
                      Geom.getOutProp());
    assertEquals("solid2", se.getClassName());
    double h = Math.sqrt(0.5);
    assertVertices(se, new double[] {0, 0}, new double[] {2 * h, h}, new double[] {0, 2 * h},
                   new double[] {-2 * h, h});
  }
}
