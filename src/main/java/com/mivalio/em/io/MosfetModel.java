/*
 * Builds the block of a MOSFET model statement, with only a transient model. Each imported
 * parameter becomes a block parameter. The two-pin elements ds, gs and bs share their n ends as
 * the source, so their p ends are drain, gate and bulk. The block is registered in the repository
 * before it is returned.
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

/**
 * N-channel MOSFET, level 1: the drain current between drain and source with threshold
 * VTO + GAMMA*(sqrt(PHI-vbs)-sqrt(PHI)), linear below saturation and quadratic above, times
 * (1+LAMBDA*vds); the gate and the bulk carry the overlap capacitance current and no current.
 */
public class MosfetModel extends ModelObject {

  public MosfetModel(Statement stm, SpiceImport importer) throws FlException {
    super(stm, null, importer);
  }

  public Block createBlock(Repository repos) throws FlException {
    Block b = new Block(name, false);
    for (int i = 0; i < params.size(); i++) {
      BlockParam param = new BlockParam(params.getShortName(i), "");
      param.setValue(params.getScalarValue(params.getShortName(i)));
      b.addParam(param);
    }
    BlockModel m = new BlockModel(b, "transient");
    b.addVar(new BlockVar("ds", "TwoPin"));
    b.addVar(new BlockVar("gs", "TwoPin"));
    b.addVar(new BlockVar("bs", "TwoPin"));
    String vth = "(VTO+GAMMA*(sqrt(PHI-bs.v)-sqrt(PHI)))";
    String vgst = "(gs.v-" + vth + ")";
    // Zero below threshold. When ds.v < vgst it is KP*W/L*(vgst-ds.v/2)*ds.v, otherwise
    // KP*W/L/2*vgst^2; both are multiplied by (1+LAMBDA*ds.v). For example, vgst = 1 and ds.v =
    // 0.5 give KP*W/L*0.375 before that factor.
    m.addEq(new Equation("ds.i", "if(" + vgst + "<=0,0,if(ds.v<" + vgst + ",KP*W/L*(" + vgst
        + "-ds.v/2)*ds.v,KP*W/L/2*" + vgst + "^2))*(1+LAMBDA*ds.v)"));
    // With the default CGSO of 0 the gate carries no current.
    m.addEq(new Equation("gs.i", "CGSO*W*d(gs.v,t)"));
    m.addEq(new Equation("bs.i", "0"));
    // Both connections tie onto ds.n, which makes it the common source pin listed third by
    // getPinNames.
    m.addConn(new Connection("ds.n", "gs.n"));
    m.addConn(new Connection("ds.n", "bs.n"));
    b.addModel(m);
    repos.addBlock(b);
    return b;
  }

  /** Drain, gate, source, bulk. */
  public String[] getPinNames() throws FlException {
    return new String[] {"ds.p", "gs.p", "ds.n", "bs.p"};
  }

  public FlHashMap getDefaultValues() {
    FlHashMap p = new FlHashMap();
    p.put("VTO", "0");
    p.put("KP", "2E-5");
    p.put("GAMMA", "0");
    p.put("PHI", "0.6");
    p.put("LAMBDA", "0");
    p.put("W", "1E-4");
    p.put("L", "1E-4");
    p.put("CGSO", "0");
    p.put("T_ABS", importer.getTemp());
    return p;
  }

  public String[] getDefaultParamNames() {
    return new String[] {"VTO", "KP", "GAMMA", "PHI", "LAMBDA", "W", "L", "CGSO", "T_ABS"};
  }
}
