/*
 * Drives the import of GDS, NETEX-G and ODB++(X) layout files. load picks a parser from the file's
 * recognized type, parses the file, checks that it has a layer table and turns the result into
 * geometry objects. Progress goes through a static run log that exists while a load runs and that
 * other code can fetch through getRunLog. Options are checked and given defaults before parsing.
 * The equations of a single grouped 3D import are kept for getEqu, and saving is not supported.
 */
package com.mivalio.geom;

import com.mivalio.api.server.Equ;
import com.mivalio.geom.ecad.ECADFile;
import com.mivalio.geom.ecad.ECADTable;
import com.mivalio.geom.ecad.ECADUtil;
import com.mivalio.geom.ecad.EquGeom;
import com.mivalio.geom.ecad.GDSFile;
import com.mivalio.geom.ecad.NetexFile;
import com.mivalio.geom.ecad.ODBppXReader;
import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FlIORunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.FlFileFilter;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

import java.io.File;

/**
 * This class is the main class for driving the import of ECAD files.
 * 
 */
public class ECADReader extends GeomImporter {
  /** The equs of the geometry imported as one group. */
  private Equ[] equs;
  /**
   * Static, so all instances share one log; load sets it once the file type is known, and its
   * finally block resets it to null.
   */
  protected static BasicRunLog runLog;

  public ECADReader(String s) throws FlException {
    super(FlUtil.findFile(s));
  }

  public FlNativeSerializable[] load(Prop prop, FlIORunnable runnable, boolean flag)
      throws FlException, FlNativeException {
    // Delegates with no shared layer table, so copyTable is skipped and the file's own layers are
    // used unchanged.
    return load(null, prop, runnable, flag);
  }

  public FlNativeSerializable[] load(ECADTable globalLayers, Prop prop, FlIORunnable runnable, boolean flag)
      throws FlException, FlNativeException {
    FlFileFilter filter = FlFileFilter.getFilter(new File(fileName), ECADUtil.getECADFilters());
    if (filter == null)
      throw new FlException("Unrecognized_file_type.");
    // Type codes 28, 47 and 49 are the only ones accepted; each gets its own progress title and
    // message before parsing starts.
    switch (filter.getFileType()) {
    case 28: // GDS
      runLog = new BasicRunLog(runnable, "Importing_GDS_File");
      runLog.setProgressMessage("Parsing_GDS_file");
      break;
    case 47: // NETEX-G
      runLog = new BasicRunLog(runnable, "Importing_NETEX-G_File");
      runLog.setProgressMessage("Parsing_NETEX-G_file");
      break;
    case 49: // ODB++(X)
      runLog = new BasicRunLog(runnable, "Importing_ODB++(X)_File");
      runLog.setProgressMessage("Parsing_ODB++(X)_file");
      break;
    default:
      throw new FlException("Unrecognized_file_type.");
    }
    runLog.setProgressScale(progressScale);
    int sdim = checkProperties(prop);
    ECADFile ecadFile;
    try {
      switch (filter.getFileType()) {
      case 28: // GDS
        ecadFile = new GDSFile(fileName, sdim, runnable, prop);
        break;
      case 47: // NETEX-G
        ecadFile = new NetexFile(fileName, sdim, runnable, prop);
        break;
      case 49: // ODB++(X)
        ecadFile = new ODBppXReader(fileName, sdim, runnable, prop);
        break;
      default:
        throw new FlException("Unrecognized_file_type.");
      }
      // Parsing happens here, after the parser has been built with the spatial dimension and
      // options; the layer check below needs the parsed tables.
      ecadFile.readObject();
      // check if the file contains layer information
      if (ecadFile.getTable("layers") == null)
        throw new FlException("No_layer_information_in_file");
      if (globalLayers != null)
        ecadFile.getTable("layers").copyTable(globalLayers);
      // special case used to get the list of cell names from the GDS file.
      if (prop.isVectorString("out")
          && FlStringUtil.contains(prop.getVectorString("out"), "cell")
          && filter.getFileType() == 28 /* GDS */) {
        prop.setVectorString("cell", ((GDSFile) ecadFile).getCells());
        return new Geom[0];
      }
      EquGeom[] equgeoms;
      // Grouping "all" in 3D merges everything into one geometry and keeps its equations; equs is
      // assigned only here, so after any other path getEqu returns null or the value from an
      // earlier load.
      if (prop.getString("grouping").equals("all") && sdim == 3) {
        equgeoms = new EquGeom[] { ECADUtil.importGeometry(ecadFile, prop) };
        equs = equgeoms[0].getEqus();
      } else
        equgeoms = ECADUtil.importGeometries(ecadFile, prop, sdim == 3);
      return EquGeom.toGeomArray(equgeoms);
    } finally {
      // Runs even when parsing throws, so the log is finished and the static reference cleared in
      // every case.
      runLog.finished();
      runLog = null;
    }
  }

  protected int checkProperties(Prop prop) throws FlException {
    prop.check("repair");
    prop.check("repairtol");
    prop.check("layers");
    prop.check("cell");
    prop.check("edge");
    prop.check("importtype");
    prop.check("bondtype");
    prop.check("grouping");
    prop.check("importdielectrics");
    prop.check("leftmargin");
    prop.check("rightmargin");
    prop.check("topmargin");
    prop.check("bottommargin");
    prop.check("abovemargin");
    prop.check("belowmargin");
    prop.check("findarcs");
    prop.check("findlines");
    prop.check("arcminangle");
    prop.check("arcmaxangle");
    prop.check("arcradiustol");
    prop.check("arcdistancetol");
    prop.check("ignoretext");
    prop.check("sdim");
    // A missing "layers" entry becomes an empty list and a missing "edge" entry becomes "none", so
    // later code can read both without checking.
    if (!prop.got("layers"))
      prop.set("layers", new String[0]);
    if (!prop.got("edge"))
      prop.set("edge", "none");
    return prop.getInt("sdim");
  }

  public void save(Prop prop, FlNativeSerializable[] serializables, String names[], FlIORunnable runnable)
      throws FlException {
    throw new FlException("Unrecognized_file_type");
  }

  protected void cleanup(CPointer pointer) throws FlNativeException {
  }

  public Equ[] getEqu() {
    return equs;
  }

  public static BasicRunLog getRunLog() {
    return runLog;
  }

}
