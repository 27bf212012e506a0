package com.mivalio.view;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Adjacency between the entities of a geometry: for a pair of forms (0 vertices, 1 edges, 2
 * faces, 3 solids), the 0-based entities of form "to" that each entity of form "from" touches.
 */
public class GeomAdj implements Serializable {

  private final int[] nDom;
  private final int[][][][] adj;

  /**
   * An adjacency with the entity counts nDom and no pairs set yet.
   */
  public GeomAdj(int[] nDom) {
    this.nDom = nDom;
    this.adj = new int[nDom.length][nDom.length][][];
  }

  /**
   * Stores the pair (from, to) from sparse index rows: entity fromIdx[k] of form from touches
   * entity toIdx[k] of form to. nFrom is the number of entities of form from.
   */
  public void setAdjacency(int from, int to, int nFrom, int[] fromIdx, int[] toIdx, int sDim) {
    int[] count = new int[nFrom];
    for (int k = 0; k < fromIdx.length; k++)
      count[fromIdx[k]]++;
    int[][] lists = new int[nFrom][];
    for (int i = 0; i < nFrom; i++)
      lists[i] = new int[count[i]];
    Arrays.fill(count, 0);
    for (int k = 0; k < fromIdx.length; k++)
      lists[fromIdx[k]][count[fromIdx[k]]++] = toIdx[k];
    for (int[] l : lists)
      Arrays.sort(l);
    adj[from][to] = lists;
  }

  /**
   * For each entity of form from, the entities of form to that it touches. A pair that was not
   * set is the transpose of (to, from) when that is set; a form is adjacent to itself only.
   */
  public int[][] getAdjacency(int from, int to) {
    if (adj[from][to] != null)
      return adj[from][to];
    int[][] lists = new int[nDom[from]][];
    if (from == to) {
      for (int i = 0; i < lists.length; i++)
        lists[i] = new int[] {i};
      return lists;
    }
    int[][] back = adj[to][from];
    int[] count = new int[lists.length];
    if (back != null)
      for (int[] l : back)
        for (int e : l)
          count[e]++;
    for (int i = 0; i < lists.length; i++)
      lists[i] = new int[count[i]];
    Arrays.fill(count, 0);
    if (back != null)
      for (int j = 0; j < back.length; j++)
        for (int e : back[j])
          lists[e][count[e]++] = j;
    return lists;
  }

  public int[][] getAdjacent(int from, int to) {
    return getAdjacency(from, to);
  }

  public int[] getAdjacent(int from, int to, int idx) {
    return getAdjacency(from, to)[idx];
  }
}
