/*
 * Holds one decoded GDS record: its type, its payload as integers, doubles or text, and an end
 * flag that readers set to stop their loops.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlStringUtil;

public class GDSRecord
{
  protected int type;
  protected double[] doubles;
  protected int[] ints;
  protected String string;
  protected String[] strings;
  protected boolean end;

  /**
   * Payload fields start as empty arrays and an empty string, so accessors for a kind that was
   * never set return empty values.
   */
  public GDSRecord(int type)
  {
    this.type = type;
    doubles = new double[0];
    ints = new int[0];
    string = "";
    strings = new String[0];
    end = false;
  }

  public int getType()
  {
    return type;
  }


  public void setDouble(double[] d)
  {
    doubles = d;
  }

  public void setInt(int[] d)
  {
    ints = d;
  }

  public void setString(String d)
  {
    string = d;
    // The split pieces are what toArray returns.
    strings = FlStringUtil.strSplit(string);
  }

  public void setEnd(boolean end)
  {
    this.end = end;
  }

  public int[] toInt()
  {
    return ints;
  }

  public double[] toDouble()
  {
    return doubles;
  }

  public String toString()
  {
    return string;
  }

  public boolean isEnd()
  {
    return end;
  }

  public String[] toArray()
  {
    return strings;
  }

}
