/*
 * Represents the GDS library. readStream stores the name, writes the UNITS values into the owning
 * GDSFile and appends a GDSCell for each BGNSTR, ending at ENDLIB. getGeoms picks one cell, either
 * the one named by the cell property or the last cell read. It returns that cell's geometry for
 * the layer while a run log reports progress.
 */
package com.mivalio.geom.ecad;

import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FlIORunnable;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlNumberUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlUniqueStrList;

public class GDSLib extends ECADObject implements GDSObject
{

  protected double[] bounds = null;
  protected FlStringList geomTags;

  public GDSLib(int[] date, ECADObject parent)
  {
    super(parent);
  }

  public GDSRecord readStream() throws FlException
  {
    GDSFile rf = (GDSFile)getFile();
    GDSRecord rc = rf.readRecord();
    switch (rc.getType())
    {
      case LIBNAME:
        setName(rc.toString());
        break;
      case UNITS:
        double[] units = rc.toDouble();
        // units[0] and units[1] replace the file's uUnit and SIUnit, which elements copy when they
        // are constructed, so only elements built after this record see them.
        rf.uUnit = units[0];
        rf.SIUnit = units[1];
        rf.unitStr = "x" + FlNumberUtil.legendString(rf.uUnit);
        break;
      case ENDLIB:
        rc.setEnd(true);
        break;
      case BGNSTR:
        int[] date = rc.toInt();
        addChild(new GDSCell(date, this));
        break;
    }
    return rc;
  }

  public ECADObject getLib()
  {
    return this;
  }

  public EquGeom[] getGeoms(int layer) throws FlException
  {
    // Determine which cell to import
    ECADObject cell = null;
    String cellname = getFile().getProp().getString("cell");
    if (cellname != null && cellname.length() > 0)
    {
      for (int i = 0; i < children.size(); i++)
      {
        // Each child's equals is matched against the upper-cased property value, and the first
        // match wins.
        if (children.get(i).equals(cellname.toUpperCase()))
        {
          cell = (ECADObject)children.get(i);
          break;
        }
      }
    }
    else
    {
      // No cell name given: use the last cell read
      cell = (ECADObject)children.get(children.size() - 1);
    }
    if (cell == null)
    {
      // The error lists the names from getCells, each on its own line indented by five spaces.
      FlException fe = new FlException("The_net_or_cell_named_x_cannot_be_found#" + cellname);
      String delim = "\n     ";
      fe.addParameterPair("Nets_or_cells_found_in_file", delim
          + CommandUtil.delimitedString(getCells(), delim));
      throw fe;
    }
    FlIORunnable runnable = getFile().getRunnable();
    BasicRunLog rl =
        new BasicRunLog(runnable, "Importing_layer_number_X#" + layer);
    try
    {
      EquGeom[] res = cell.getGeoms(layer);
      rl.setProgress(1.0);
      return res;
    }
    finally
    {
      // finished runs whether the cell's geometry succeeds or throws.
      rl.finished();
    }
  }

  public void readObject() throws FlException
  {
    while (true)
    {
      GDSRecord rc = readStream();
      if (rc.isEnd())
        break;
    }
  }

  public String[] getCells()
  {
    // Collects each child's toString into an FlUniqueStrList.
    FlUniqueStrList sl = new FlUniqueStrList();
    for (int i = 0; i < children.size(); i++)
    {
      sl.add(children.get(i).toString());
    }
    return sl.toArray();
  }
}
