/*
 * Entry object for a GDS file. It opens a GDSStream and adds a layers table child. readObject then
 * reads records until BGNLIB, where the library child is appended and its index is kept in
 * libChild, and afterwards the stream is closed. Geometry requests go through ECADObject.getGeoms
 * and widen the stored bounds, which getOutline turns into a dielectric geometry.
 */
package com.mivalio.geom.ecad;

import com.mivalio.server.FlIORunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public class GDSFile extends ECADFile implements GDSObject
{
  protected transient ECADStream stream;

  protected int libChild;
  String version;
  double[] bounds;

  public GDSFile(String fname, int sdim, FlIORunnable runnable, Prop p) throws FlException
  {
    this(sdim, runnable, p);
    stream = new GDSStream(fname);
    addChild(new ECADTable("layers", this));
  }

  public GDSFile(int sdim, FlIORunnable runnable, Prop p) throws FlException
  {
    super(sdim, runnable, p);

  }

  public GDSRecord readRecord() throws FlException
  {
    return stream.readRecord();
  }

  public GDSRecord readStream() throws FlException
  {
    GDSRecord rc = readRecord();
    switch (rc.getType())
    {
      case HEADER:
        version = String.valueOf(rc.toInt()[0]);
        break;
      case BGNLIB:
        int[] date = rc.toInt();
        addChild(new GDSLib(date, this));
        // getLib returns the child at this index.
        libChild = children.size() - 1;
        rc.setEnd(true);
        break;
    }
    return rc;
  }

  public void readObject() throws FlException
  {
    while (true)
    {
      GDSRecord rc = readStream();
      if (rc.isEnd())
        break;
    }
    stream.close();
  }

  public ECADObject getLib()
  {
    if (libChild < 0)
      return null;
    else
      return (ECADObject)children.get(libChild);
  }

  public EquGeom getOutline() throws FlException
  {
    return ECADUtil.getDielectric(bounds, prop, uUnit);
  }

  public EquGeom[] getGeoms(int layer) throws FlException
  {
    EquGeom[] r = super.getGeoms(layer);
    // Bounds accumulate across calls, so getOutline covers every layer requested before it; bounds
    // stays null until the first request.
    bounds = ECADUtil.getBounds(r, bounds);
    return r;
  }

  public boolean hasOutline()
  {
    return false;
  }

  public String[] getCells()
  {
    return ((GDSLib)getLib()).getCells();
  }
}
