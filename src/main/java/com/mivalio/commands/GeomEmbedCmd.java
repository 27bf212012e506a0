/*
 * Embeds each selected geometry through a work plane and adds the results as new objects. The
 * source tags, extendedTags and the work plane come from the Geom2DExtendCmd base. Redo recomputes
 * the same embeddings and stores them under extendedTags instead of adding new tags.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.geom.WorkPlane;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;

public class GeomEmbedCmd extends Geom2DExtendCmd {
    public GeomEmbedCmd(String as[], String s, String s1, WorkPlane workplane) {
        super("Embed", as, s, s1, "EMB", workplane);
    }

    public CommandOutput evalOnServer() throws FlException {
        JGeom ajgeom[] = new JGeom[tags.length];
        for (int i = 0; i < tags.length; i++){
            ajgeom[i] = getGeom(tags[i]).embed(workPlane);
        }
        return new CommandOutput(addGeoms(ajgeom));
    }
    
    public void redoOnServer() throws FlException {
        JGeom ajgeom[] = new JGeom[tags.length];
        for (int i = 0; i < tags.length; i++)
            ajgeom[i] = getGeom(tags[i]).embed(workPlane);

        setGeoms(extendedTags, ajgeom);
    }

    public String toMatlab() {
        // Every generated embed call carries a 'Wrkpln' argument with the work-plane matrix, and
        // createCommands fills in the remaining pieces.
        return createCommands("embed", new String[] { null, "'Wrkpln'",
                CommandUtil.matrix(workPlane.getMatrix()) });
    }

    public String getLogMessage() {
        return (new StringBuffer()).append("Embedding_geometry_in_X#").append(
                getSecondModelName()).toString();
    }
}
