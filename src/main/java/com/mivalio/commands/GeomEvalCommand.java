/*
 * Evaluates expressions on the server against the current workspace mesh and solution, and returns
 * the result. The caller's properties become a property set, which is extended with the workspace
 * mesh as "xmesh" and the solution as "u" before PostPlot.geomEval runs.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.post.PostPlot;
import com.mivalio.server.FL;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public class GeomEvalCommand extends FlCommand {
    private String[] exprs;
    private FlProperties properties;

    public GeomEvalCommand(String[] astring, FlProperties fl) 
    		throws FlException {
        super(false, false, null);
        exprs = astring;
        properties = fl;
    }

    @Override
    public CommandOutput evalOnServer() throws FlException {
        Prop prop = properties.toProp();
        prop.initXmesh("xmesh", FL.getWorkSpace().getXmesh());
        prop.initSolution("u", FL.getWorkSpace().getSolution());
        return new CommandOutput(PostPlot.geomEval(exprs, prop));
    }
}
