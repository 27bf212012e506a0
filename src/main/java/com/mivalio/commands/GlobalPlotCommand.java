/*
 * Builds a global-variable line plot, either by plotting on the server and displaying the result
 * on the client, or by running the whole plot through a MATLAB evaluation. The constructor picks
 * the mode. In MATLAB mode it captures the current xfem as a MATLAB string and a variable name;
 * otherwise it keeps the solution tag, the log-axis flags, the line settings and the plot holder.
 * evalOnServer either hands off to evalInMatlab or plots the tagged mesh and solution through
 * PostPlot.globalPlotMulti and returns the meshes. evalOnClient then turns each returned mesh into
 * a view in the holder's scene, and toMatlab renders the same call as a postglobalplot script
 * line.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.post.PostLineSettings;
import com.mivalio.post.PostPlot;
import com.mivalio.post.PostUtil;
import com.mivalio.server.FL;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;
import com.mivalio.util.ScriptColumn;
import com.mivalio.view.PlotHolder;
import com.mivalio.view.PlotMesh;
import com.mivalio.view.PlotView;
import com.mivalio.view.PlotView2;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

public class GlobalPlotCommand extends FlCommand {
    /**
     * Set by toMatlab or evalInMatlab; when mfileprops is null, toMatlab reuses whatever value is
     * already stored here.
     */
    private String command;//MATLAB command to do global plot from MATLAB rel
    private FlProperties properties;
    private FlProperties mfileprops;
    /**
     * Transient, so serialization skips them; only evalOnClient reads them, and only in non-MATLAB
     * mode.
     */
    private transient PostLineSettings[] plotSettings;
    private transient PlotHolder plotViewHolder;

    private boolean plotInMatlab = false;
    //Strings required to run eval command in MATLAB rel
    private String femEvalStr;
    private String femName;
    
    /**
     * Index 0 sets the x axis to log scale and index 1 the y axis, applied to every mesh alike.
     */
    private boolean[] logScale;
    private String[] yExprs;
    /**
     * Indexed by mesh position as the legend text, while yExprs feeds the MATLAB cell array.
     */
    private String[] yExprsDisp;
    private String solTag;        
    
    public GlobalPlotCommand(String solTag, FlProperties props, //server properties
                       FlProperties matlabprops,  //matlab properties
                       boolean[] logScale,
                       String[] yExprs, String[] yExprsDisp, PlotHolder plotViewHolder,
                       PostLineSettings[] plotSettings,
                       boolean mfileRecord, boolean plotInMatlab)             
                                                                     throws FlException {    
      super(null, mfileRecord, false, null);
      recordHistory();
      this.plotInMatlab = plotInMatlab;
      if (plotInMatlab) {
          // Captured at construction, so a later MATLAB evaluation uses the xfem as it was when
          // the command was created.
          femEvalStr = CoreUtil.xFemToMatlab(CoreUtil.getXFem());
          femName = CoreUtil.getXFem().toMatlabVariable();         
      }
      else {
          this.solTag = solTag;
          this.logScale = logScale;
          this.plotSettings = plotSettings;
          this.plotViewHolder = plotViewHolder;
      }
      properties = props;      
      mfileprops = matlabprops;
      this.yExprs = yExprs;
      this.yExprsDisp = yExprsDisp;             
      PostUtil.translate2Matlab(1, mfileprops, 2);
    }

    public CommandOutput evalOnServer()
            throws FlException {
        
         if (plotInMatlab) {
             evalInMatlab();
             return null;
         }
         
        Prop p = properties.toProp();
        // The mesh and the solution are both looked up by the same tag.
        Xmesh xmesh = FL.getWorkSpace().getXmesh(solTag);
        Solution sol = FL.getWorkSpace().getSolution(solTag);       
        p.initXmesh("xmesh", xmesh);
        p.initSolution("u", sol);
        
        // evalOnClient indexes yExprsDisp and plotSettings by mesh position, so both must have at
        // least as many entries as this array.
        PlotMesh[] meshs = PostPlot.globalPlotMulti(p);
        return new CommandOutput(meshs);
    }          
      
    public CommandOutput evalOnClient() throws FlException {
        
        // In MATLAB mode the plot was already shown by postprocgui, so only the large fem string
        // is dropped.
        if (plotInMatlab) {femEvalStr = null; return null;}
        
        PlotMesh[] meshs = (PlotMesh[])getCommandOutput().get(0);
        if (meshs == null) {
            //No results were returned. There may be no data available
            //or all data values are NaNs.
            return null;
        }

        PlotView[] views = new PlotView[meshs.length];

        String crossDomainKey = PlotView.getCrossDomainKey();
        for (int i=0; i < meshs.length; i++) {
             meshs[i].setXAxisLog(logScale[0]);
             meshs[i].setYAxisLog(logScale[1]);
             meshs[i].setLegendStrings(new String[] { yExprsDisp[i] });
            // Each view key is the shared cross-domain key plus the mesh index, e.g. key k with
            // two meshes gives k_0 and k_1.
            views[i] = (PlotView)(new PlotView2("global",crossDomainKey + "_" + i,
                                                 meshs[i], plotSettings[i]));
            ((PlotView2)views[i]).setLineColor(plotSettings[i].getColor());
            views[i].setAxisLabels(true);  //needed for global plot axis labels
            plotViewHolder.getPlotScene().add(views[i]);
        }
        // Releases the holder once every view has been added to its scene.
        plotViewHolder = null;
        return null;
    }
    
    public boolean clearReferences(){
        return true;
    }
    
    public boolean isFemLevel() { return true; }

    public String toMatlab()
      throws FlException {
      // Positional arguments are the xfem name and a cell array of yExprs, followed by the
      // property/value pairs, wrapped two per line.
      if (mfileprops != null) {
         String s1 = getXFemName(this);
         String []s2 = mfileprops.toPropertyValues();    
         String [] strl = yExprs;
         String strCell = CommandUtil.cellArrayOfStrings(strl, false, new ScriptColumn(0));          
         command = 
           CommandUtil.wrapCmdPerProp("postglobalplot", 
                                  FlStringUtil.merge(new String[] {s1, strCell}, s2),
                                  2);
      }
      return "\n% Global variables plot" + "\n" + command + "\n";
    }
    
    private void evalInMatlab() throws FlException{    
        String[] s2 = mfileprops.toPropertyValues();
        String strCell = 
            CommandUtil.cellArrayOfStrings(yExprs, false, new ScriptColumn(0)); 
        // Get the full command string in MATLAB rel
        command = CommandUtil.createCommand("postglobalplot", 
                                            FlStringUtil.merge(new String[] {"fem", strCell}, s2));            
        // Evaluate the command; plots are also displayed              
        MatlabEvaluator.eval("postprocgui", new Object[]{femEvalStr, femName, command}, 0);
    }
    
} // End of class GlobalPlotCommand
