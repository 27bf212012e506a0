/*
 * Root of an ECAD object tree: it holds the import properties, the runnable, the spatial dimension
 * and the unit fields that readers fill in. Because getFile returns this object, every
 * descendant's parent-chain lookup ends here. Subclasses supply readObject and the outline;
 * quickReadObject sets the quick-read flag before delegating to readObject.
 */
package com.mivalio.geom.ecad;

import com.mivalio.geom.ECADReader;
import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FlIORunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public abstract class ECADFile extends ECADObject implements ECADFormat
{
  protected Prop prop;

  protected FlIORunnable runnable;

  protected boolean quickRead;

  protected int sdim;

  public double uUnit;

  public double SIUnit;

  public String unitStr;

  public ECADFile(int sdim, FlIORunnable runnable, Prop prop) throws FlException
  {
    this.runnable = runnable;
    this.sdim = sdim;
    this.prop = prop;
    uUnit = 1.0D;
    SIUnit = 1.0D;
    unitStr = "";
    quickRead = false;
  }

  /**
   * Ends the recursion in ECADObject.getFile, which walks parents until it reaches this override.
   */
  protected ECADFile getFile()
  {
    return this;
  }

  public Prop getProp() throws FlException
  {
    return prop;
  }

  public void setProp(Prop prop)
  {
    this.prop = prop;
  }

  public String getLibUnit()
  {
    return unitStr;
  }

  protected BasicRunLog getRunLog()
  {
    return ECADReader.getRunLog();
  }

  protected FlIORunnable getRunnable()
  {
    return runnable;
  }

  public int getSDim()
  {
    return sdim;
  }

  public void quickReadObject() throws FlException
  {
    quickRead = true;
    readObject();
  }

  public boolean isQuickReading()
  {
    return quickRead;
  }

  public abstract EquGeom getOutline() throws FlException;

  public abstract boolean hasOutline();
}
