package com.mivalio.api.client;

import java.io.Serializable;

/**
 * The groups of dependent-variable indices that a segregated solver solves for one after the
 * other, and the prefix of the coupled mode names they refer to.
 */
public class SegCompInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int[][] groups;
  private final String prefix;

  public SegCompInfo(int[][] groups, String prefix) {
    this.groups = groups;
    this.prefix = prefix;
  }

  public int[][] getGroups() {
    return groups;
  }

  public String getPrefix() {
    return prefix;
  }
}
