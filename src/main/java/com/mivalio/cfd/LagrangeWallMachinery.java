/*
 * Rotating-machinery mode that reuses its source mode's element info, translates short element
 * descriptions to and from the Lag form, and seeds two identically filled no-slip wall groups on
 * boundaries.
 */
package com.mivalio.cfd;

import com.mivalio.api.RotatingMachinery;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringUtil;

public class LagrangeWallMachinery extends RotatingMachinery { 
  public LagrangeWallMachinery(ApplMode sourceMode, ApplMode mode, String motionOn) {
    super(sourceMode, mode, motionOn);
    this.baseMode =  sourceMode;
  }
  
  public ElemInfo getElemInfo() { return baseMode.elemInfo(); }
  /**
   * Dimension 0 keeps descr; a name containing Lag is cut to at most five characters with p
   * removed, so Lagp2p1 gives Lag2; any other name needs at least two characters, so p2 gives
   * Lag2.
   */
  public String getMappedShortDescr(int dim, String descr) {
    if (dim==0) return descr;
    if (descr.indexOf("Lag")>=0) return FlStringUtil.strReplace(descr.substring(0,descr.length()<5?descr.length():5),"p",""); // deconvert
    else return FlStringUtil.strReplace(descr.substring(0,2),"p","Lag"); // convert from base mode
  }
  public void addNamedIndGroups(int propNr, ApplEqu equ, ApplMode[] mo) {
    super.addNamedIndGroups(propNr, equ, mo);
    // physind comes from the superclass; only that mode index, and only at one level below the top
    // dimension, gets the wall groups.
    if (propNr==physind) { // add no-slip wall IndGroups
      String[] dim = mo[propNr].getSDim().sDimCompute();
      String names[] = FlApiUtil.addString("", dim, "t");
      if (equ.getEDim() == mo[propNr].getSDimMax()-1) {  
        // wall boundary lines / facets
        int ng;
        ng = equ.addDefaultIndGroup();
        equ.get("name").get(ng).set("no_slip_CCW");
        String[] wallNames;
        // wallNames has three entries, so dim may have at most three.
        if (mo[propNr].getSDimMax()==3) wallNames = new String[]{"uw","vw","ww"};
        else wallNames = new String[]{"uwall","vwall","ww"};
      	for (int d=0; d<dim.length; d++) {
      	  equ.get("type").get(ng).set("walltype"); // no_slip_*
      	  equ.get("walltype").get(ng).set("lwall");
      	  equ.get(wallNames[d]).get(ng).set(names[d]);
      	}
        ng = equ.addDefaultIndGroup();
        equ.get("name").get(ng).set("no_slip_CW");
      	for (int d=0; d<dim.length; d++) {
      	  equ.get("type").get(ng).set("walltype"); // no_slip_*
      	  equ.get("walltype").get(ng).set("lwall");
      	  equ.get(wallNames[d]).get(ng).set(names[d]);
      	}
      }
    }
  }
  
  ApplMode baseMode;
}
