/*
 * Builds the shape-function expressions for one element id of a flow mode, one string per
 * dependent-variable group. Variable names come from the mode's CfdDimInfo by dimension-group
 * index, and the turbulence model and the interfacial and slip properties decide which extra
 * entries appear. Velocity and pressure entries are built first, turbulence entries are appended,
 * then temperature, slip and interfacial entries are placed at fixed positions.
 */
package com.mivalio.cfd;

import com.mivalio.util.FlStringUtil;

public class ShapeFunctionGenerator extends TwoPhaseElemInfo {
  
  public ShapeFunctionGenerator(int sDim, CfdApplMode mode) {
    super(sDim, mode);
  }
  
  /**
   * Each string is shlag, shdisc or shbub with the order in parentheses and the variable name in
   * quotes. Example: a non-bubble id with order 2, getVelocityOrder 1, velocity names u and v and
   * pressure p yields shlag(2,'u'), shlag(2,'v'), shlag(1,'p') before the extras are added.
   */
  public String[] getShape(String id, String dimNames[]) {

    String retVal[] = null;
    String init[] = new String[2];
    // The mode's assign suffix, or _ plus the mode abbreviation when that suffix is empty.
    String enrich = this.mode.getAssignSuffix().length()==0 ? "_"+this.mode.getAbbrev() : this.mode.getAssignSuffix();
    String addule = "l" + enrich;  // suffix for the linear velocity part of bubble elements
    String addubu2 = "b" + enrich; // suffix for the bubble velocity part
    // Suffixes that split the p2p1p0 pressure into a continuous part (1) and a discontinuous part
    // (2).
    String addup = "1" + enrich;
    String addud = "2" + enrich;  
    int order = getElemOrder(id);
    int velorder = getVelocityOrder(id);
    // One below the element order but never below 1, e.g. 2 gives 1 and 1 stays 1; used for
    // temperature and slip.
    int lowerorder = order > 1 ? order-1 : 1;
    CfdDimInfo dim = this.mode.getDimInfo();
    String velNames[] = dim.getDimNames( this.mode, 0 );
    String pS = dim.getDimNames( this.mode, 1 )[0];
    String k = "";
    String logk = "";   // turb model specific
    String r = "";
    String z = "";

    // Each turbulence model reads its two names from a different pair of dimension groups (2 and
    // 3, 4 and 5, or 2 and 5); any other model leaves k and logk empty.
    if (this.mode.getTurbulenceModel().equals("k-epsilon")) {
      k = dim.getDimNames( this.mode, 2 )[0];
      logk = dim.getDimNames( this.mode, 3 )[0];
    } else if (this.mode.getTurbulenceModel().equals("k-omega_k")) {
      k = dim.getDimNames( this.mode, 4 )[0];
      logk = dim.getDimNames( this.mode, 5 )[0];
    } else if (this.mode.getTurbulenceModel().equals("k-omega_logk")) {
      k = dim.getDimNames( this.mode, 2 )[0];
      logk = dim.getDimNames( this.mode, 5 )[0];
    }
    String T = dim.getDimNames( this.mode, 12 )[0];
    // r and z stay empty unless the interfacial or slip property is set, and they are placed in
    // the result only under the same conditions.
    if (this.mode.getProp("interfacial")!=null && this.mode.getProp("interfacial").equals("on"))
      r = dim.getDimNames( this.mode, 11 )[0];
    else
      r = "";
    if (this.mode.getProp("slip")!=null && this.mode.getProp("slip").equals("SN"))
      z = dim.getDimNames( this.mode, 13 )[0];
    else
      z = "";
    String temperature="";
    String interfacial="";
    String slip = "";
    
    if ( !(id.equals("p1bp1") ||
              id.equals("p2bp1") ||
              id.equals("p2bp-1")) ) {
      
      if (id.equals("p2p1p0")) {
        if (velNames.length>0) {
          retVal = new String[velNames.length+2];
          for (int i = 0; i < velNames.length; i++)
            retVal[i] = "shlag("+order+",'"+velNames[i]+"')";
          retVal[velNames.length] = "shlag(1,'"+pS+addup+"')";
          // The discontinuous pressure part is one order below getVelocityOrder, while the
          // continuous part is always linear.
          retVal[velNames.length+1] = "shdisc("+sDim+","+(velorder-1)+",'" +pS+addud+"')";
          init[0] = "shlag("+order+",'"+k+"')";
          init[1] = "shlag("+order+",'"+logk+"')";
        }
        temperature = "shlag("+lowerorder+",'"+T+"')";
        interfacial = "shlag("+order+",'"+r+"')";
        slip = "shlag("+lowerorder+",'"+z+"')";
      } else {
        if (velNames.length>0) {
          retVal = new String[velNames.length+1];
          for (int i = 0; i < velNames.length; i++)
            retVal[i] = "shlag("+order+",'"+velNames[i]+"')";
          if (id.equals("p2p0") || id.equals("p2p-1"))
            retVal[velNames.length] = "shdisc("+sDim+","+velorder+",'" +pS+"')";
          else
            retVal[velNames.length] = "shlag("+velorder+",'" +pS+"')";
          init[0] = "shlag("+order+",'"+k+"')";
          init[1] = "shlag("+order+",'"+logk+"')";
        }
        temperature = "shlag("+lowerorder+",'"+T+"')";
        interfacial = "shlag("+order+",'"+r+"')";
        slip = "shlag("+lowerorder+",'"+z+"')";
      }
    } else {    // elements with interior bubbles
      // Bubble elements take 2n+1 slots for n velocity names: linear velocity parts, then pressure
      // at index n, then one bubble per velocity component.
      if (velNames.length>0)
        retVal = new String[2*velNames.length+1];
      // The linear velocity order is the element order minus sDim for p1bp1 and minus sDim-1 for
      // the p2b ids; e.g. order 3 with sDim 2 gives 1 for p1bp1 and 2 otherwise.
      if (id.equals("p1bp1")){
        for (int i = 0; i < velNames.length; i++)
          retVal[i] = "shlag("+(order-sDim)+",'"+velNames[i]+addule+"')";
        temperature = "shlag("+ ( ((order-sDim) > 1) ? (order-sDim-1) : 1) +",'"+T+"')";
        init[0] = "shlag("+(order-sDim)+",'"+k+"')";
        init[1] = "shlag("+(order-sDim)+",'"+logk+"')";
        interfacial = "shlag("+(order-sDim)+",'"+r+"')";
        slip = "shlag("+ ( ((order-sDim) > 1) ? (order-sDim-1) : 1) +",'"+z+"')";
      } else {  
        for (int i = 0; i < velNames.length; i++)
          retVal[i] = "shlag("+(order-(sDim-1))+",'"+velNames[i]+addule+"')";
        temperature = "shlag("+ ( ((order-(sDim-1)) > 1) ? (order-(sDim-1)-1) : 1) +",'"+T+"')";
        init[0] = "shlag("+(order-(sDim-1))+",'"+k+"')";
        init[1] = "shlag("+(order-(sDim-1))+",'"+logk+"')";
        interfacial = "shlag("+(order-(sDim-1))+",'"+r+"')";
        slip = "shlag("+ ( ((order-(sDim-1)) > 1) ? (order-(sDim-1)-1) : 1) +",'"+z+"')";
      }
      if (velNames.length>0) {
        if (id.equals("p2bp-1"))
          retVal[velNames.length] = "shdisc("+sDim+","+velorder+",'" +pS+"')";
        else
          retVal[velNames.length] = "shlag("+velorder+",'" +pS+"')";
        for (int i = 0; i < velNames.length; i++)
          retVal[i+velNames.length+1] = "shbub("+sDim+",'"+velNames[i]+addubu2+"')";
      }
    }
    // turbulence
    if (this.mode.getTurbulenceModel().equals("k-epsilon") || this.mode.getTurbulenceModel().startsWith("k-omega")) {
      // The two turbulence entries go at the current end of the array, after velocity and
      // pressure.
      String pV[] = FlStringUtil.addString(retVal,init[0],retVal.length);
      retVal = FlStringUtil.addString(pV,init[1],pV.length);
    }
    // temperature
    String pT[] = FlStringUtil.addString(retVal,temperature,this.mode.getNSDims()+1);
    // slip
    if (this.mode.getProp("slip")!=null && this.mode.getProp("slip").equals("SN"))
      pT = FlStringUtil.addString(pT,slip,this.mode.getNSDims()+2);
    // interfacial
    if (this.mode.getProp("interfacial")!=null && this.mode.getProp("interfacial").equals("on"))
      pT = FlStringUtil.addString(pT,interfacial,pT.length);
    // return value
    return pT;

  }

  /**
   * Returns the fixed dimension-group index 12, the same group getShape reads the temperature name
   * from.
   */
  protected int getLevelSetIndex() {
    CfdDimInfo dim = this.mode.getDimInfo();
    return 12;
  }
}
