package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

/**
 * The die of a Netex-G file, the record "DIE layer thickness": the die sits on that layer, its
 * thickness in the file's user units. Wire bonds start on its top.
 */
public class NetexDie extends ECADObject implements NetexFormat {

  protected int layer;
  protected double thickness;

  public NetexDie(String[] as, ECADObject parent) throws FlException {
    super(parent);
    setName("DIE");
    try {
      layer = Integer.parseInt(as[1]);
      thickness = Double.parseDouble(as[2]);
    } catch (RuntimeException e) {
      // missing or unparsable fields
      throw new FlException("Geometry_file_is_corrupt");
    }
  }

  /** The die is the one record its constructor reads. */
  public void readObject() throws FlException {
  }
}
