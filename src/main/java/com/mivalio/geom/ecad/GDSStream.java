/*
 * Reads a GDS binary file record by record. Each record starts with a two-byte big-endian length
 * that counts the four header bytes, followed by a record type byte and a data type byte. The
 * payload is decoded by data type into a GDSRecord. Data types without a decoder, such as NOP,
 * leave the payload empty.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;

public class GDSStream implements ECADStream
{

  public static final int NOP = 0;
  public static final int UINT8 = 1;
  public static final int INT16 = 2;
  public static final int INT32 = 3;
  public static final int NA = 4;
  public static final int FLOAT64 = 5;
  public static final int STRING = 6;

  private FileInputStream input;

  public GDSStream(String fname) throws FlException
  {
    try
    {
      input = new FileInputStream(fname);
    }
    catch (FileNotFoundException fe)
    {
      throw new FlException(fe);
    }
  }

  public GDSRecord readRecord() throws FlException
  {
    try
    {
      int n;
      if (input.available() < 4)
        throw new FlException("Geometry_file_is_corrupt");
      // Example: header bytes 0x00 0x0C give n = 12, so 8 payload bytes follow.
      n = input.read() * 256 + input.read();
      int type = input.read();
      int dataType = input.read();
      // An n below 4, or more bytes claimed than remain, marks the file corrupt.
      if (input.available() < n - 4 || n < 4)
        throw new FlException("Geometry_file_is_corrupt");
      GDSRecord rc = new GDSRecord(type);
      byte[] data = new byte[n - 4];
      input.read(data);
      switch (dataType)
      {
        case UINT8:
          rc.setInt(readInt8s(data));
          break;
        case INT16:
          rc.setInt(readInt16s(data));
          break;
        case INT32:
          rc.setInt(readInt32s(data));
          break;
        case FLOAT64:
          rc.setDouble(readFloat64s(data));
          break;
        case STRING:
          String s = readString(data);
          rc.setString(FlStringUtil.strReplace(s,
              String.valueOf((char)0), ""));
          break;
      }
      return rc;
    }
    catch (Exception e)
    {
      // Every failure, including the corrupt-file checks above, surfaces as a new FlException
      // wrapping the cause.
      throw new FlException(e);
    }
  }

  public void close() throws FlException
  {
    try
    {
      input.close();
    }
    catch (IOException e)
    {
      throw new FlException(e);
    }
  }

  private int[] readInt8s(byte[] data)
  {
    int[] r = new int[data.length];
    for (int i = 0;i < data.length;i++)
    {
      // The byte is read as unsigned, so 0x80 becomes 128.
      r[i] = data[i] & 0xFF;
    }
    return r;
  }

  private int[] readInt16s(byte[] data)
  {
    int[] r = new int[data.length / 2];
    int j = 0;
    for (int i = 0;i < data.length;i += 2)
    {
      // BigInteger reads the bytes as big-endian two's complement, so 0xFF 0xFE gives -2.
      r[j++] = new BigInteger(
          new byte[] {data[i], data[i + 1]}).intValue();
    }
    return r;
  }

  private int[] readInt32s(byte[] data)
  {
    int[] r = new int[data.length / 4];
    int j = 0;
    for (int i = 0;i < data.length;i += 4)
    {
      r[j++] = new BigInteger(
          new byte[] {data[i], data[i + 1], data[i + 2], data[i + 3]})
          .intValue();
    }
    return r;
  }


  /**
   * Decodes eight-byte reals. The top bit of the first byte is the sign, and its low seven bits
   * minus 64 are a power of 16. The seven following bytes form a base-256 fraction. Example: 0x41
   * 0x10 followed by zeros gives 16 × 0x10/256 = 1.0.
   */
  private double[] readFloat64s(byte[] data)
  {
    double[] r = new double[data.length / 8];
    int j = 0;
    for (int i = 0;i < data.length;i += 8)
    {
      double exp = 0;
      for (int k = 1; k < 8; k++)
      {
        // The bracket rebuilds the unsigned byte value, 0 to 255.
        exp += ((data[i + k] < 0 ? 0x80 : 0) + (data[i + k] & 0x7F))
            * Math.pow(2, -8 * k);
      }
      r[j++] = (data[i] < 0 ? -1 : 1) * exp
          * Math.pow(16, (data[i] & 0x7F) - 0x40);
    }
    return r;
  }

  private String readString(byte[] data) throws FlException
  {
    StringBuffer r = new StringBuffer();
    for (int i=0;i<data.length;i++)
    {
      // Each byte becomes one char, and bytes above 0x7F sign-extend.
      r.append((char) data[i]);
    }
    return r.toString();
  }
}
