// Stand-in for the program's native library: reads and writes the property lists (Prop) that natives receive.
package com.mivalio.stubs.nat;

import com.mivalio.util.Prop;

import java.util.Arrays;

/** Typed reads with defaults and writes of a {@link Prop} handed to a native by its CPointer. */
final class Props {

  private Props() {
  }

  /** The Prop a native receives as a CPointer (the pointer's peer is the Prop itself). */
  static Prop of(Object cp) throws Throwable {
    Object p = cp instanceof Prop ? cp : Natives.peer(cp);
    if (!(p instanceof Prop)) {
      throw Natives.fail("No_property_list");
    }
    return (Prop) p;
  }

  /** The Prop of a CPointer, or null for a null pointer. */
  static Prop opt(Object cp) {
    Object p = cp instanceof Prop ? cp : Natives.peer(cp);
    return p instanceof Prop ? (Prop) p : null;
  }

  static boolean has(Prop p, String k) {
    try {
      return p != null && p.got(k);
    } catch (Exception e) {
      return false;
    }
  }

  static String str(Prop p, String k, String def) {
    if (!has(p, k)) {
      return def;
    }
    try {
      if (p.isString(k)) {
        return p.getString(k);
      }
    } catch (Exception e) {
      // not a string: fall through to the number
    }
    try {
      return String.valueOf(p.getDouble(k));
    } catch (Exception e) {
      return def;
    }
  }

  static double dbl(Prop p, String k, double def) {
    if (!has(p, k)) {
      return def;
    }
    try {
      return p.getDouble(k);
    } catch (Exception e) {
      try {
        return Double.parseDouble(p.getString(k).trim());
      } catch (Exception e2) {
        return def;
      }
    }
  }

  static int integer(Prop p, String k, int def) {
    if (!has(p, k)) {
      return def;
    }
    try {
      return p.getInt(k);
    } catch (Exception e) {
      String s = str(p, k, null);
      if ("on".equals(s)) {
        return 1;
      }
      if ("off".equals(s)) {
        return 0;
      }
      return def;
    }
  }

  /** True for "on", 1 or any nonzero number. */
  static boolean on(Prop p, String k, boolean def) {
    if (!has(p, k)) {
      return def;
    }
    String s = str(p, k, null);
    if (s == null) {
      return def;
    }
    if (s.equals("on")) {
      return true;
    }
    if (s.equals("off")) {
      return false;
    }
    try {
      return Double.parseDouble(s) != 0;
    } catch (NumberFormatException e) {
      return def;
    }
  }

  static int[] ints(Prop p, String k) {
    if (!has(p, k)) {
      return null;
    }
    try {
      return p.getVectorInt(k);
    } catch (Exception e) {
      double[] d = dbls(p, k);
      if (d == null) {
        return null;
      }
      int[] r = new int[d.length];
      for (int i = 0; i < d.length; i++) {
        r[i] = (int) Math.round(d[i]);
      }
      return r;
    }
  }

  static double[] dbls(Prop p, String k) {
    if (!has(p, k)) {
      return null;
    }
    try {
      return p.getVectorDouble(k);
    } catch (Exception e) {
      return null;
    }
  }

  static String[] strs(Prop p, String k) {
    if (!has(p, k)) {
      return null;
    }
    try {
      return p.getVectorString(k);
    } catch (Exception e) {
      String s = str(p, k, null);
      return s == null ? null : new String[] {s};
    }
  }

  static double[][] dbl2(Prop p, String k) {
    if (!has(p, k)) {
      return null;
    }
    try {
      return p.getArray2DDouble(k);
    } catch (Exception e) {
      return null;
    }
  }

  /** Whether the "out" list of {@code in} names {@code key}. */
  static boolean wants(Prop in, String key) {
    String[] out = strs(in, "out");
    return out != null && Arrays.asList(out).contains(key);
  }

  /**
   * A domain selection: null for "all" (or not given), an empty array for "none", else the
   * 1-based domain numbers given.
   */
  static int[] selection(Prop p, String k) {
    if (!has(p, k)) {
      return null;
    }
    String s = null;
    try {
      if (p.isString(k)) {
        s = p.getString(k);
      }
    } catch (Exception e) {
      s = null;
    }
    if ("all".equals(s) || "auto".equals(s)) {
      return null;
    }
    if ("none".equals(s)) {
      return new int[0];
    }
    int[] r = ints(p, k);
    return r;
  }

  /** Sets property k of p (an output of the native call) to v. */
  static void put(Prop p, String k, Object v) {
    if (p != null) {
      p.entries().put(k, v);
    }
  }
}
