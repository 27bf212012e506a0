/*
 * Reads the interpolation structure named by mlVarName back through MatlabEvaluator as five values
 * and returns them in a five-slot output. The last value, a flat array, is reshaped into an
 * integer matrix.
 */
package com.mivalio.commands;

import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.FlException;

public class MatlabInterpCmd extends FlCommand {

  private String mlVarName;

  public MatlabInterpCmd(String mlVarName) {
    this.mlVarName = mlVarName;
  }

  public CommandOutput evalOnServer() throws FlException {
    int nOut = 5;
    CommandOutput out = new CommandOutput(nOut);
    // read back interpolator data
    Object[] data = (Object[])MatlabEvaluator.eval("matlabinterpdata",
                                                   new Object[] { mlVarName }, nOut);
    if (data == null || data.length < nOut) {
      throw new FlException("Unknown error occurred when reading interpolation structure.");
    }
    // The last entry is skipped here because it is reshaped below instead of being copied as is.
    for (int i = 0; i < data.length - 1; i++) {
      if (data[i] == null) {
        throw new FlException("Unknown error occurred when reading interpolation structure.");
      }
      out.set(i, data[i]);
    }
    // interpolation elements is returned as an array
    double[] el = (double[])data[nOut - 1];
    if (el != null && el.length > 0) {
      // find out how many rows to reshape
      int nRows = 2;
      // There are two base rows, plus one row for each of data[1] and data[2] that is non-empty.
      // For example, with both non-empty, nRows is 4.
      for (int i = 1; i < 3; i++) {
        if (((double[])data[i]).length > 0) {
          nRows++;
        }
      }
      // reshape el into nRows rows
      int elInd = 0;
      // Values are filled column by column, so each run of nRows values forms one column. With
      // nRows 3 and six values, el[0..2] fill column 0. Integer division drops any trailing
      // remainder.
      int[][] elMat = new int[nRows][el.length / nRows];
      for (int i = 0; i < elMat[0].length; i++) {
        for (int j = 0; j < elMat.length; j++) {
          elMat[j][i] = (int)el[elInd];
          elInd++;
        }
      }
      out.set(nOut - 1, elMat);
    }
    
    return out;
  }

}
