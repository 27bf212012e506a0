package com.mivalio.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.FlCommand;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.server.FL;
import com.mivalio.server.ServerProxy;
import com.mivalio.util.FlException;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * What the geometry tests share: running a command as the program does (ServerProxy evaluates a
 * serialized copy of it on the server side), and comparing point sets.
 */
final class GeomTesting {

  private GeomTesting() {
  }

  static CommandOutput eval(FlCommand cmd) throws FlException {
    return ServerProxy.eval(cmd);
  }

  /** Draws the object as the Draw menu does; its tag. */
  static String draw(JGeom g) throws FlException {
    return (String) eval(new GeomCreateCmd(g, "Object", "O1")).get(0);
  }

  /** The server's geometry under the tag. */
  static Geom geom(String tag) {
    return FL.getWorkSpace().getJGeom(tag).getGeom();
  }

  /** The points (columns of coords, one row a coordinate), rounded, in a sorted set. */
  static TreeSet<String> points(double[][] coords) {
    TreeSet<String> s = new TreeSet<String>();
    for (int j = 0; j < coords[0].length; j++) {
      double[] p = new double[coords.length];
      for (int i = 0; i < coords.length; i++)
        p[i] = Math.round(coords[i][j] * 1e6) / 1e6 + 0.0;
      s.add(Arrays.toString(p));
    }
    return s;
  }

  /** Asserts that the vertices of g are exactly the points given as rows {x, y(, z)}. */
  static void assertVertices(Geom g, double[]... expected) throws FlException {
    double[][] cols = new double[expected[0].length][expected.length];
    for (int j = 0; j < expected.length; j++)
      for (int i = 0; i < expected[j].length; i++)
        cols[i][j] = expected[j][i];
    assertEquals(points(cols), points(g.getVtxCoord()));
  }

  /** Asserts the bounding box {xmin, xmax, ymin, ymax, ...} of g. */
  static void assertBounds(Geom g, double... expected) throws FlException {
    double[] b = g.getBounds();
    assertEquals(expected.length, b.length);
    for (int i = 0; i < b.length; i++)
      assertEquals(expected[i], b[i], 1e-9, "bound " + i + " of " + Arrays.toString(b));
  }
}
