package com.mivalio.geom.ecad;

import com.mivalio.server.FlIORunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.util.Arrays;

/**
 * A Netex-G file: text records, one a line, each led by a keyword of initNetexTypes (a line of
 * numbers has none). At the top level come the layer table (BGNLAYERS, a row a line: number, name,
 * type, thickness, material; ENDLAYERS), the bond wire models (BGNWIREMODEL, a row a line: number,
 * name, diameter, JEDEC3 or JEDEC4, h1, L1, h2, L2; ENDWIREMODEL), the die (DIE layer thickness)
 * and the library (BGNLIB name UNIT:unit GRID:steps ... ENDLIB), whose nets (BGNSTR name ...
 * ENDSTR) hold boundaries, references, vias, LEONOV blocks and wires.
 */
public class NetexFile extends GDSFile implements NetexFormat {

  private NetexDie die;

  public NetexFile(String fname, int sdim, FlIORunnable runnable, Prop p) throws FlException {
    super(sdim, runnable, p);
    stream = new NetexStream(fname);
    libChild = -1;
  }

  /**
   * The record keywords, each at the type code that the readers switch on; the ones shared with
   * GDS-II sit at their GDS-II codes. Unused codes hold "".
   */
  public static String[] initNetexTypes() {
    String[] types = new String[LASTNETEXTYPE + 1];
    Arrays.fill(types, "");
    types[BGNLIB] = "BGNLIB";
    types[ENDLIB] = "ENDLIB";
    types[BGNSTR] = "BGNSTR";
    types[ENDSTR] = "ENDSTR";
    types[BOUNDARY] = "BOUNDARY";
    types[SREF] = "SREF";
    types[ENDEL] = "ENDEL";
    types[BGNLAYERS] = "BGNLAYERS";
    types[ENDLAYERS] = "ENDLAYERS";
    types[BGNLEONOV] = "BGNLEONOV";
    types[ENDLEONOV] = "ENDLEONOV";
    types[VIA] = "VIA";
    types[WIRE] = "WIRE";
    types[BGNWIREMODEL] = "BGNWIREMODEL";
    types[ENDWIREMODEL] = "ENDWIREMODEL";
    types[DIE] = "DIE";
    return types;
  }

  /** Reads one top-level record; the file is read to its end. */
  public GDSRecord readStream() throws FlException {
    GDSRecord rc = readRecord();
    String[] as = rc.toArray();
    switch (rc.getType()) {
      case BGNLIB:
        // the library gets the fields after the keyword
        addChild(new NetexLib(Arrays.copyOfRange(as, 1, as.length), this));
        libChild = children.size() - 1;
        break;
      case BGNLAYERS:
        addChild(new NetexTable("layers", this));
        break;
      case BGNWIREMODEL:
        ECADTable wires = new ECADTable("bondwires", this);
        addChild(wires);
        for (GDSRecord row = readRecord(); !row.isEnd() && row.getType() != ENDWIREMODEL;
             row = readRecord())
          if (row.toArray().length > 0)
            wires.addRow(row.toArray());
        break;
      case DIE:
        die = new NetexDie(as, this);
        break;
    }
    return rc;
  }

  public NetexDie getDie() {
    return die;
  }

  /** Metres per user unit, from the unit name of the library's UNIT: field. */
  public double getUnitScale() throws FlException {
    if (unitStr.equals("m"))
      return 1.0;
    if (unitStr.equals("mm"))
      return MM2METER;
    if (unitStr.equals("um"))
      return 1e-6;
    if (unitStr.equals("inch"))
      return INCH2METER;
    if (unitStr.equals("mils"))
      return MILS2METER;
    if (unitStr.equals("feet"))
      return FEET2METER;
    throw new FlException("Geometry_file_is_corrupt");
  }
}
