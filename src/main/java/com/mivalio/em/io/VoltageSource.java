package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockParam;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringUtil;

/**
 * Independent source built as a two-pin block whose equation sets the quantity returned by
 * getQuantity.
 */
public class VoltageSource extends ModelObject  {
  
  
  public VoltageSource(final Statement stm, final SpiceImport importer) throws FlException {
    super(stm, null, importer);
  }
  
  public Block createBlock(final Repository repos) throws FlException {
    Block b;
    
    b = new Block(name, "TwoPin", false);
    // Add parameters to the block
    for (int i = 0; i < params.size(); i ++) {
      BlockParam param = new BlockParam(params.getShortName(i), "");
      param.setValue(params.getScalarValue(params.getShortName(i)));
      b.addParam(param);
    }
    BlockModel m = new BlockModel(b, 
        SpiceConstants.sourceTypes[0].equals(modelType) ? "harmonic" : "");
    m.addEq(new Equation(getQuantity(), buildEquation()));
    b.addModel(m);

    repos.addBlock(b);
    return b;
  }
  
  public String[] getPinNames() throws FlException {
    return new String[] {"p","n"};
  }

  
  public String[] getDefaultParamNames() {
    switch(FlStringUtil.indexOfIgnoreCase(SpiceConstants.sourceTypes, modelType)) {
    case 0:
      // AC
      return new String[] {"ARG","ARG0"};
    case 1:
      return new String[] {"ARG"};
    case 2:
      // Sine
      return new String[] {"ARG","ARG0","ARG1","ARG2","ARG3","ARG4"};
    case 3: 
      // Pulse : V1, V2, TD, TR, TF, PW, PER 
      return new String[] {"ARG","ARG0","ARG1","ARG2","ARG3","ARG4","ARG5"};
    default :
      // DC includes ARG by default
      return new String[] {"ARG"};
    }
  }

  public FlHashMap getDefaultValues() {
    FlHashMap p = new FlHashMap();
    switch(FlStringUtil.indexOfIgnoreCase(SpiceConstants.sourceTypes, modelType)) {
    // Sine sets ARG1 to ARG4, then falls into the AC and case 1 branches, which add ARG0 and ARG
    // as "0".
    case 2:
      // Sine
      p.put("ARG1","100"); // Freq
      p.put("ARG2","0"); // Td
      p.put("ARG3","0"); // Df
      p.put("ARG4","0"); // Phase
      // Fall through
    case 0:
      // AC
      p.put("ARG0","0");
      // Fall through
    case 1:
      p.put("ARG","0");
      break;
    case 3: 
      // Pulse : V1, V2, TD, TR, TF, PW, PER 
      p.put("ARG","0"); // V1
      p.put("ARG0","0"); //V2
      p.put("ARG1","0"); //TD
      p.put("ARG2","1E-6"); //TR
      p.put("ARG3","1E-6"); //TF
      p.put("ARG4","1E-2"); //PW
      p.put("ARG5","2E-2"); //PER
      break;
    default :
      // Unmatched types default ARG to "1", while case 1 defaults it to "0".
      p.put("ARG","1"); // DC includes ARG by default
      break;
    }
    return p;
  }
  
  
  protected String getQuantity() throws FlException {
    return "v";
  }

  protected String buildEquation() throws FlException {
    // Switch depending on source type
    String eq; // Equation
    String[] pnames = getDefaultParamNames();
    int[] indices;
    String defeq = "%s";
    // Each index points into pnames, so it must stay below that array's length, and there must be
    // one index per "%s".
    indices = new int[] {0}; // DC default
    switch(FlStringUtil.indexOfIgnoreCase(SpiceConstants.sourceTypes, modelType)) {
    case 0:
      // Update AC
      defeq = "%s*exp(fem.i*fem.pi/180*%s)";
      // With pnames {"ARG","ARG0"} the result is "ARG*exp(fem.i*fem.pi/180*ARG0)", which is
      // amplitude times a phase in degrees.
      indices = new int[] {0,1};
      break;
    case 1:
      defeq = "%s";
      indices = new int[] {0};
      break;
    case 2:
      // Sine : V1, VAMPL, FREQ, TD, THETA, PHASE
      defeq = "%s+%s*sin(2*fem.pi*%s*(t-%s)*(t>=%s)+%s*fem.pi/180)*exp(-%s*(t-%s)*(t>=%s))";
      // The time delay also holds back the sine even when the phase is non zero
      indices = new int[] {0,1,2,3,3,5,4,3,3};
      break;
    case 3: {
      // Pulse : v1, v2, TD, TR, TF, PW, PER 
      // Modeled as a smooth function
      defeq = "if(t>%s,%s+(%s-%s)*flc1hs(mod(t-%s,%s)-%s/2,%s/2)*flc1hs(mod(%s-t+%s,%s)-%s/2-(%s-%s-%s-%s),%s/2),%s)";
      // Before TD the output is V1. After that, two flc1hs steps shape the rise and the fall, and
      // mod repeats the pulse every PER.
      indices = new int[] {2,0,1,0,2,6,3,3,6,2,6,4,6,3,4,5,4,0};
      break;
    }
    default :
    }
    eq = defeq; // Default
    // Update equation expression, iterate in reverse order to avoid having
    // parameter values being replaced at the next iteration
    for (int ii = indices.length - 1; ii>= 0; ii--) {
      // strReplaceLast fills the rightmost remaining placeholder, so walking backwards matches
      // indices to placeholders left to right.
      eq = FlStringUtil.strReplaceLast(eq, "%s", pnames[indices[ii]]);
    }
    return eq;
  }
  
}// end class
