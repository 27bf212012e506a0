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
 * A two-pin source (p, n) controlled by the voltage between two nodes: it sets the quantity
 * getControlType() = getControlExpression(), here the voltage ARG times the control ctrl, the
 * voltage of the control pins (c.p, c.n), which draw no current.
 */
public class VoltageControlledSource extends ModelObject {

  /** The block name: the model name. */
  protected String modelName;

  public VoltageControlledSource(Statement statement, SpiceImport importer) throws FlException {
    super(statement, "ARG", importer);
    modelName = name;
  }

  public Block createBlock(Repository repository) throws FlException {
    Block block = new Block(modelName, "TwoPin", false);
    for (int i = 0; i < params.size(); i++) {
      BlockParam param = new BlockParam(params.getShortName(i), "");
      param.setValue(params.getScalarValue(params.getShortName(i)));
      block.addParam(param);
    }
    block.addVar(new BlockVar("c", "TwoPin"));
    block.addVar(new BlockVar("ctrl", ""));
    BlockModel bm = new BlockModel(block, "");
    bm.addEq(new Equation("c.i", "0"));
    bm.addEq(new Equation("ctrl", "c.v"));
    bm.addEq(new Equation(getControlType(), getControlExpression()));
    block.addModel(bm);
    repository.addBlock(block);
    return block;
  }

  /** The quantity the source sets: the voltage "v" (a current source sets "i"). */
  protected String getControlType() {
    return "v";
  }

  /** The gain ARG times the control ctrl. */
  protected String getControlExpression() {
    return "ARG*ctrl";
  }

  /** Output +, output -, control +, control -. */
  public String[] getPinNames() throws FlException {
    return new String[] {"p", "n", "c.p", "c.n"};
  }

  protected String[] getDefaultParamNames() {
    return new String[] {"ARG"};
  }

  protected FlHashMap getDefaultValues() {
    FlHashMap p = new FlHashMap();
    p.put("ARG", "1");
    return p;
  }
}
