/*
 * Builds the 3D line or solid geometry of one bond wire between two points of a board record. The
 * constructor reads the wire diameter and looks up its loop profile (model, heights and lengths)
 * in the bondwires table, and readStream picks up the target layer. getGeoms turns these into a
 * polyline that rises from the top of the die and runs to the end point. For edge bonds the legs
 * are returned as lines; for block and cylinder bonds createSegments sweeps a unit cross-section
 * along each leg and adds joint blocks, and the legs are composed into one object. Pieces that
 * fail to compose are collected in errGeoms and returned after the main geometry, each with a
 * warning.
 */
package com.mivalio.geom.ecad;

import com.mivalio.controls.FlLocale;
import com.mivalio.geom.Circ;
import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom2;
import com.mivalio.geom.Geom3;
import com.mivalio.geom.Rect;
import com.mivalio.geom.WorkPlane;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.util.ArrayList;

public class NetexWire extends NetexBoundary {

  /**
   * Half-width of the square used for the joint blocks in createSegments; the square is 2*padSize
   * wide and is extruded by padSize before scaling.
   */
  private static double padSize = 1.5;
  /**
   * Multiplier on the overhangs r1 and r2 of each leg; at 1 a leg extends exactly r1 before its
   * start point and r2 past its end point.
   */
  private static double bendScale = 1;

  /**
   * Set by readStream from a one-value record and used 1-based, since its z position is read at
   * index toLayer-1.
   */
  protected int toLayer;
  protected double radius;
  protected String wireModel;
  /**
   * Loop profile from the bondwires table, scaled by uUnit: h1 and L1 are set for every model,
   * while h2 and L2 are set only for JEDEC4 and stay 0 otherwise.
   */
  protected double h1, h2, L1, L2;
  /**
   * Filled by getGeoms and createSegments with fragments that ECADUtil could not compose; getGeoms
   * replaces it on each call.
   */
  protected ArrayList errGeoms;

  public NetexWire(String [] recorddata, ECADObject parent) throws FlException {
    super(recorddata, parent);
    setName("WIREBOND");
    if (recorddata.length > 3) {
      try {
        // Column 2 holds a diameter, so it is halved to give a radius; a value that does not parse
        // is reported as a corrupt file.
        radius = Double.parseDouble(recorddata[2])*SIUnit/2;
      } catch (Exception e) {
        throw new FlException("Geometry_file_is_corrupt");
      }
      // The wire type in column 3 is matched in upper case against column 1 of the bondwires
      // table, and columns 3 to 7 of that row give the profile.
      ECADTable._TableRow trow = getTable("bondwires").getRow(recorddata[3].toUpperCase(), 1);
      wireModel = trow.getCol(3);
      h1 = trow.toDouble(4)*uUnit;
      L1 = trow.toDouble(5)*uUnit;
      if (wireModel.equals("JEDEC4")) {
        h2 = trow.toDouble(6)*uUnit;
        L2 = trow.toDouble(7)*uUnit;
      }
    } else {
      throw new FlException("Geometry_file_is_corrupt");
    }    
  }

  public GDSRecord readStream() throws FlException {
    GDSRecord rec = super.readStream();
    double [] fm = rec.toDouble();
    // Only a record with exactly one value sets the target layer; any other record leaves toLayer
    // unchanged.
    if (fm.length == 1) toLayer = (int)fm[0];
    return rec;
  }
  
  /**
   * Retrieve all geometry objects from this object. 
   *  
   * @return An array of geometry objects.
   * @throws FlException
   */
  public EquGeom [] getGeoms(int drillLayer) throws FlException {
    if (matchesLayer(drillLayer)) {
      NetexFile netfile = (NetexFile)getFile();
      Prop prop = netfile.getProp();
      String bondtype = prop.getString("bondtype");
      Prop empty = Geom.getEmptyInProp();
      if (prop.getInt("repair") == 1) {
        empty.init("repairtol", prop.getDouble("repairtol"));        
      }
      
      ECADTable layers = getTable("layers");
      errGeoms = new ArrayList();
      NetexDie die = ((NetexFile)getFile()).getDie();
      
      // Without a die there is no surface to start from, so the wire is dropped with a warning.
      if (die == null) {
        netfile.getRunLog().addWarning(FlLocale.getString("No_die_present_in_file_ignoring_wirebonds"));
        return new EquGeom [0];
      }
      
      // Number of polyline legs: JEDEC4 has five points and so four legs, while the other models
      // have four points and three legs.
      int n = wireModel.equals("JEDEC4") ? 4 : 3;

      double [] startPt = new double [] {x[0], y[0], layers.getZpos(toLayer-1)};
      double [] endPt = new double [] {x[1], y[1], layers.getZpos(toLayer-1)};
      // v is taken before the start is lifted to the die top, so both ends share one z and v is
      // the horizontal direction from start to end.
      double [] v = FlArrayUtil.subtract(endPt, startPt);
      // Start the wire on the die surface.
      startPt[2] = layers.getZpos(die.layer) + layers.getThickness(die.layer);
      double f = 1/FlArrayUtil.norm(v);
      double [] n0 = FlArrayUtil.mul(v,f);
      // For a non-JEDEC4 wire with h1 = 0.2, L1 = 0.5, start (0,0,1) and end along +x, the points
      // are (0,0,1), (0,0,1.2), (0.5,0,1.2) and the end point: straight up, then level, then down
      // to the end. JEDEC4 adds a second level point at L1+L2, with both of its level points at
      // height h2.
      double [] pl = wireModel.equals("JEDEC4") ?
          new double [] { startPt[0], startPt[0], startPt[0]+L1*n0[0], startPt[0]+(L1+L2)*n0[0], endPt[0]} :
          new double [] { startPt[0], startPt[0], startPt[0]+L1*n0[0], endPt[0]};
      double [] rl = wireModel.equals("JEDEC4") ?
          new double [] { startPt[1], startPt[1], startPt[1]+L1*n0[1], startPt[1]+(L1+L2)*n0[1], endPt[1]} :
          new double [] { startPt[1], startPt[1], startPt[1]+L1*n0[1], endPt[1]};
      double [] zl = wireModel.equals("JEDEC4") ?
          new double [] { startPt[2], startPt[2]+h1, startPt[2]+h2, startPt[2]+h2, endPt[2]} :
          new double [] { startPt[2], startPt[2]+h1, startPt[2]+h1, endPt[2]};
      double heightOfLoop = FlArrayUtil.min(zl);
      
      double r = FlArrayUtil.max(zl)-heightOfLoop;
      
      // Extrusion settings for the cross-section templates: the default work plane and a length of
      // 1, so each template is a unit-length prism that createSegments rescales.
      Prop empty2 = new Prop();
      empty2.setArray2DDouble("wrkpln", (new WorkPlane()).getMatrix() );
      empty2.setArray2DDouble("distance", new double[][] {{1}});
      
      
      Geom gg = null;
      
      // Both the line and the solid forms are built in 3D, so lower-dimensional files skip
      // wirebonds with a warning.
      if (netfile.getSDim() < 3) {
        netfile.getRunLog().addWarning(FlLocale.getString("Wirebonds_only_supported_in_3D"));
        return new EquGeom [0];
      }
      
      // Loop (edge)
      if (bondtype.equals("edge")) {
        Geom [] gl = new Geom[n];
        for (int i = 0; i < n; i++) {
          // Edge bonds keep each leg as a plain line between consecutive polyline points.
          Geom line = Geom3.createLine1(new double [] { pl[i], pl[i+1]},
                                        new double [] { rl[i], rl[i+1] },
                                        new double [] { zl[i], zl[i+1] });
          gl[i] = line;
        }
        gg = ECADUtil.comp(gl, 3, empty, errGeoms);
      } else if (bondtype.equals("block")) {
        // A square of side sqrt(pi) has area pi, the same as the unit circle used for cylinders,
        // so both shapes give the same cross-section area once scaled by radius.
        Geom2 geom = new Rect(2, Math.sqrt(Math.PI), Math.sqrt(Math.PI), "center", ECADFormat.ORIGIN_2D, 0, null);
        gg = geom.extrude(empty2);
        gg = ECADUtil.comp(createSegments(gg, pl, rl, zl), 3, empty, errGeoms);
        double top = r + radius*Math.PI;

        gg = gg.del(Geom.getEmptyInProp(), Geom.getOutProp());
      } else if (bondtype.equals("cylinder")) {

        Geom2 geom = new Circ(2, 1, "center", ECADFormat.ORIGIN_2D, 0, null);
        gg = geom.extrude(empty2);
        gg = ECADUtil.comp(createSegments(gg, pl, rl, zl), 3, empty, errGeoms);
        double top = r + radius;

        gg = gg.del(Geom.getEmptyInProp(), Geom.getOutProp());
      }
      if (gg != null) {
        // The composed wire comes first, followed by each fragment that failed to compose, each
        // adding one warning. An unknown bondtype leaves gg null and yields an empty array.
        EquGeom [] eg = new EquGeom [errGeoms.size()+1];
        eg[0] = new EquGeom(gg);
        ECADUtil.initCoeffs(eg[0], drillLayer);
        for (int i = 0; i < errGeoms.size(); i++) {
          eg[i+1] = new EquGeom((Geom)errGeoms.get(i));
          ECADUtil.initCoeffs(eg[i+1], drillLayer);
          netfile.getRunLog().addWarning(FlLocale.getString("Failed_to_coerce_objects"));
        }
        return eg;
      }
    }
    return new EquGeom [0];
  }
  
  /**
   * Builds one solid per polyline leg from the unit-length template gem and returns the
   * pl.length-1 pieces in leg order.
   */
  private Geom [] createSegments(Geom gem, double[] pl, double[] rl, double[] zl) throws FlException {
    Geom2 end = new Rect(2, 2*padSize, 2*padSize, "center", ECADFormat.ORIGIN_2D, 0, null);
    Geom [] gee = new Geom [pl.length-1];
    double [] b = gem.getBounds();
    
    // l is radius times the diagonal spanned by the template's first two bound ranges; for the
    // unit circle that is radius*sqrt(8), about 2.83*radius. It sets the width of the joint blocks
    // and the extra length at each bend.
    double l = radius*Math.sqrt((b[1]-b[0])*(b[1]-b[0])+(b[3]-b[2])*(b[3]-b[2]));
    Prop prop = getFile().getProp();
    Prop empty = Geom.getEmptyInProp();
    if (prop.getInt("repair") == 1) {
      empty.init("repairtol", prop.getDouble("repairtol"));        
    }
    // d is the chord from first to last point, alpha is its heading around z, and n is the
    // horizontal axis across it about which each piece is tilted; for a vertical chord the cross
    // product is zero and the y axis is used.
    double [] d = new double [] {pl[pl.length-1]-pl[0], rl[pl.length-1]-rl[0], zl[pl.length-1]-zl[0]};
    double alpha = Math.atan2(d[1],d[0]);
    double [] n = new double [3];
    FlArrayUtil.cross(ECADFormat.EZ, d, n, true);
    if (FlArrayUtil.norm(n) == 0) n = FlArrayUtil.copy(ECADFormat.EY_3D);

    double [] p0 = new double [3], p1 = new double [] { pl[0], rl[0], zl[0] };
    double [] n1 = FlArrayUtil.normalize(FlArrayUtil.subtract(new double [] { pl[1], rl[1], zl[1]},p1));
    // Bend direction at the wire's start, halfway between straight up and the first leg.
    double [] nOut1 = FlArrayUtil.normalize(FlArrayUtil.add(ECADFormat.EZ, n1));
    double [] p2 = new double [3], n2, nOut2, nIn2;
    
    // Each pass handles the leg p0 to p1: n2 and nOut2 carry the leg direction and the start bend
    // direction from the previous pass, and nOut1 becomes the bend direction at p1, which is the
    // bisector of this leg and the next, or straight down at the last point.
    for (int i = 1; i < pl.length; i++) {
      p0 = p1;
      p1 = new double [] { pl[i], rl[i], zl[i] };
      n2 = n1;
      nOut2 = nOut1;
      if (i < pl.length-1) {
        p2 = new double [] { pl[i+1], rl[i+1], zl[i+1] };
        n1 = FlArrayUtil.normalize(FlArrayUtil.subtract(p2,p1));
        nOut1 = FlArrayUtil.normalize(FlArrayUtil.add(n2, n1));        
      } else {
        nOut1 = FlArrayUtil.negate(ECADFormat.EZ);
      }
      
      // theta1, theta2 and h2 are the angles from +z of the start bend, the end bend and the leg
      // itself.
      double theta1 = Math.acos(nOut2[2]/FlArrayUtil.norm(nOut2));
      double theta2 = Math.acos(nOut1[2]/FlArrayUtil.norm(nOut1));
      double height = FlArrayUtil.norm(FlArrayUtil.subtract(p0,p1));
      double h2 = Math.acos(n2[2]/FlArrayUtil.norm(n2));
      
      // Each overhang is the radius plus l/2 times the tangent of the bend's deviation from the
      // leg. A leg going straight up from the start has theta1 = h2 = 0, so r1 = radius; at a
      // right-angle turn into a level leg the bend is at 45 degrees, so r2 = l/2 + radius.
      double r2 = l/2*Math.tan(Math.abs(theta2-h2))+radius;
      double r1 = l/2*Math.tan(Math.abs(theta1-h2))+radius;
      
      // The template is stretched to radius across and to the leg length plus both overhangs,
      // shifted down by r1, turned to heading alpha, tilted by h2 about n so its axis follows the
      // leg, and moved to p0. The scale and the shift act along the template's own z axis, so they
      // must come before the rotations.
      gee[i-1] = gem.scale(new double [] { radius, radius, bendScale*(r1+r2) + height }, ECADFormat.ORIGIN_3D, Geom.getEmptyInProp(), Geom.getOutProp());
      gee[i-1] = gee[i-1].move(new double [] { 0, 0, -bendScale*r1 }, Geom.getEmptyInProp(), Geom.getOutProp());
      gee[i-1] = gee[i-1].rotate(alpha, ECADFormat.EZ, ECADFormat.ORIGIN_3D, Geom.getEmptyInProp(), Geom.getOutProp());
      gee[i-1] = gee[i-1].rotate(h2, n, ECADFormat.ORIGIN_3D, Geom.getEmptyInProp(), Geom.getOutProp());
      gee[i-1] = gee[i-1].move(p0, Geom.getEmptyInProp(), Geom.getOutProp());
      Prop empty2 = new Prop();
      empty2.setArray2DDouble("wrkpln", (new WorkPlane()).getMatrix() );
      // The end joint block is the 2*padSize square extruded by +padSize and scaled to r2 by l/2
      // by r2. It is oriented by alpha and the bend angle theta2, placed at p1 and passed with the
      // leg to ECADUtil.subcomp.
      if (r2 > 0.0) {
        empty2.setArray2DDouble("distance", new double [][] {{padSize}});
        Geom g2 = end.extrude(empty2);
        g2 = g2.scale(new double [] {r2, l/2, r2}, ECADFormat.ORIGIN_3D, Geom.getEmptyInProp(), Geom.getOutProp());
        g2 = g2.rotate(alpha, ECADFormat.EZ, ECADFormat.ORIGIN_3D, Geom.getEmptyInProp(), Geom.getOutProp());
        g2 = g2.rotate(theta2, n, ECADFormat.ORIGIN_3D, Geom.getEmptyInProp(), Geom.getOutProp());
        g2 = g2.move(p1, Geom.getEmptyInProp(), Geom.getOutProp());
        gee[i-1] = ECADUtil.subcomp(new Geom [] { gee[i-1], g2 }, 3, empty, errGeoms);
      }
      // The start joint uses theta1 at p0 and an extrusion of -padSize, so its block lies on the
      // other side of its base plane.
      if (r1 > 0.0) {
        empty2.setArray2DDouble("distance", new double [][] {{-padSize}});
        Geom g1 = end.extrude(empty2);
        g1 = g1.scale(new double [] {r1, l/2, r1}, ECADFormat.ORIGIN_3D, Geom.getEmptyInProp(), Geom.getOutProp());
        g1 = g1.rotate(alpha, ECADFormat.EZ, ECADFormat.ORIGIN_3D, Geom.getEmptyInProp(), Geom.getOutProp());
        g1 = g1.rotate(theta1, n, ECADFormat.ORIGIN_3D, Geom.getEmptyInProp(), Geom.getOutProp());
        g1 = g1.move(p0, Geom.getEmptyInProp(), Geom.getOutProp());
        gee[i-1] = com.mivalio.geom.ecad.ECADUtil.subcomp(new Geom [] { gee[i-1], g1 }, 3, empty, errGeoms);
      }
    }
    return gee;
  }

}
