/*
 * Builds a mesh plot in two phases. The constructor copies the plot settings it needs from the
 * MeshPlotType into plain fields and fills an FlProperties set with wireframe and render
 * properties. evalOnServer makes sure the workspace holds a visualization mesh with the requested
 * shape order, then evaluates an element plot from it. evalOnClient turns the returned PlotMesh
 * into up to two PlotView3 views, one for elements and one for the wireframe. plotType and
 * plotHolder are transient, so Java serialization leaves them out; the server phase works only
 * from the copied fields.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.mesh.MeshPlotOptions;
import com.mivalio.mesh.MeshPlotType;
import com.mivalio.post.PostPlot;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.view.PlotContext;
import com.mivalio.view.PlotMesh;
import com.mivalio.view.PlotView3;
import com.mivalio.xmesh.Xmesh;

/**
 * mesh plot command
 */
public class MeshPlotCommand extends FlCommand {

    private FlProperties properties;
  private transient MeshPlotType plotType;
  private transient PlotContext plotHolder;
  private String femTag;
  private String meshTag;
  private int plotTypeDescription;
    private int plotSDim;
    private int evalEDim;
  private String[] sDimNames;
  private boolean showNodes;
  private boolean doElPlot;
  private boolean doWireframePlot;
  private String elTag;
  private String wireframeTag;
  private float elOffset;
  private float wireframeOffset;
  private int sOrder;

    public MeshPlotCommand(MeshPlotType plotType, MeshPlotOptions meshInfo, PlotContext plotHolder,
                           String femTag, String meshTag, String[] sDimNames, int xflags,
                           int sOrder, boolean showNodes) {
        super(false, false, "");
        this.femTag = femTag;
        this.meshTag = meshTag;
        this.plotType = plotType;
        evalEDim = plotType.getDomainType(); // eval plot elem dim
        plotSDim = plotType.getNSDims();
        this.sDimNames = sDimNames;
        this.showNodes = showNodes;
        doElPlot = plotType.isElementsEnabled();
        doWireframePlot = plotType.isWireframeEnabled();
        elTag = plotType.getPlotName();
        elOffset = plotType.getElementOffset();
        wireframeOffset = plotType.getWireframeOffset2();
        wireframeTag = plotType.getWireframePlotName();
        this.plotHolder = plotHolder;
        properties = new FlProperties();
        this.sOrder = sOrder;
        plotType.loadWireframeProps(properties);
        // xflags is passed through unchanged as the refine level of the render properties.
        meshInfo.addRenderProps(properties, xflags); // xflags: the refine level (MeshPlotType: post refine + 1)
        // Without element selection the shape order is forced to 1, whatever sOrder was passed in.
        if (!meshInfo.isElSelEnabled())
            this.sOrder = 1;
    }

    public CommandOutput evalOnServer() throws FlException {
        Prop meshPlot = properties.toProp();
        Xmesh xmesh = FL.getWorkSpace().getMeshVisXmesh(meshTag);
        // The cached mesh is rebuilt when it is missing or its first shape order differs from the
        // requested one. For example, a cached order of 2 with sOrder 1 triggers a new extension.
        // The mesh is then read again, because the extension stores it in the workspace.
        if (xmesh == null || sOrder != xmesh.getSOrder()[0]) {
            CoreUtil.meshExtendForMeshVis(sDimNames, femTag, meshTag, sOrder);
            xmesh = FL.getWorkSpace().getMeshVisXmesh(meshTag);
        }
        meshPlot.initXmesh("xmesh", xmesh);
        PlotMesh mesh = PostPlot.elemPlot(FL.getPostServer(), meshPlot, plotSDim, evalEDim, 0);
        if (showNodes) {
            // When nodes are shown, domain 0 is replaced by a single index list built from the
            // point count in getP()[0], running from 0 to the last point index.
            int[] dl = FlArrayUtil.range(0, 1, mesh.getP()[0].length - 1);
            mesh.setDom(0, new int[][]{dl});
        }
        return new CommandOutput(mesh);
    }

    public CommandOutput evalOnClient() throws FlException {
        PlotView3 elPv = null, wireframePv = null;
        CommandOutput in = getCommandOutput();
        PlotMesh mesh = (PlotMesh) in.get(0);
        // A null or empty plot mesh leaves output slot 0 as null, so no views are built.
        if (mesh != null && !mesh.isEmpty()) {
            if (doElPlot) {
                elPv = new PlotView3("Meshplot", elTag, "", mesh, plotHolder.getPlotScale(), elOffset, false, 0);
                elPv.setEDim(evalEDim);
                elPv.setResolution(properties.getVector2Int("dl"));
                elPv.setAxisLabels(false);
                plotType.applyElementView(elPv);
            }
            if (doWireframePlot) {
                PlotMesh wireframeMesh;
                if (doElPlot) {
                    // The wireframe takes the domain list of dimension evalEDim capped at 2. A
                    // volume plot (3) therefore draws its faces, while an edge plot (1) keeps
                    // dimension 1.
                    int eDim = (evalEDim < 3) ? evalEDim : 2;
                    wireframeMesh = new PlotMesh(mesh.getP(), mesh.getDom(eDim), mesh.getQ(), mesh.getData(), null, 0, null, null, null);
                }
                else
                    wireframeMesh = mesh;
                wireframePv = new PlotView3("Meshplot", wireframeTag, "", wireframeMesh, plotHolder.getPlotScale(), wireframeOffset, false, 0);
                wireframePv.setEDim(evalEDim);
                wireframePv.setResolution(properties.getVector2Int("dl"));
                wireframePv.setAxisLabels(false);
                plotType.applyWireframeView(wireframePv);
            }
            // The transient plot references are dropped once the views exist.
            plotHolder = null;
            plotType = null;
            // Output slot 0 now holds both views. Either entry is null when its plot is disabled,
            // and the method itself returns null.
            in.set(0, new PlotView3[]{elPv, wireframePv});
        } else
            in.set(0, null);
        return null;
    }

    /**
     * @return boolean true
     */
    public boolean clearReferences() {
        return true;
    }

}
