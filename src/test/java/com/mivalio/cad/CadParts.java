package com.mivalio.cad;

import com.mivalio.geom.Block;
import com.mivalio.geom.Circ;
import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom2;
import com.mivalio.geom.Rect;
import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

/**
 * The CAD parts the tests work on. Only an XT read makes a part from a file, and the licence
 * refuses it; so a part takes over the native object of a plain 3D geometry (the Cad3Part(Geom3)
 * constructor), as a part read from a file would hold it.
 */
final class CadParts {

  private CadParts() {
  }

  /** A block part with its corner at the origin and the given sides. */
  static Cad3Part block(String x, String y, String z) throws FlException {
    return new Cad3Part(new Block(3, x, y, z, "corner", new String[] {"0", "0", "0"},
                                  new String[] {"0", "0", "1"}, "0", new EvalConst(), null));
  }

  /** A 2 by 2 plate, 0.5 thick, with a round hole of radius 0.3 through its middle. */
  static Cad3Part holedPlate() throws FlException {
    Geom square = new Rect(2, 2, 2, "corner", new double[] {0, 0}, 0, null);
    Geom circle = new Circ(2, 0.3, "center", new double[] {1, 1}, 0, null);
    Prop csg = new Prop();
    csg.set("sf", "R1-C1");
    csg.set("ns", new String[] {"R1", "C1"});
    Prop ext = new Prop();
    ext.setArray2DDouble("distance", new double[][] {{0.5}});
    return new Cad3Part(((Geom2) Geom.csg(new Geom[] {square, circle}, 2, csg, new Prop())).extrude(ext));
  }

  /** The property list of a find command with the entity size given. */
  static Prop entsize(double size) {
    Prop p = new Prop();
    p.initDouble("entsize", size);
    return p;
  }
}
