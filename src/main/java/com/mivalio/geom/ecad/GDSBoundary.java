/*
 * Turns a boundary element's vertices into one equation geometry for a requested layer. By default
 * one straight segment joins each consecutive vertex pair. When the findarcs property is 1,
 * ECADUtil.groupArcs splits the vertices into index groups, groupLines merges straight runs if
 * findlines is also 1, and each group becomes an arc or a line. The x and y arrays are filled
 * while the element's records are read, so reading must finish first.
 */
package com.mivalio.geom.ecad;

import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom2;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.Prop;

import java.util.ArrayList;

public class GDSBoundary extends GDSElement
{

  public GDSBoundary(ECADObject parent)
  {
    super(parent);
    setName("BOUNDARY");
  }

  public EquGeom[] getGeoms(int layer) throws FlException
  {
    if (matchesLayer(layer))
    {
      Prop prop = getFile().getProp();
      ArrayList polyLine;
      Geom[] geoms;
      if (prop.getInt("findarcs") == 1)
      {
        polyLine = ECADUtil.groupArcs(x, y, prop);
        if (prop.getInt("findlines") == 1)
          polyLine = groupLines(polyLine, prop);
        geoms = new Geom[polyLine.size()];
        for (int i = 0; i < geoms.length; i++)
        {
          int[] geom = (int[])polyLine.get(i);
          // A group with a non-negative third index is fitted as an arc through all its indexed
          // vertices; any other group joins its first two indices.
          if (geom.length > 2 && geom[2] >= 0) // then form arc
            geoms[i] = ECADUtil.polyToArc(FlArrayUtil.arrayInd(x, geom), FlArrayUtil.arrayInd(y, geom));
          else // draw straight line
            geoms[i] = Geom2.createCurve(new double[] {x[geom[0]], x[geom[1]]},
                                         new double[] {y[geom[0]], y[geom[1]]},
                                         new double[] {1, 1});
        }
      }
      else
      {
        // Draw polyline (default)
        geoms = new Geom[x.length - 1];
        for (int i = 0; i < geoms.length; i++)
          geoms[i] = Geom2.createCurve(new double[] {x[i], x[i + 1]},
                                       new double[] {y[i], y[i + 1]},
                                       new double[] {1, 1});
      }
      Geom fullCurve = Geom.coerce(geoms, 2, 2, Geom.getEmptyInProp(), Geom.getOutProp());
      // If the merged curve has two-dimensional domains, the first split piece is kept; otherwise
      // the curve itself is used.
      EquGeom geom = new EquGeom(fullCurve.getNDom(2) > 0 ? fullCurve.split(
          Geom.getEmptyInProp(), Geom.getOutProp())[0] : fullCurve);
      ECADUtil.initCoeffs(geom, this.layer);
      return new EquGeom[] {geom};
    }
    // Other layers yield nothing, while a negative layer matches every layer.
    return new EquGeom[0];
  }

  /**
   * Replaces each run of straight groups between arcs with the segments
   * ECADUtil.groupStraightLines keeps; arc groups pass through unchanged.
   */
  protected ArrayList groupLines(ArrayList polyLine, Prop p) throws FlException
  {
    // Name some variables.
    int[] geom;
    int iPolyLineLast = polyLine.size() - 1; // index of last geom
    ArrayList newLines = new ArrayList(); // <int[2]>
    /*
     *  Find the first geom of the trailing run of straight segments, so that
     *  the walk below starts right after the last arc.
     */
    int iPolyLine = 0;
    for (int i = iPolyLineLast; i >= 0; i--)
    {
      geom = (int[])polyLine.get(i);
      if (geom.length <= 2)
        iPolyLine = i;
      else
        break;
    }
    FlIntList newpts = new FlIntList(); // New points to group
    // Walks every group once, cyclically from that start. Example: for [arc {0,1,2,3}, {3,4},
    // {4,0}] the walk starts at 1 and collects 3 and 4. The arc then adds its start 0, so points
    // 3, 4, 0 are grouped before the arc is appended.
    for (int i = 0; i < polyLine.size(); i++)
    {
      geom = (int[])polyLine.get(iPolyLine);
      newpts.add(geom[0]);
      if (i == polyLine.size() - 1 || geom.length > 2)
      {
        if (geom.length == 2) // are at end
          newpts.add(geom[1]);
        if (newpts.size() > 1)
        {
          int[] iverts = newpts.toArray();
          int[] verts = FlArrayUtil.arrayInd(iverts, ECADUtil.groupStraightLines(
              FlArrayUtil.arrayInd(x, iverts), FlArrayUtil.arrayInd(y, iverts), p));
          for (int j = 0; j < verts.length - 1; j++)
            newLines.add(new int[] {verts[j], verts[j + 1]});
        }
        if (geom.length > 2) // add the arc segment
          newLines.add(polyLine.get(iPolyLine));
        newpts.clear();
      }
      iPolyLine += iPolyLine == iPolyLineLast ? -iPolyLineLast : 1;
    }
    return newLines;
  }

}
