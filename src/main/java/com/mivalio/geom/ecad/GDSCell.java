/*
 * Reads one structure of a GDS library. readObject pulls records until ENDSTR, naming the cell
 * from STRNAME and appending an element child of the matching kind for each element tag. Other
 * record types are returned without effect. getGeoms tags each geometry from ECADObject.getGeoms
 * with a net coefficient carrying the cell name.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public class GDSCell extends ECADObject implements GDSObject
{

  public GDSCell(int[] date, ECADObject parent)
  {
    super(parent);
  }

  public GDSRecord readStream() throws FlException
  {
    // Records come straight from the file's shared stream, so cells and their elements must be
    // read in stream order.
    GDSRecord rc = ((GDSFile)getFile()).readRecord();
    switch (rc.getType())
    {
      case STRNAME:
        setName(rc.toString());
        break;
      case ENDSTR:
        rc.setEnd(true);
        break;
      case BOUNDARY:
        addChild(new GDSBoundary(this));
        break;
      case PATH:
        addChild(new GDSPath(this));
        break;
      case SREF:
        addChild(new GDSSref(this));
        break;
      case AREF:
        addChild(new GDSAref(this));
        break;
      case TEXT:
        addChild(new GDSText(this));
        break;
      case BOX:
        addChild(new GDSBox(this));
        break;
      case NODE:
        addChild(new GDSNode(this));
        break;
    }
    return rc;
  }

  public ECADObject getLib()
  {
    return ((GDSObject)getFile()).getLib();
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

  public EquGeom[] getGeoms(int layer) throws FlException
  {
    // Repeat parent getGeom and add net coefficient tag
    EquGeom[] r = super.getGeoms(layer);
    for (int i = 0; i < r.length; i++)
      ECADUtil.initNetCoeff(r[i], name);
    return r;
  }
}
