/*
 * Holds a parsed subcircuit definition and parses its body through the inherited netlist parser.
 * The constructor reads the header: token 0 is the name, tokens up to the first one containing ':'
 * are nodes, and later tokens are grouped by section labels. Under COMSOL:, a token with a dot
 * sets the model file and any other token sets the application-mode name. Either one makes the
 * subcircuit external. createBlock then gives an external subcircuit empty transient and harmonic
 * models with two-pin or per-node pins, which are filled in by the floating-potential device. An
 * internal subcircuit is built from its parsed devices instead, and its pin names are taken from
 * the first device on each node.
 */
package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

import java.io.BufferedReader;
import java.io.File;

public class SubcircuitModel extends NetlistParser implements BlockElement {
  protected String name;
  protected String modelFile;
  protected String comsolName;
  protected boolean twoPin;
  protected FlStringList nodes3, pinNames;

  public SubcircuitModel(BufferedReader reader, Statement statement, SpiceImport si, FlHashMap modelMap) {
    super(reader, si);
    this.name = statement.getTokenUpper(0);
    nodes3 = new FlStringList();
    modelFile = null;
    comsolName = null;
    twoPin = false;
    String section = "";
    importModels(modelMap);
    int i;

    // i keeps its value past this loop; "SUB A B COMSOL: m.mph" gives nodes [A,B] and i=3.
    for(i=1; i<statement.tokenCount() && statement.getToken(i).indexOf(":")<0; i++) {
      nodes3.add(statement.getToken(i));
    }

    for(i=i; i<statement.tokenCount(); i++)
    {
      // A token ending in ':' switches section (compared uppercased); tokens under OPTIONAL:,
      // PARAMS:, TEXT: or no section are ignored.
      if(statement.getToken(i).endsWith(":")) {
        section=statement.getTokenUpper(i);
      } else if(section.equals("COMSOL:"))
      {
        // If several tokens are given, the last one of each kind wins.
        if(statement.getTokenUpper(i).indexOf('.')<0)
        {
          comsolName=statement.getToken(i);
        }
        else
          modelFile=statement.getToken(i);
      } else if (section.equals("OPTIONAL:"))
      {

      } else if (section.equals("PARAMS:"))
      {

      } else if (section.equals("TEXT:"))
      {

      }
    }
    // External node names keep their case because they are compared with coefficient values and
    // XFem expression names.
    if (!isExternal())
      nodes3=new FlStringList(FlStringUtil.toUpperCase(nodes3.toArray()));
    // Filled in by createBlock.
    pinNames=new FlStringList();
  }

  /**  Performs model validation checks on an object (is the model valid?).  */
  public void validate() throws FlException {
    if(!DeviceObject.isIdentifier(name)) {
      throw new FlException("Invalid_identifier_for_model_x#"+name);
    }
    if(modelFile!=null)
    {
      // Only the file's existence is checked here.
      File file=new File(modelFile);
      if (!file.exists())
        throw new FlException("The_subcircuit_x_has_errors_The_model_file_named_'y'_was_not_found#"+
          name+"#"+modelFile);
    }
  }

  public String[] getPinNames() {
    return pinNames.toArray();
  }

  public String getName() {
    return name;
  }

  @Override
  public Block createBlock(Repository repository) throws FlException {
    if (this.isExternal())
    {
      // Set here, so isTwoPin and getSourceVar hold their final values only after this call: one
      // node, or two nodes whose second names an existing XFem expression.
      twoPin=(nodes3.size()==1
        || (nodes3.size()==2 && this.spiceImport.getXFem().getExpr().contains(nodes3.get(1))));
      Block block = twoPin ?
        new Block(name, "TwoPin",false)
        : new Block(name, false);
      block.addModel(new BlockModel(block, "transient"));
      block.addModel(new BlockModel(block, "harmonic"));
      if (twoPin)
      {
        // Two-pin blocks get only these pin names and no per-node variables.
        pinNames.addAll(new String[]{"p", "n"});
      } else {
        for (int i = 0; i < nodes3.size(); i++)
        {
          // Node names that are not variable names are prefixed, so node "1" becomes pin "term1";
          // each pin also gets a charge variable "<pin>_q".
          if (!FlStringUtil.isVariableName(nodes3.get(i)))
            pinNames.add("term"+nodes3.get(i));
          else
            pinNames.add(nodes3.get(i));
          block.addVar(new BlockVar(pinNames.get(i),"Pin"));
          block.addVar(new BlockVar(pinNames.get(i)+"_q",""));
        }
      }
      repository.addBlock(block);
      return block;
    }
    Block block = buildBlock(name, repository);

    for(int i=0; i<nodes3.size(); i++) {
      String node = nodes3.get(i);
      // The first device listed on each interface node supplies that pin's name, after its
      // connections are cleared.
      FlStringList deviceNames = (FlStringList)this.nodes.get(node);
      DeviceObject device = (DeviceObject)this.devices.get(deviceNames.get(0));
      device.clearConnections();
      String pinName = device.connectNode(node, this.models);
      pinNames.add(pinName);
    }
    return block;
  }

  public String getModelFile() {
    return modelFile;
  }

  /* Application mode abbreviation given after COMSOL:, "*" for any,
   * or null if none was given.
   */
  public String getComsolName()
  {
    return comsolName;
  }

  public boolean isTwoPin()
  {
    return twoPin;
  }

  public String getSourceVar()
  {
    // For a two-pin model this is "v" when there is a single node or the first node starts with V
    // or U in any case, and "i" otherwise; every other model gives "v". Nodes ["I1","ex"] give
    // "i", so getOppositeVar gives "v".
    return twoPin ?
      ((nodes3.size()==1 || nodes3.get(0).toUpperCase().startsWith("V")
        || nodes3.get(0).toUpperCase().startsWith("U"))
      ?"v":"i") : "v";
  }

  public String getOppositeVar()
  {
    return this.getSourceVar().equals("v") ? "i" : "v";
  }

  public String[] getNodes()
  {
    return nodes3.toArray();
  }

  public boolean isExternal()
  {
    return (modelFile!=null || comsolName!=null);
  }

  @Override
  protected void addDefaultModels() throws FlException {
  }

  @Override
  public Block buildBlock(String name, Repository repository) throws FlException {
    Block block = new Block(name, false);
    // Both models are attached before addToBlock and addConnections fill them, and the block is
    // registered last.
    BlockModel[] models = {new BlockModel(block, "transient"), new BlockModel(block, "harmonic")};

    for(int i=0; i<models.length; i++) {
      block.addModel(models[i]);
    }

    this.addToBlock(block);
    this.addConnections(models);
    repository.addBlock(block);
    return block;
  }
}
