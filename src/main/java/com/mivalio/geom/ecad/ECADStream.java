package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

/**
 * Abstracts where GDSRecord values come from; readers call readRecord, then close.
 */
public abstract interface ECADStream
{
  public abstract GDSRecord readRecord() throws FlException;

  public abstract void close()
    throws FlException;
}
