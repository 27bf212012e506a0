// Stand-in for the program's native library: a geometry association (which entity corresponds to which in a reference geometry).
package com.mivalio.stubs.nat;

import java.io.Serializable;

/**
 * Per dimension 0..3, for each entity of the owning geometry the 1-based number of its
 * counterpart in the reference geometry (0: none), and the reference's entity counts. The rows
 * handed to Java ({@link #row}) are 0-based (-1: none) below the space dimension; the subdomain
 * row has one more entry, the exterior at index 0, and holds subdomain numbers (0: exterior).
 */
final class Assoc implements Serializable {

  private static final long serialVersionUID = 1L;

  int[][] map = {new int[0], new int[0], new int[0], new int[0]};
  int[] refCounts = new int[4];
  /**
   * Per dimension, for each reference entity the owner's entity it came from (1-based, 0: none),
   * where an operation reported it (an owner entity may have become several); null: the inverse
   * of map.
   */
  int[][] inv;

  Assoc copy() {
    Assoc a = new Assoc();
    a.map = Arr.copy(map);
    a.refCounts = refCounts.clone();
    a.inv = Arr.copy(inv);
    return a;
  }

  static int[] counts(GeomState g) {
    int[] c = new int[4];
    for (int d = 0; d <= g.sdim; d++) {
      c[d] = g.nDom(d);
    }
    return c;
  }

  /** The counterparts of the entities of dimension d, sized to n entries. */
  int[] ind(int d, int n) {
    int[] r = new int[n];
    System.arraycopy(map[d], 0, r, 0, Math.min(n, map[d].length));
    return r;
  }

  /** An index row of dimension d as the Java side reads it (see the class comment). */
  static int[] row(int[] r, int d, int sdim) {
    if (d == sdim) {
      int[] s = new int[r.length + 1];
      System.arraycopy(r, 0, s, 1, r.length);
      return s;
    }
    int[] s = new int[r.length];
    for (int j = 0; j < r.length; j++) {
      s[j] = r[j] - 1;
    }
    return s;
  }

  /** For each of n reference entities of dimension d, the owning entity that maps to it (1-based). */
  int[] invert(int d, int n) {
    int[] r = new int[n];
    if (inv != null && inv[d] != null) {
      System.arraycopy(inv[d], 0, r, 0, Math.min(n, inv[d].length));
      return r;
    }
    for (int j = 0; j < map[d].length; j++) {
      int k = map[d][j];
      if (k > 0 && k <= n && r[k - 1] == 0) {
        r[k - 1] = j + 1;
      }
    }
    return r;
  }

  /** this followed by next: owner entity -> this's reference -> next's reference. */
  Assoc then(Assoc next) {
    Assoc a = new Assoc();
    for (int d = 0; d < 4; d++) {
      a.map[d] = new int[map[d].length];
      for (int j = 0; j < map[d].length; j++) {
        int k = map[d][j];
        a.map[d][j] = k > 0 && k <= next.map[d].length ? next.map[d][k - 1] : 0;
      }
    }
    a.refCounts = next.refCounts.clone();
    return a;
  }

  int[] serialize() {
    Arr.Ints r = new Arr.Ints();
    for (int d = 0; d < 4; d++) {
      r.add(refCounts[d]);
    }
    for (int d = 0; d < 4; d++) {
      r.add(map[d].length);
      for (int v : map[d]) {
        r.add(v);
      }
    }
    for (int d = 0; d < 4 && inv != null; d++) {
      r.add(inv[d] == null ? -1 : inv[d].length);
      for (int v : inv[d] == null ? new int[0] : inv[d]) {
        r.add(v);
      }
    }
    return r.toArray();
  }

  static Assoc deserialize(int[] s) {
    Assoc a = new Assoc();
    int k = 0;
    if (s == null || s.length < 8) {
      return a;
    }
    for (int d = 0; d < 4; d++) {
      a.refCounts[d] = s[k++];
    }
    for (int d = 0; d < 4 && k < s.length; d++) {
      int n = s[k++];
      a.map[d] = new int[n];
      for (int j = 0; j < n && k < s.length; j++) {
        a.map[d][j] = s[k++];
      }
    }
    for (int d = 0; d < 4 && k < s.length; d++) {
      int n = s[k++];
      if (a.inv == null) {
        a.inv = new int[4][];
      }
      a.inv[d] = n < 0 ? null : java.util.Arrays.copyOfRange(s, k, Math.min(s.length, k + n));
      k += Math.max(n, 0);
    }
    return a;
  }
}
