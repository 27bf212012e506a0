package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

import java.util.Arrays;

/**
 * A boundary of a Netex-G net: the record "BOUNDARY layer", then one "x y" line per point in grid
 * units, up to ENDEL. Vias and wires are boundaries whose records carry more fields.
 */
public class NetexBoundary extends GDSBoundary implements NetexFormat {

  public NetexBoundary(String[] as, ECADObject parent) throws FlException {
    super(parent);
    try {
      layer = Integer.parseInt(as[1]);
    } catch (RuntimeException e) {
      // a missing or unparsable layer field
      throw new FlException("Geometry_file_is_corrupt");
    }
  }

  /** Adds each two-number line as a point, scaled to metres by the file's SIUnit. */
  public GDSRecord readStream() throws FlException {
    GDSRecord rc = ((GDSFile) getFile()).readRecord();
    double[] d = rc.toDouble();
    if (rc.getType() == ENDEL) {
      rc.setEnd(true);
    } else if (d.length == 2) {
      int n = x == null ? 0 : x.length;
      x = x == null ? new double[1] : Arrays.copyOf(x, n + 1);
      y = y == null ? new double[1] : Arrays.copyOf(y, n + 1);
      x[n] = d[0] * SIUnit;
      y[n] = d[1] * SIUnit;
    }
    return rc;
  }
}
