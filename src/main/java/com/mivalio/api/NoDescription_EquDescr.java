package com.mivalio.api;

import com.mivalio.api.client.EquDescription;

/**
 * The equation text of settings that have no equation of their own (edges, points): none.
 */
public class NoDescription_EquDescr extends EquDescription {

  public NoDescription_EquDescr() {
    super(0);
  }

  public void update() {
  }
}
