/*
 * Supplies element information for a weak-constraint property as shape strings: shvec for the name
 * Vec, otherwise shcurl with the order from getOrder.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;

public class CurlShapeElem extends WeakConstraintProp {

//-------- Methods -------------------------------------------------

  public CurlShapeElem(int[] sdims, ApplMode mode) {
    super(sdims, mode);
  }

  public ElemInfo elemInfo(ApplMode mode, int nEdim) {
    return new VectorPdeElemInfo() {
      public String[] getShape(String name, String[] ldim) {
        int order = getOrder(name);
        String orefs = "";
        // Takes the first three ldim entries minus their first character, e.g. xa, xb, xc give
        // 'a','b','c'; orefs.substring(1) drops the leading comma.
        for (int i = 0; i < 3; i++)
          orefs += "," + "'" + ldim[i].substring(1) + "'";
        if (name.equals("Vec"))
          return new String[] {"shvec({" + orefs.substring(1) + "})"};
        return new String[] {"shcurl(" + order + ",{" + orefs.substring(1) + "})"};
      }
    };
  }

}
