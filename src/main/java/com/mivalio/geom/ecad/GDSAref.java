/*
 * Reads an array reference: on top of what GDSSref reads, a type-19 record supplies column and row
 * counts, and three reference points give the spacing. getGeoms builds the unrotated cell geometry
 * once, tiles each piece into a col by row grid, and rotates every copy about the first point.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public class GDSAref extends GDSSref
{  
  protected int col;
  protected int row;
  protected double dx;
  protected double dy;
  
  public GDSAref(final ECADObject parent)
  {
    super(parent);
    
    setName("AREF");
    // Defaults give a single cell with zero pitch until readStream and readObject set them.
    col = 1;
    row = 1;
    dx = 0.0;
    dy = 0.0;
  }
  
  
  public GDSRecord readStream() throws FlException
  {
    GDSRecord rec = super.readStream();
    switch(rec.getType())
    {
      // column and row counts of the array
      case 19:
        int[] colrow = rec.toInt();
        if (colrow.length < 2 || colrow[0] < 1 || colrow[1] < 1)
          throw new FlException("Invalid_array_dimensions");
        col = colrow[0];
        row = colrow[1];
      break;
      
      default:
      break;
    }
    return rec;
  }
  
  
  public void readObject() throws FlException
  {
    super.readObject();
    // Pitch is the distance from point 0 to point 1 over col and from point 0 to point 2 over row;
    // e.g. points (0,0), (100,0), (0,60) with 4 columns and 3 rows give dx 25 and dy 20.
    dx = Math.sqrt((x[1] - x[0])*(x[1] - x[0]) + (y[1] - y[0])*(y[1] - y[0]))/col;
    dy = Math.sqrt((x[2] - x[0])*(x[2] - x[0]) + (y[2] - y[0])*(y[2] - y[0]))/row;
  }
  
  
  public EquGeom[] getGeoms(final int rt) throws FlException
  {
    // Rotation is cleared while super.getGeoms builds unrotated cells, then restored for the
    // next layer; the array is rotated once about the first point afterwards.
    double ang = angle;
    
    if (col < 1 || row < 1)
      throw new FlException("Invalid_array_dimensions");
    
    EquGeom[] tmpgeoms;
    angle = 0;
    try {
      tmpgeoms = super.getGeoms(rt);
    } finally {
      angle = ang;
    }
    // Counted in long so an oversized row by column by piece product is rejected before the int
    // array size overflows.
    long total = (long)row * (long)col * (long)tmpgeoms.length;
    if (total > Integer.MAX_VALUE)
      throw new FlException("Invalid_array_dimensions");
    EquGeom[] g = new EquGeom[(int)total];
    
    for(int i = 0; i < tmpgeoms.length; ++i)
    {
      EquGeom[] rg = tmpgeoms[i].rectArray(new double[]{dx, dy}, 
                                           new int[]{col, row});
      
      for(int j = 0; j < rg.length; ++j)
        g[j + rg.length*i] = rg[j].rotate(ang, null, new double[]{x[0], y[0]});
    }
    return g;
  }
}
