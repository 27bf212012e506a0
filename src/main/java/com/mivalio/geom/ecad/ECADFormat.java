/*
 * Shared constants for ECAD import: import-type keywords, unit vectors, progress fractions,
 * geometric tolerances, layer type names with their display labels, layer-table column indices and
 * unit conversion factors. Classes implementing the interface use them unqualified.
 */
package com.mivalio.geom.ecad;

public interface ECADFormat
{
  public static final String FULL3D = "full3d";
  public static final String SHELL = "shell";
  public static final double[] ORIGIN_2D = { 0.0D, 0.0D };
  public static final double[] EX_2D = { 1.0D, 0.0D };
  public static final double[] EY_2D = { 0.0D, 1.0D };

  public static final double[] ORIGIN_3D = { 0.0D, 0.0D, 0.0D };
  public static final double[] EX_3D = { 1.0D, 0.0D, 0.0D };
  public static final double[] EY_3D = { 0.0D, 1.0D, 0.0D };
  public static final double[] EZ = { 0.0D, 0.0D, 1.0D };

  /**
   * These four fractions add up to 1.0 (0.2 + 0.1 + 0.6 + 0.1).
   */
  public static final double CREATE2DGEOMS = 0.2D;
  public static final double CREATEDIELECTRICS = 0.1D;
  public static final double TO3D = 0.6D;
  public static final double FINALIZING = 0.1D;

  public static final double SUBARC_ANGLETOL = 0.01D;
  public static final double MINSEGMENTS = 2.0D;
  public static final double NARROWFACTOR = 0.2D;

  public static final double MINANGLE = 0.01D;
  public static final double PARALLELTOL = 1.E-009D;
  public static final double THICK_DEF = 0.0001D;

  public static final boolean DEBUG_GEOM = false;

  public static final String METAL = "METAL";
  public static final String DIELECTRIC = "DIELECTRIC";
  public static final String DRILL = "DRILL";
  public static final String OUTLINE = "OUTLINE";
  public static final String OTHER = "OTHER";

  public static final String METAL_DESCR = "Metal";
  public static final String DIELECTRIC_DESCR = "Dielectric";
  public static final String DRILL_DESCR = "Drill";
  public static final String OUTLINE_DESCR = "Outline";
  public static final String OTHER_DESCR = "Other";

  /**
   * LAYERTYPES and LAYERDESCR are parallel: the label at each index describes the type at the same
   * index, including WIREBOND, which has no constant of its own.
   */
  public static final String[] LAYERTYPES = { METAL, DIELECTRIC, 
    "WIREBOND", DRILL, OUTLINE, OTHER };
  public static final String[] LAYERDESCR = { METAL_DESCR, 
    DIELECTRIC_DESCR, "Wirebond", DRILL_DESCR, 
    OUTLINE_DESCR, OTHER_DESCR };

  /**
   * Column positions in an ECADTable row; ECADTable writes the same numbers as literals, so
   * changing one here does not change which cells it reads.
   */
  public static final int ROWNUMBER = 0;
  public static final int NAMECOL = 1;
  public static final int TYPECOL = 2;
  public static final int THICKNESSCOL = 3;
  public static final int ELEVATIONCOL = 4;
  public static final int MATERIALCOL = 5;
  public static final int NCOL2SCRIPT = 4;

  public static final double INCH2METER = 0.0254D;
  /**
   * MILS2METER is INCH2METER / 1000 and FEET2METER is 12 * INCH2METER.
   */
  public static final double MILS2METER = 2.54E-005D;
  public static final double FEET2METER = 0.30479999999999996D;
  public static final double MM2METER = 0.001D;
  public static final double OZ2KG = 0.0283495231D;
  public static final double COPPERDENSITY = 8900.0D;
  /**
   * Equals OZ2KG divided by COPPERDENSITY times FEET2METER squared: 0.0283495231 / (8900 *
   * 0.09290304).
   */
  public static final double COPPERWEIGHT2THICKNESS = 3.428671089942056E-005D;

  public static final double IMPERIALPIXEL = 10160.0D;
  public static final double METRICPIXEL = 400000.0D;
}
