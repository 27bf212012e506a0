/*
 * Sums expressions over the mesh by reusing the PostIntCommand flow with postSum in place of
 * integration, and writes the matching script command, numbering result names with intCounter.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Xmesh;

public class PostSumCommand extends PostIntCommand {


  public PostSumCommand(FlProperties intprops, FlProperties mfileprops) {
    super(intprops, mfileprops);
  }

  /**
   * The single-argument form has no script properties, returns no string and records no history.
   */
  public PostSumCommand(FlProperties intprops) {
    this(intprops, null);
    this.returnString = false;
    this.setDoHistory(false);
  }

  /**
   * Does the actual summation on the xmesh.
   */
  protected double[][][] integrate(Xmesh xmesh, String[] exprs, Prop prop) throws FlException  {
    return xmesh.postSum(exprs, prop);
  } 

  public String toMatlab() throws FlException {
    String oldCmd = null;

    // The clone is edited, with expr removed before the remaining properties become arguments.
    FlProperties p = (FlProperties)mfileprops.clone();

    String[] expr = p.getStringArray("expr");
    p.removeProp("expr");
    int n = expr.length;
    StringBuffer exprStr = new StringBuffer();
    StringBuffer idxStr = new StringBuffer();
    idxStr.append("[");
    for (int i=0; i<n; i++) {
      exprStr.append("'"+expr[i]+"'");
      // With several expressions intCounter advances once per name. intCounter=3 and n=2 give
      // "[S3,S4]=", leaving intCounter at 5.
      idxStr.append("S"+intCounter);            
      if (n>1)
        intCounter++;
      if (i<n-1) {
        // Don't add delimiter for last element
        exprStr.append(", ");
        idxStr.append(",");
      }
    }
    idxStr.append("]=");
    String[] args;
    args = new String[]{getXFemName(this), exprStr.toString()};    
    args = FlStringUtil.merge(args, p.toPropertyValues());
    
    String au = null;
    // A single expression gets one name and advances the counter once, e.g. intCounter=3 gives
    // "S3=" and leaves 4.
    if (n==1)
      au = "S"+intCounter+++"=";
    else
      au = idxStr.toString();
    oldCmd = CommandUtil.wrapCmdPerProp(au+"postsum", args, 2);
 
    // Build command.
    command = oldCmd;
    // The command is stored in the command field as well as returned, preceded by a heading line.
    command = "\n% Summation\n"+command+"\n";

    return command;
  }

}
