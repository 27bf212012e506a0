/*
 * Composes several geometries into one through JGeom.comp, using a set formula and name space. The
 * constructor chosen fixes whether the 2D or 3D variant is used. The server side adds the result
 * to the workspace and returns its tag and object type. The client side records the inputs'
 * labels, adds one view object for the result and removes the inputs. Undo recreates the inputs
 * with their old labels and deletes the result. The no-argument constructor makes a command whose
 * server step returns only the value 1e-6 and whose client step does nothing.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.aa;
import com.mivalio.view.u;

public class GeomCompCmd extends GeomCommand {

  private String tag;
  private String [] tags;
  private String setformula;
  private String [] nameSpace;
  private boolean keepBorders;
  private boolean keepEdges;
  private String repairTol;
  private boolean is3D;

  /**
   * These are not serialized; evalOnClient fills them from the server output and the current view
   * set.
   */
  private transient int dim;
  private transient String [] oldTags;
  private boolean getDefaultCommand = false;

  public GeomCompCmd() {
    super(false, false, "");
    getDefaultCommand = true;
  }

  // 2D version
  public GeomCompCmd(String name, String [] tags, String setformula, String [] nameSpace,
                     boolean keepBorders, String repairTol) {
    // Sets keepEdges to true, but only the 3D paths read it.
    this(false, name, tags, setformula, nameSpace, keepBorders, true, repairTol);
  }

  // 3D version
  public GeomCompCmd(String name, String [] tags, String setformula, String [] nameSpace,
                     boolean keepBorders, boolean keepEdges, String repairTol) {
    this(true, name, tags, setformula, nameSpace, keepBorders, keepEdges, repairTol);
  }

  private GeomCompCmd(boolean is3D, String name, String [] tags, String setformula,
                     String [] nameSpace, boolean keepBorders, boolean keepEdges,
                     String repairTol) {
    super(true, true, name);
    this.is3D = is3D;
    this.tags = tags;
    this.setformula = setformula;
    this.nameSpace = nameSpace;
    this.keepBorders = keepBorders;
    this.keepEdges = keepEdges;
    this.repairTol = repairTol;
  }

  public CommandOutput evalOnServer() throws FlException {
    if (getDefaultCommand)
      return defaultOutput();

    JGeom geom = compGeom();
    CommandOutput result = new CommandOutput(2);
    result.set(0, addGeom(geom));
    result.set(1, geom.getObjectType());
    return result;
  }

  public CommandOutput evalOnClient() throws FlException {
    if (getDefaultCommand)
      return null;

    this.tag = (String)getCommandOutput().get(0);
    // The object type returned by the server, which later chooses the label prefix and whether
    // toMatlab writes the name space.
    this.dim = getCommandOutput().getInt(1);
    // Labels are read before applyComp removes the input objects, because undoOnClient needs them
    // to recreate the inputs.
    oldTags = getViewSet().getLabels(tags);
    applyComp();
    return null;
  }

  public void undoOnServer() throws FlException {
    removeGeom(tag);
  }

  public void undoOnClient() throws FlException {
    createObjects(tags, oldTags);
    deleteObjects(new String[] {tag});
  }

  public void redoOnServer() throws FlException {
    setGeom(tag, compGeom());
  }

  public void redoOnClient() throws FlException {
    applyComp();
  }

  public String toMatlab() {
    String strTags = CommandUtil.cellArray(tags);
    String strNS = CommandUtil.cellArrayOfStrings(nameSpace);

    // The keep flags are inverted: keeping borders or edges writes 'none', and dropping them
    // writes 'all'.
    String borderStr = keepBorders ? "'none'" : "'all'";
    String edgeStr = keepEdges ? "'none'" : "'all'";
    String nsStr = "";
    // Name space and set formula are only written for a full-dimensional result.
    if ((is3D && dim == 3) || !is3D && dim == 2) {      
      nsStr = ",'ns',"+strNS+",'sf','"+setformula+"'";
    }
    String command = tag+"=geomcomp("+strTags+nsStr;
    if (repairTol!=null)
      command += ",'repairtol'," + repairTol;
    // 3D writes face and edge options, while 2D writes only edge, taken from keepBorders. An
    // example of 2D output is c1=geomcomp({g1,g2},'ns',…,'sf','g1+g2','edge','none');.
    if (is3D)
      command += ",'face',"+borderStr+",'edge',"+edgeStr+");";
    else
      command += ",'edge',"+borderStr+");";
    return command;
  }

  private JGeom compGeom() throws FlException {
    // A null repairTol is passed on as -1.
    double repTol = repairTol==null ? -1 : FlParser.parseDouble(repairTol);    
    if (is3D)
      return JGeom.comp(getGeoms(tags), setformula, nameSpace, keepBorders,
                        keepEdges, repTol);
    else
      return JGeom.comp(getGeoms(tags), setformula, nameSpace, keepBorders,
                        repTol);
  }

  private void applyComp() throws FlException {
    aa views = getViewSet();
    // The label prefix depends on the result's dimension. For example, 3D with dim 2 gives "F",
    // while 3D with dim 3 or 2D with dim 2 gives "CO".
    String groupTag = views.getUniqueLabel(is3D ? codeForDim3(dim) : codeForDim2(dim));
    views.add(new u(views, getDrawLayer(), tag, groupTag));
    views.remove(tags);
  }

  private CommandOutput defaultOutput() throws FlException {
    CommandOutput result = new CommandOutput(1);
    // The single output value returned by the no-argument form.
    result.set(0, 1.0e-6);
    return result;
  }
}
