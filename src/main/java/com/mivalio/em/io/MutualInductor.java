package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockParam;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

/**
 * The magnetic core that couples two inductors (the model of K devices): in series with each
 * inductor it adds the voltage induced by the current of the other one through the mutual
 * inductance M, which the device sets from its coupling VALUE, like the currents iL1 and iL2.
 */
public class MutualInductor extends ModelObject {

  public MutualInductor(Statement statement, SpiceImport importer) throws FlException {
    super(statement, "VALUE", importer);
  }

  public Block createBlock(Repository repository) throws FlException {
    Block block = new Block(name, false);
    for (int i = 0; i < params.size(); i++) {
      BlockParam param = new BlockParam(params.getShortName(i), "");
      param.setValue(params.getScalarValue(params.getShortName(i)));
      block.addParam(param);
    }
    block.addVar(new BlockVar("l1", "TwoPin"));
    block.addVar(new BlockVar("l2", "TwoPin"));
    block.addVar(new BlockVar("M", ""));
    block.addVar(new BlockVar("iL1", ""));
    block.addVar(new BlockVar("iL2", ""));
    BlockModel tr = new BlockModel(block, "transient");
    tr.addEq(new Equation("l1.v", "M*d(iL2,t)"));
    tr.addEq(new Equation("l2.v", "M*d(iL1,t)"));
    block.addModel(tr);
    BlockModel ac = new BlockModel(block, "harmonic");
    ac.addEq(new Equation("l1.v", "fem.j*fem.omega" + importer.getSuffix() + "*M*iL2"));
    ac.addEq(new Equation("l2.v", "fem.j*fem.omega" + importer.getSuffix() + "*M*iL1"));
    block.addModel(ac);
    repository.addBlock(block);
    return block;
  }

  /** The ends of the coupling element in series with the first and with the second inductor. */
  public String[] getPinNames() throws FlException {
    return new String[] {"l1.p", "l1.n", "l2.p", "l2.n"};
  }

  protected String[] getDefaultParamNames() {
    return new String[] {"VALUE"};
  }

  protected FlHashMap getDefaultValues() {
    FlHashMap p = new FlHashMap();
    p.put("VALUE", "1");
    return p;
  }
}
