/*
 * Turns a parsed SPICE bipolar transistor statement into a simulation block. The block copies each
 * parsed parameter and adds a "transient" model. That model has series resistances for collector,
 * emitter and base, two diode currents, a transport current scaled by a base-charge factor, and
 * two junction capacitances. Internal two-pin branches are wired to the inner nodes of the series
 * resistors, so the outer terminals are c.p, b.p and e.p.
 */
package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockParam;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Connection;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

public class BipolarTransistor extends ModelObject {
  
  public BipolarTransistor(final Statement stm, final SpiceImport importer) throws FlException {
    super(stm, "AREA", importer);
  }
  
  public Block createBlock(final Repository repos) throws FlException {
    Block b;
    
    b = new Block(name, false);
    // Add parameters to the block
    for (int i = 0; i < params.size(); i ++) {
      BlockParam param = new BlockParam(params.getShortName(i), "");
      param.setValue(params.getScalarValue(params.getShortName(i)));
      b.addParam(param);
    }
    BlockModel m = new BlockModel(b, "transient");
    
    // T_ABS is offset by 273.15, so it is taken in Celsius; for example, T_ABS=27 gives 300.15 K,
    // and VT comes out near 0.0259 V.
    b.addVar(new BlockVar("VT", ""));
    // Thermal voltage
    m.addEq(new Equation("VT",
            "fem.kB" + importer.getSuffix() + "*(T_ABS+" + "273.15" + ")/" + "fem.qe" + importer.getSuffix()));
    // This is the base-charge factor. With VAF, VAR, IKF and IKR all "inf" (the defaults), every
    // if() yields 0, so qb = 1/(2*1)*(1+sqrt(1)) = 1 and the currents are left unscaled.
    String qb = "(1/(2*(1-if(VAF<inf,ibc.v/VAF,0)-if(VAR<inf,ibe.v/VAR,0)))*(1+sqrt(1+4*IS*(if(IKF<inf,(exp(ibe.v/(NF*VT))-1)/(IKF*AREA),0)+if(IKR<inf,(exp(ibc.v/(NR*VT))-1)/(IKR*AREA),0)))))";
    b.addVar(new BlockVar("c", "TwoPin"));
    // Series resistances are divided by AREA, so a larger device has a smaller resistance; with
    // the default RC=0 the drop is zero.
    m.addEq(new Equation("c.v","RC/AREA*c.i"));
    b.addVar(new BlockVar("e", "TwoPin"));
    m.addEq(new Equation("e.v","RE/AREA*e.i"));
    b.addVar(new BlockVar("b", "TwoPin"));
    // The base resistance equals RB when qb is 1 and moves toward RBM as qb grows.
    String resb = "(RBM+(RB-RBM)/" + qb + ")";
    m.addEq(new Equation("b.v",resb + "/AREA*b.i"));
    b.addVar(new BlockVar("ibe", "TwoPin"));
    m.addEq(new Equation("ibe.i",
            "AREA*(IS/BF*(exp(ibe.v/(NF*VT))-1)+ISE*(exp(ibe.v/(NE*VT))-1))"));
    // Connecting to the n-sides of b, e and c puts each diode between the inner nodes, behind the
    // series resistors.
    m.addConn(new Connection("b.n", "ibe.p"));
    m.addConn(new Connection("e.n", "ibe.n"));
    b.addVar(new BlockVar("ibc", "TwoPin"));
    m.addEq(new Equation("ibc.i",
            "AREA*(IS/BR*(exp(ibc.v/(NR*VT))-1)+ISC*(exp(ibc.v/(NC*VT))-1))"));
    m.addConn(new Connection("b.n", "ibc.p"));
    m.addConn(new Connection("c.n", "ibc.n"));
    b.addVar(new BlockVar("ice", "TwoPin"));
    // The transport current uses both junction voltages and is divided by the same qb expression
    // as the base resistance.
    m.addEq(new Equation("ice.i",
            "AREA*(IS*(exp(ibe.v/(NF*VT))-exp(ibc.v/(NR*VT)))/" + qb + ")"));
    m.addConn(new Connection("c.n", "ice.p"));
    m.addConn(new Connection("e.n", "ice.n"));
    b.addVar(new BlockVar("cjbe", "TwoPin"));
    m.addEq(new Equation("cjbe.i","AREA*" + 
    		juctionCap("cjbe.v", "CJE", "VJE", "MJE", "FC") + "*d(cjbe.v,t)"));
    m.addConn(new Connection("b.n", "cjbe.p"));
    m.addConn(new Connection("e.n", "cjbe.n"));
    b.addVar(new BlockVar("cjbc", "TwoPin"));
    // XCJC scales the share of base-collector capacitance placed here; the default of 1 keeps all
    // of it.
    m.addEq(new Equation("cjbc.i","AREA*XCJC*" + 
    		juctionCap("cjbc.v", "CJC", "VJC", "MJC", "FC") + "*d(cjbc.v,t)"));
    m.addConn(new Connection("b.n", "cjbc.p"));
    m.addConn(new Connection("c.n", "cjbc.n"));
    b.addModel(m);

    repos.addBlock(b);
    return b;
  }
  
  public String[] getPinNames() throws FlException {
    // These are the outer p-sides of the three series resistors, in collector, base, emitter
    // order.
    return new String[] {"c.p", "b.p", "e.p",};
  }
  
  
  /**
   * Values are expression strings. "inf" turns off the VAF, VAR, IKF and IKR terms through the
   * if(...<inf) tests, and T_ABS comes from the importer.
   */
  public FlHashMap getDefaultValues() {
    FlHashMap pval = new FlHashMap();
    pval.put("BF", "100");
    pval.put("BR", "1");
    pval.put("CJC", "0");
    pval.put("FC", "0.5");
    pval.put("IKF", "inf");
    pval.put("IKR", "inf");
    pval.put("IRB", "inf");
    pval.put("IS", "1E-15");
    pval.put("ISC", "0");
    pval.put("ISE", "0");
    pval.put("MJC", "1/3");
    pval.put("NC", "2");
    pval.put("NE", "1.4");
    pval.put("NF", "1");
    pval.put("NR", "1");
    pval.put("RB", "0");
    pval.put("RBM", "0");
    pval.put("RC", "0");
    pval.put("RE", "0");
    pval.put("VAF", "inf");
    pval.put("VAR", "inf");
    pval.put("VJC", "0.71");
    pval.put("VJE", "0.71");
    pval.put("VJS", "0.75");
    pval.put("AREA", "1");
    pval.put("XCJC", "1");
    pval.put("T_ABS", importer.getTemp());
    pval.put("CJS", "0");
    pval.put("MJS", "0");
    pval.put("TF", "0");
    pval.put("XTF", "0");
    pval.put("ITF", "0");
    pval.put("TR", "0");
    pval.put("MJE", "1/3");
    pval.put("CJE", "0");
    
    return pval;
  }
  
  public String[] getDefaultParamNames() {
    return new String[] {
            "BF", "BR", "CJC", "FC", "IKF", "IKR", "IRB", "IS", "ISC", "ISE",
            "MJC", "NC", "NE", "NF", "NR", "RB", "RBM", "RC", "RE", "VAF", "VAR",
            "VJC", "VJE", "VJS", "AREA", "XCJC", "T_ABS", "CJS", "MJS", "TF",
            "XTF", "ITF", "TR", "MJE", "CJE" };
  }
  
  
}// end class
