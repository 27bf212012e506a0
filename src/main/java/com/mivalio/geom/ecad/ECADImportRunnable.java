/*
 * Runs an ECAD import as a geometry import job. It selects the file filter from the file name,
 * rejects the importtol property, and passes the file and a layer table to ECADReader, then keeps
 * the loaded serializables and equations.
 */
package com.mivalio.geom.ecad;

import com.mivalio.api.server.Equ;
import com.mivalio.geom.ECADReader;
import com.mivalio.geom.GeomImportRunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.FlFileFilter;
import com.mivalio.util.Prop;

public class ECADImportRunnable extends GeomImportRunnable
{
  Equ[] equs;
  ECADTable layerTable;

  public ECADImportRunnable(String log, ECADTable layerTable, Prop prop)
    throws FlException
  {
    super(log, prop);
    this.layerTable = layerTable;
  }

  public ECADImportRunnable(String log, String[][] script, Prop prop)
    throws FlException
  {
    super(log, prop);
    // ECADTable.copyTable checks for the name SCRIPT when deciding to merge script rows into a
    // file's table.
    this.layerTable = new ECADTable("SCRIPT", script);
  }

  public void run() throws FlException
  {
    FlFileFilter filter = getFileFilter(this.fileName, ECADUtil.getECADFilters());
    this.props.check("importtol", false);
    if (this.props.got("importtol")) {
      throw new FlException(
        "The_property_X_is_not_supported_for_this_file_format#importtol");
    }
    ECADReader loader;
    switch (filter.getFormatId())
    {
    case 28:
    case 47:
    case 49:
      loader = new ECADReader(this.fileName);
      this.serializables = loader.load(this.layerTable, this.props, this, true);
      this.equs = loader.getEqu();
      break;
    default:
      throw new FlException("Unrecognized_file_type.");
    }
  }

  /**
   * Null until run has loaded one of the accepted formats.
   */
  public Equ[] getEqu()
  {
    return this.equs;
  }
}
