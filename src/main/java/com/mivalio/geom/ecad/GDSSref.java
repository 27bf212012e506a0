/*
 * Places a copy of another cell's geometry. readStream records the referenced name upper-cased,
 * along with the STRANS flags, the magnification and the angle. getGeoms finds the first library
 * child matching that name, fetches its geometry for the layer and transforms each piece. The
 * expanding flag makes a reference that re-enters its own expansion fail as a corrupt file, and it
 * is cleared on every exit.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

import java.util.ArrayList;

public class GDSSref extends GDSElement
{
  protected String sname;
  protected int[] strans;
  protected double[] mag;
  protected double angle;
  protected int sdim = 2;
  private transient boolean expanding = false;

  public GDSSref(ECADObject parent)
  {
    super(parent);
    setName("SREF");
    strans = new int[] {0};
    mag = new double[sdim];
    for (int i=0; i<sdim;i++)
      mag[i] = 1;
    angle = 0;
  }

  public GDSRecord readStream() throws FlException
  {
    GDSRecord rc = super.readStream();
    switch (rc.getType())
    {
      case SNAME:
        sname = rc.toString().toUpperCase();
        break;
      case STRANS:
        strans = rc.toInt();
        break;
      case MAG:
        mag = rc.toDouble();
        // A single MAG value scales both axes, so 2 becomes {2, 2}.
        if (mag.length==1)
        {
          double d = mag[0];
          mag = new double[sdim];
          for (int i=0; i<sdim;i++)
            mag[i] = d;
        }
        break;
      case ANGLE:
        // Degrees become radians, so 90 gives pi/2.
        angle = Math.PI / 180 * rc.toDouble()[0];
        break;
    }
    return rc;
  }

  public EquGeom[] getGeoms(int layer) throws FlException
  {
    // Instantiate reference
    if (expanding || x == null || y == null || x.length < 1 || y.length < 1)
      throw new FlException("Geometry_file_is_corrupt");
    expanding = true;
    try
    {
      ArrayList geoms = getLib().children;
      double[] posVec = new double[] {x[0], y[0]};
      EquGeom[] gRef = new EquGeom[0];
      int iGeom = 0;
      while (iGeom < geoms.size())
      {
        if (!geoms.get(iGeom).equals(sname))
        {
          iGeom++;
          continue;
        }
        gRef = ((ECADObject)geoms.get(iGeom)).getGeoms(layer);
        for (int i = 0; i < gRef.length; i++)
        {
          // The order is scale, mirror when the STRANS high bit is set, rotate about the origin,
          // then move to the first XY point; changing it changes where the copy lands.
          gRef[i] = gRef[i].scale(mag, ECADFormat.ORIGIN_2D);
          if (strans.length > 0 && (strans[0] & MIRRORBYTE) != 0)
          {
            gRef[i] = gRef[i].mirror(ECADFormat.ORIGIN_2D, ECADFormat.EY_2D);
          }
          gRef[i] = gRef[i].rotate(angle, null, ECADFormat.ORIGIN_2D).move(posVec);
        }
        break;
      }
      // When no child matches, the empty array is returned.
      return gRef;
    }
    finally
    {
      expanding = false;
    }
  }
}
