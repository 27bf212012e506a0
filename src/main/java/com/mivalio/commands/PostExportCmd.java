/*
 * Evaluates colorexpr on the workspace solution for export and returns the result as a PlotMesh
 * that carries the export data. evalOnServer builds a Prop from the cloned properties and attaches
 * the workspace xmesh and solution. If okToPostProcessEdim accepts the entity dimension, it takes
 * refinedMesh when refine is set and gridMesh otherwise. Both paths ask the post server for
 * PostData and copy its points, elements and data into the mesh. Both keep only the first point
 * row in 1D and then clear the server results. When the dimension check fails, the output holds
 * null.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.gui.Gui;
import com.mivalio.post.PostData;
import com.mivalio.post.PostServer;
import com.mivalio.post.PostUtilServer;
import com.mivalio.server.FL;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.view.PlotMesh;

/**
 * Interpolates a solution to a grid: Used to export data.
 */
public class PostExportCmd extends FlCommand {

    private double[][] coords;
    private FlProperties properties;
    private int sDim;

    public PostExportCmd(FlProperties properties,
                         double[][] coords) {
        super();
        this.properties = (FlProperties) properties.clone();
        this.coords = coords;
        // The space dimension count is read from the model when the command is built, not when it
        // is evaluated.
        this.sDim = Gui.getModelManager().b().getSDim().getNSDims();
    }

    public CommandOutput evalOnServer() throws FlException {
        PlotMesh res = null;
        Prop prop = this.properties.toProp();
        prop.initXmesh("xmesh", FL.getWorkSpace().getXmesh());
        prop.initSolution("u", FL.getWorkSpace().getSolution());
        // edim is checked before getInt reads it, here and again in refinedMesh.
        prop.check("edim");
        prop.check("refine",false);
        int entDim = prop.getInt("edim");
        if (PostUtilServer.okToPostProcessEdim(prop, entDim)) {
            if (prop.got("refine")) {
                // Refined grid
                res = refinedMesh(prop);
            } else {
                // Regular grid
                res = gridMesh(prop);
            }
        }
        return new CommandOutput(res);
    }

    public CommandOutput evalOnClient() throws FlException {
	return null;
    }

    public PlotMesh refinedMesh(Prop prop) throws FlException {
        PostServer server = FL.getPostServer();
        int entDim = prop.getInt("edim");

        PostData out = null;
        prop.check("colorexpr");
        String[] colors = {prop.getString("colorexpr")};
        // The mesh and values come from the post server's own evaluation of colorexpr, not from
        // the coords field.
        out = server.getPostData(server.postEval(colors, prop, sDim, entDim));

        PlotMesh res = new PlotMesh(out.getP(), out.getT(), out.getQ(),
                                          null);
        res.setDataExport(out.getD());
        if (sDim == 1) {
            // In 1D, keep only the x coordinates
            float[][] p = out.getP();
            // Only the first row of point coordinates is kept, so a 1D export carries a single
            // coordinate row.
            res.setP(new float[][]{p[0]});
        }

        // cleanup
        server.clearResults();
        return res;
    }

    public PlotMesh gridMesh(Prop prop) throws FlException {
        PostServer server = FL.getPostServer();

        // Initialize
        prop.check("colorexpr");
        String[] colors = {prop.getString("colorexpr")};

        // construct regular grid unless coordinates were given
        double gridLevels[][] = new double[sDim][];
        double gridCoords[][];
        if (coords == null) {
            gridCoords =
            PostUtilServer.regularGrid(prop,
                                       sDim,
                                       gridLevels,
                                       new String[]{"slicexlevels",
                                       "sliceylevels", "slicezlevels"});
        } else {
            // Caller-supplied coordinates replace the regular grid, and no levels exist, so
            // setGridLevels receives null.
            gridCoords = coords;
            gridLevels = null;
        }
        // Prepare export
        int[] sels = server.postInterp(colors,sDim,0,prop,gridCoords,false);
        PostData out = server.getPostData(sels);
        // convert colorexpr to PlotMesh
        PlotMesh res = new PlotMesh(out.getP(), out.getT(), out.getQ(),
                                         null);
        res.setDataExport(out.getD());

        if (sDim == 1) {
            float[][] p = out.getP();
            res.setP(new float[][]{p[0]});
        }

        // Runs after the 1D reduction, so the levels are stored whatever the point rows look like.
        res.setGridLevels(gridLevels);

        // cleanup
        server.clearResults();
        return res;
    }
}
