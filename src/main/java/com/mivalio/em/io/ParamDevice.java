/*
 * Registers a TwoPin block named after the model in the repository, with one parameter per device
 * parameter, a ctrl variable and an unnamed model. That model's single equation comes from the
 * inherited control type and expression.
 */
package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockParam;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;

/* Two-pin device built from its parameters and one
 * controlling equation.
 */
public class ParamDevice extends VoltageControlledSource {
  public ParamDevice(Statement statement, SpiceImport spiceImport)
    throws FlException
  {
    super(statement,spiceImport);
  }

  @Override
  public Block createBlock(Repository repository) throws FlException {
    Block block = new Block(modelName, "TwoPin", false);
// Add parameters
    for (int i = 0; i<params.size(); i++) {
      // Each parameter is keyed by its short name, with an empty second argument, and takes its
      // scalar value.
      BlockParam param=new BlockParam(params.getShortName(i),"");
      param.setValue(params.getScalarValue(params.getShortName(i)));
      block.addParam(param);
    }
    block.addVar(new BlockVar("ctrl",""));
    BlockModel bm=new BlockModel(block,"");
// One controlling equation
    bm.addEq(new Equation(getControlType(),getControlExpression()));
    block.addModel(bm);
    repository.addBlock(block);
    return block;
  }
}
