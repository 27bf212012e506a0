/*
 * Element info whose default element name is the string "Lag1".
 */
package com.mivalio.cfd;

import com.mivalio.api.FlPDE_ElemInfo;

public class Lagrange1ElemInfo extends FlPDE_ElemInfo {
  public String getDefault() {
    return "Lag1";
  }
}
