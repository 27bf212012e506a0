/*
 * Couples a subcircuit backed by an external field model to the circuit blocks. addToBlock lets
 * the base class build the block variable first. It then looks up the subcircuit model and, when
 * that model is external, calls applyFloatingPotential with the block's transient and harmonic
 * models. That method may first append the model file to the shared XFem. A two-pin model is wired
 * through one XFem expression. Otherwise the appended FEMs' application modes are searched for a
 * boundary equation whose terminal, floating-potential or port entries cover every device node;
 * its I0 and Q0 coefficients are rewritten to circuit variables, and matching equations are added
 * to both block models.
 */
package com.mivalio.em.io;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ImportModel;
import com.mivalio.api.server.XFem;
import com.mivalio.em.AcdcApplMode;
import com.mivalio.em.FloatingPotential;
import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.io.File;

public class FloatingPotentialDevice extends DeviceObject {
  /**
   * Gives access to the spice import (XFem, appended FEM map, suffix, AC flag) and to the parsed
   * models.
   */
  private NetlistParser parser = null;

  public FloatingPotentialDevice(Statement statement, NetlistParser parser)
    throws FlException {
    super(statement.getCommand(), null, statement, statement.tokenCount() - 1, null);
    this.parser = parser;
  }

  public void applyFloatingPotential(SubcircuitModel model,
                                     BlockModel transModel,
                                     BlockModel acModel)
    throws FlException
  {
// Append the model file, if any
    XFem xfem = parser.getSpiceImport().getXFem();
    // Index of the first FEM to search: 0 when no file is appended, otherwise the tag count before
    // appending, so that only the new FEMs are scanned (for example, 2 existing tags put the
    // appended model at index 2).
    int firstFem=0;
    if(model.getModelFile()!=null)
    {
      firstFem=xfem.getFemTags().length;
      String error = null;
      // In GUI mode the model goes through the GUI path; otherwise it is appended into this XFem
      // and recorded in the appended-FEM map under its starting index.
      if(parser.getSpiceImport().toGUI())
        error = ImportModel.appendModel(new File(model.getModelFile()));
      else
      {
        error = ImportModel.appendModel(new File(model.getModelFile()),xfem);
        parser.getSpiceImport().getAppendedFems().put(new Integer(firstFem),model.getModelFile());
      }
      // Any append error aborts the import, with the message prefixed by "<CANCEL>".
      if (error!=null)
        throw new FlException("<CANCEL>"+error);
    }
// Two-pin device: the second node names an expression driven by the circuit
    String[] nodesInt = model.getNodes();
    // With nodes {"V0","ex"} and source variable v, expression ex becomes sim_<dev>_i, and <dev>.v
    // = sim_V0(<dev>.i) is added to both models.
    if (model.isTwoPin() && model.getNodes().length==2)
    {
      xfem.getExpr().set(nodesInt[1],
                          "sim_"+deviceName+"_"+model.getOppositeVar());
      acModel.addEq(new Equation(deviceName+"."+model.getSourceVar(),
        "sim_"+nodesInt[0]+"("+deviceName+"."+model.getOppositeVar()+")"));
      transModel.addEq(new Equation(deviceName+"."+model.getSourceVar(),
        "sim_"+nodesInt[0]+"("+deviceName+"."+model.getOppositeVar()+")"));
    }
    else
    {
      Fem[] fems = xfem.getFem();
      String[] pinNames = model.getPinNames();
      for (int i=firstFem;i<fems.length; i++)
      {
        int gdim = fems[i].getNSDims();
        ApplMode[] appl = fems[i].getAppl();
        for (int j=0; j<appl.length; j++)
        {
          // A mode qualifies when no application-mode name was given, when "*" was given, or when
          // the name equals the mode's abbreviation.
          if ((model.getComsolName()==null
              || model.getComsolName().equals("*") || appl[j].getAbbrev().equals(model.getComsolName())))
          {
            // Takes the equation set one dimension below the space dimension, for example index 2
            // in a 3D geometry; modes without it, without a type coefficient or without I0 are
            // skipped.
            ApplEqu equ = appl[j].getEqu(gdim-1);
            if (equ == null) continue;
            FloatingPotential fp = new FloatingPotential(fems[i], appl[j]);
            Coeff typeCoeff = fp.getTypeCoeff(equ);
            if (typeCoeff==null) continue;
            Coeff index = equ.get("index");
            Coeff portnr = equ.get("portnr");
            // external voltage/current source f.p.?
            Coeff I0 = equ.get("I0");
            Coeff Q0 = equ.get("Q0");
            if (I0==null)
            {
              continue;
            }
            // Counts device nodes tied to entries; the mode is accepted only when this reaches the
            // device's node count.
            int matchCount = 0;
            for (int k=0; k<equ.length(); k++)
            {
              if (typeCoeff.get(k).get().equals("(term)")
                  || typeCoeff.get(k).get().equals("(fp)"))
              {
                // The entry's index value is looked up among the model's nodes, and its position
                // selects both the circuit node in nodes2 and the pin name.
                int nodeNumber = FlStringUtil.indexOf(nodesInt, index.get(k).getPlain(0,0));
                if (nodeNumber<0 || nodeNumber>=nodes2.size()) continue;
                // A grounded node "0" fixes the pin's opposite variable to 0, makes its charge
                // nan, and sets I0 and Q0 for this entry to nan.
                if (nodes2.get(nodeNumber).equals("0"))
                {
// n terminal connected to ground
                  acModel.addEq(new Equation(deviceName+"."
                             +pinNames[nodeNumber]+"."+model.getOppositeVar(),"0"));
                  acModel.addEq(new Equation(deviceName+"."
                            +pinNames[nodeNumber]+"_q","nan"));
                  transModel.addEq(new Equation(deviceName+"."
                            +pinNames[nodeNumber]+"."+model.getOppositeVar(),"0"));
                  transModel.addEq(new Equation(deviceName+"."
                            +pinNames[nodeNumber]+"_q","nan"));
                  I0.set(k, new CoeffValue(new String[]{"nan"}));
                  if (Q0!=null)
                    Q0.set(k, new CoeffValue(new String[]{"nan"}));
                }
                else
                {
                  // Otherwise the pin's source variable is a sim_ function of its opposite
                  // variable, and I0 for this entry reads sim_<dev>_<pin>_<opposite>.
                  String vpntname=fp.geomSuffix("Vpnt" + index.get(k).getPlain(0,0));
                  acModel.addEq(new Equation(deviceName+"."+
                             pinNames[nodeNumber]+"."+model.getSourceVar(),
                    "sim_"+vpntname+"("+deviceName+"."
                    +pinNames[nodeNumber]+"."+model.getOppositeVar()+")"));
                  transModel.addEq(new Equation(deviceName+"."+
                             pinNames[nodeNumber]+"."+model.getSourceVar(),
                    "sim_"+vpntname+"("+deviceName+"."
                    +pinNames[nodeNumber]+"."+model.getOppositeVar()+")"));
                  I0.set(k, new CoeffValue(new String[]{"sim_"+deviceName+"_"
                                           +pinNames[nodeNumber]+"_"+model.getOppositeVar()}));
                  // When Q0 exists, the pin current equals j*omega times the charge (harmonic) or
                  // its time derivative (transient), and Q0 reads the charge; without Q0 the
                  // charge is nan.
                  if (Q0!=null)
                  {
                    acModel.addEq(new Equation("fem.j*fem.omega"+parser.getSpiceImport().getSuffix()+"*"
                      +deviceName+"."+pinNames[nodeNumber]
                      +"_q",deviceName+"."+pinNames[nodeNumber]+".i"));
                    transModel.addEq(new Equation("d("+deviceName+"."
                      +pinNames[nodeNumber]+"_q,t)",
                      deviceName+"."+pinNames[nodeNumber]+".i"));
                    Q0.set(k, new CoeffValue(new String[]{"sim_"+deviceName+"_"+pinNames[nodeNumber]+"__q"}));
                  } else {
                    acModel.addEq(new Equation(deviceName+"."+pinNames[nodeNumber]+"_q", "nan"));
                    transModel.addEq(new Equation(deviceName+"."+pinNames[nodeNumber]+"_q", "nan"));
                  }
                }
                matchCount++;
              } else if (typeCoeff.get(k).get().equals("(cport)"))
              {
                int nodeNumber=FlStringUtil.indexOf(nodesInt,
                   portnr.get(k).getPlain(0,0));
                if (nodeNumber>=0)
                {
// Nodes that are not connected to a terminal are connected to external
// voltage sources.
                    String vportname=fp.geomSuffix("Vport_"+portnr.get(k).getPlain(0,0));
                    acModel.addEq(new Equation(deviceName+"."
                      +model.getSourceVar(),"sim_"+vportname+
                      "("
                      +deviceName+"."+model.getOppositeVar()+")"));
                    transModel.addEq(new Equation(deviceName+"."
                      +model.getSourceVar(),"sim_"+vportname+
                      "("
                      +deviceName+"."+model.getOppositeVar()+")"));
                    I0.set(k, new CoeffValue(new String[]{"sim_"+deviceName+"_"+model.getOppositeVar()}));
                    // A single matched port counts as matching every node, which passes the check
                    // below.
                    matchCount = nodes2.size();
                }
              }
            }
            // The first full match wins: a harmonic AC/DC mode switches the import to AC, the XFem
            // takes the multiphysics form of that FEM, and the search ends.
            if (matchCount==nodes2.size())
            {
              if ((appl[j] instanceof AcdcApplMode)
                  && (((AcdcApplMode)appl[j]).isHarmonic()))
                parser.getSpiceImport().setAC(true);

              xfem.setFem(fems[i].multiphysics());

              return;
            }
          }
        }
      }
      // Reached when no application mode of the searched FEMs matched all nodes.
      throw new FlException("Could_not_find_any_matching_floating_point_conditions");
    }
  }

  public BlockVar addToBlock(Block block) throws FlException {
    BlockVar blockVar = super.addToBlock(block);
    SubcircuitModel sc = (SubcircuitModel)parser.getModels().get(modelName);
    if (sc.isExternal())
      applyFloatingPotential(sc,block.getModel(null,"transient"),
        block.getModel(null,"harmonic"));

    return blockVar;
  }
}
