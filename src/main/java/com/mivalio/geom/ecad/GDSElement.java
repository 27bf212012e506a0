/*
 * Shared base for GDS drawing elements. readObject consumes records until ENDEL, storing the layer
 * number and the XY vertices, and subclasses turn these into geometry in getGeoms. An unseen layer
 * number is registered in the file's layers table with default columns.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public abstract class GDSElement extends ECADObject implements GDSObject
{

  protected int layer;
  protected double[] x;
  protected double[] y;
  /**
   * Unit values are copied from the file when the element is built, so the library's UNITS record
   * must already have been read.
   */
  protected double uUnit = ((GDSFile)getFile()).uUnit;
  protected double SIUnit = ((GDSFile)getFile()).SIUnit;

  public GDSElement(ECADObject parent)
  {
    super(parent);
  }

  public GDSRecord readStream() throws FlException
  {
    GDSRecord rc = ((GDSFile)getFile()).readRecord();
    switch (rc.getType())
    {
      case LAYER:
        layer = rc.toInt()[0];
        ECADTable layers = getTable("layers");
        if (layers.getRow(layer) == null)
        {
          layers.addRow(layer);
          layers.getRow(layer).addCol(1,
              "LAYER" + layer);
          layers.getRow(layer).addCol(2,
              "METAL");
          // Column 3 is 0.0001 divided by the user unit, so a uUnit of 0.0001 gives "1.0".
          layers.getRow(layer).addCol(3,
              String.valueOf(0.0001 / uUnit));
          layers.getRow(layer).addCol(4,
              "-1");
          layers.getRow(layer).addCol(5,
              "-");
        }
        break;
      case XY:
        int[] vertices = rc.toInt();
        // Pairs of integers become points scaled by SIUnit; an odd trailing integer is dropped.
        x = new double[vertices.length / 2];
        y = new double[vertices.length / 2];
        for (int i = 0;i < x.length;i++)
        {
          x[i] = vertices[2 * i] * SIUnit;
          y[i] = vertices[2 * i + 1] * SIUnit;
        }
        break;
      case ENDEL:
        rc.setEnd(true);
        break;
    }
    return rc;
  }

  public ECADObject getLib()
  {
    return ((GDSObject)getFile()).getLib();
  }

  protected boolean matchesLayer(int lay)
  {
    return lay < 0 || lay == layer;
  }

  public abstract EquGeom[] getGeoms(int layer) throws FlException;

  public void readObject() throws FlException
  {
    while (true)
    {
      GDSRecord rc = readStream();
      if (rc.isEnd())
        break;
    }
  }

}
