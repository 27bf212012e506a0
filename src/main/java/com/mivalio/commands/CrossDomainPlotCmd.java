/*
 * Builds a cross-section or along-domain plot, either by handing a postcrossplot call to a MATLAB
 * evaluator or by computing a PlotMesh on the server and adding a view for it on the client. The
 * constructor captures, through setup, the plot description from a CrossDomainPlotType and its
 * generated data. On the non-MATLAB path evalOnServer picks a PostPlot routine from the type's
 * kind and returns the mesh, and evalOnClient reads that mesh back, builds a 2D or 3D view from
 * the plot's space dimension and adds it to the holder's scene.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.post.CrossDomainPlotType;
import com.mivalio.post.PostCrossDomainGenData;
import com.mivalio.post.PostPlot;
import com.mivalio.post.PostServer;
import com.mivalio.post.PostUtil;
import com.mivalio.post.PostUtilServer;
import com.mivalio.server.FL;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;
import com.mivalio.view.PlotHolder;
import com.mivalio.view.PlotMesh;
import com.mivalio.view.PlotScene;
import com.mivalio.view.PlotView;
import com.mivalio.view.PlotView2;
import com.mivalio.view.PlotView3;

public class CrossDomainPlotCmd extends FlCommand {
  private String command;
  private FlProperties properties;
  private FlProperties mfileprops;
  private String cdim;
  private String dom;
  /**
   * Both fields are transient, so default serialization leaves them out; evalOnClient dereferences
   * both.
   */
  private transient CrossDomainPlotType plotType;
  private transient PlotHolder container;
  private PlotMesh plotMeshDisp;
  /**
   * Kind from type.getKind(): 1 and 2 give a domain-element plot, 3 a cross line, 4 and 5 a point
   * plot with flag false and true, 6 a slice, and any other value throws.
   */
  private int plotTypeDescription;
  private int plotSDim;
  private int evalEDim;
  private String key;
  /**
   * Chooses the path; setup fills only the fields of the chosen path, so the other path's fields
   * stay null, zero or false.
   */
  private boolean plotInMatlab = false;
  private String femEvalStr;
  private String femName;
  /**
   * Index 0 is the x axis and index 1 the y axis; used only when the plot space dimension is below
   * 3.
   */
  private boolean[] logScale;
  private String[] solverList;

  public CrossDomainPlotCmd(CrossDomainPlotType type, String key, PostCrossDomainGenData data, PlotHolder container, PlotMesh mesh, FlProperties mfileprops, boolean plotInMatlab) throws FlException {
    super(true, false, "");
    this.setup(type, key, data, container, mesh, plotInMatlab);
    this.mfileprops = mfileprops;
    this.cdim = type.getCdim();
    this.dom = type.getDom();
    PostUtil.translate2Matlab(1, mfileprops, 2);
  }

  private void setup(CrossDomainPlotType type, String key, PostCrossDomainGenData data, PlotHolder container, PlotMesh mesh, boolean plotInMatlab) throws FlException {
    this.plotInMatlab = plotInMatlab;
    // In MATLAB mode only the fem text and variable name are kept, so plotType, key and container
    // stay null.
    if (plotInMatlab) {
      this.femEvalStr = CoreUtil.xFemToMatlab(CoreUtil.getXFem());
      this.femName = CoreUtil.getXFem().toMatlabVariable();
    } else {
      this.plotType = type;
      this.key = key;
      this.plotTypeDescription = type.getKind();
      this.plotSDim = type.getPlotSDim();
      this.evalEDim = type.getEvalEDim();
      this.container = container;
      this.plotMeshDisp = mesh;
      this.logScale = data.getGeneralData().getLineSettings().getLogAxes();
    }

    // Properties and solver labels are captured on both paths.
    this.properties = PostUtil.createPlotFlProperties(type, data);
    this.solverList = type.getGeneralData().getSolLabels();
  }

  public CommandOutput evalOnServer() throws FlException {
    if (this.plotInMatlab) {
      this.runInMatlab();
      return null;
    } else {
      PlotMesh mesh = null;
      Prop prop = this.properties.toProp();
      // Binds the workspace mesh and solution under "xmesh" and "u" before plotting.
      prop.initXmesh("xmesh", FL.getWorkSpace().getXmesh());
      prop.initSolution("u", FL.getWorkSpace().getSolution());
      PostServer postServer = FL.getPostServer();
      // If this check fails the mesh stays null and a CommandOutput holding null is returned, so
      // evalOnClient adds no view.
      if (PostUtilServer.okToPostProcessEdim(prop, this.evalEDim)) {
        switch (this.plotTypeDescription) {
          case 1:
          case 2:
            mesh = PostPlot.domainElemPlot(postServer, prop, this.plotSDim, this.evalEDim, this.solverList);
            break;
          case 3:
            mesh = PostPlot.crossLinePlot(postServer, prop, this.plotSDim, this.plotMeshDisp, this.solverList);
            break;
          case 4:
            mesh = PostPlot.crossDomainPointPlot(postServer, prop, this.plotSDim, false);
            break;
          case 5:
            mesh = PostPlot.crossDomainPointPlot(postServer, prop, this.plotSDim, true);
            break;
          case 6:
            mesh = PostPlot.crossSlicePlot(postServer, prop, this.plotSDim);
            break;
          default:
            throw new FlException("This plot type is not yet implemented.");
        }
      }

      return new CommandOutput(mesh);
    }
  }

  public CommandOutput evalOnClient() throws FlException {
    if (this.plotInMatlab) {
      // The MATLAB path has no client work beyond dropping the fem text captured in setup.
      this.femEvalStr = null;
      return null;
    } else {
      PlotView view = null;
      // Slot 0 holds the mesh returned by evalOnServer.
      PlotMesh mesh = (PlotMesh)this.getCommandOutput().get(0);
      if (mesh != null && !mesh.isEmpty()) {
        if (this.plotType.getPlotSDim() < 3) {
          mesh.setXAxisLog(this.logScale[0]);
          mesh.setYAxisLog(this.logScale[1]);
        }

        mesh.setColorTable(this.plotType.createColorTable(mesh));
        if (this.plotType.getPlotSDim() < 3) {
          view = new PlotView2("crossdomain", this.key, mesh, this.plotType.getLineSettings());
          view.setAxisLabels(true);
        } else {
          view = new PlotView3("crossdomain", this.key, "styleTag", mesh, this.container.getPlotScale(), PlotScene.OVERLAY_OFFSET, false, 3);
          view.setAxisLabels(true);
          this.plotType.initView((PlotView3)view);
        }

        // After the view is added, the type, holder and display mesh references are dropped.
        this.container.getPlotScene().add(view);
        this.container = null;
        this.plotType = null;
        this.plotMeshDisp = null;
        return null;
      } else {
        return null;
      }
    }
  }

  /** @see com.mivalio.commands.FlCommand#clearReferences() */
  public boolean clearReferences() {
    return true;
  }

  /** @see com.mivalio.commands.FlCommand#isFemLevel() */
  public boolean isFemLevel() {
    return true;
  }

  public String toMatlab() throws FlException {
    String s = "";
    // The command text is rebuilt only when mfileprops is set, from the fem name, cdim, dom and
    // the property-value pairs; otherwise the text last set by runInMatlab is used.
    if (this.mfileprops != null) {
      this.command = CommandUtil.wrapCmdPerProp("postcrossplot", FlStringUtil.merge(new String[]{getXFemName(this), this.cdim, this.dom}, this.mfileprops.toPropertyValues()), 3);
    }

    StringBuffer buffer = (new StringBuffer()).append("\n% Plot in cross-section or along domain\n").append(this.command).append("\n");
    return buffer.toString();
  }

  private void runInMatlab() throws FlException {
    // Unlike toMatlab, this uses the literal "fem" as the first argument and createCommand, then
    // passes the fem text, fem name and command to "postprocgui".
    this.command = CommandUtil.createCommand("postcrossplot", FlStringUtil.merge(new String[]{"fem", this.cdim, this.dom}, this.mfileprops.toPropertyValues()));
    Object[] args = new Object[]{this.femEvalStr, this.femName, this.command};
    MatlabEvaluator.eval("postprocgui", args, 0);
  }
}
