package com.mivalio.geom.ecad;

public interface GDSFormat extends ECADFormat
{
  // tags
  public static final int HEADER = 0; // 2 byte int
  public static final int BGNLIB = 1; // date structure
  public static final int LIBNAME = 2; // ascii string
  public static final int UNITS = 3; // 2 real_8 units (meters/file units and meters/db units)
  public static final int ENDLIB = 4; // no value: EOF
  public static final int BGNSTR = 5; // date structure
  public static final int STRNAME = 6; // ascii
  public static final int ENDSTR = 7; // no value
  public static final int BOUNDARY = 8; // no value (no STRING)
  public static final int PATH = 9; // no value
  public static final int SREF = 10; // no value
  public static final int AREF = 11; // no value
  public static final int TEXT = 12; // no value
  public static final int LAYER = 13; // 2 byte value
  public static final int DATATYPE = 14;
  public static final int WIDTH = 15; // 4 byte
  public static final int XY = 16; // points (x,y)
  public static final int ENDEL = 17;
  public static final int SNAME = 18;
  public static final int COLROW = 19;
  public static final int TEXTNODE = 20;
  public static final int NODE = 21;
  public static final int TEXTTYPE = 22;
  public static final int PRESENTATION = 23;
  public static final int STRING = 25;
  public static final int STRANS = 26; // string trans 2 byte bit array => +0x80=mirror about x axis
  public static final int MAG = 27; // magnification real_8
  public static final int ANGLE = 28; // rotation (cc) in degrees
  public static final int REFLIB = 31;
  public static final int FONTS = 32;
  public static final int PATHTYPE = 33;
  public static final int GENERATIONS = 34;
  public static final int ATTRTABLE = 35;
  public static final int ELFLAGS = 36;
  public static final int BOX = 45; // set layer,boxtype then xy (not allowed strans)
  public static final int BOXTYPE = 46;
  public static final int PLEX = 47;
  public static final int BGNEXTN = 48;
  public static final int ENDEXTN = 49;
  public static final int STRCLASS = 52;
  public static final int FORMAT = 54;
  public static final int MASK = 55;
  public static final int ENDMASK = 56;
  public static final int LASTGDSTYPE = 64;

  /**
   * STRANS is read as one unsigned int per byte, so strans[0] is the high byte, whose top bit
   * marks reflection.
   */
  public static final int MIRRORBYTE = 128; // bitwise AND with STRANS to test mirroring
}
