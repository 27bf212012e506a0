/*
 * Reading contract for GDS objects: record dispatch, full read, and owning library lookup.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public interface GDSObject extends GDSFormat
{
  ECADObject getLib();
  GDSRecord readStream() throws FlException;
  void readObject() throws FlException;
}
