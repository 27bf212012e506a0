/*
 * Base for commands that extend 2D draw objects into a second model. evalOnClient takes the new
 * tags from the server output, creates the second model when the lookup returns null and records a
 * mesh case change for it. It then names and draws the new objects there, makes that model current
 * and zooms to extents. Undo removes the geometries and draw objects and returns to this command's
 * model, and createCommands writes one script assignment per source tag.
 */
package com.mivalio.commands;

import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.geom.WorkPlane;
import com.mivalio.gui.Mivalio;
import com.mivalio.gui.Gui;
import com.mivalio.gui.bp;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.aa;

public abstract class Geom2DExtendCmd extends GeomCommand {

    /**
     * Source tags; extendedTags pairs with them by index.
     */
    protected String[] tags;
    protected WorkPlane workPlane;
    protected String[] extendedTags;
    private transient String secondModelName;
    private transient String singleName;
    private transient String multiName;

    public Geom2DExtendCmd(String commandName,
                           String[] tags,
                           String secondModelName,
                           String singleName,
                           String multiName,
                           WorkPlane workPlane) {
        super(true, true, commandName);
        this.tags = tags;
        this.secondModelName = secondModelName;
        this.singleName = singleName;
        this.multiName = multiName;
        
        // A copy of the work plane from getCopy(false) is stored; null leaves the field null.
        if (workPlane!=null)
            this.workPlane = workPlane.getCopy(false);
    }

    protected CommandOutput evalExtension(String[] newNames,
                                        boolean notify)
                      throws FlException {
        throw new RuntimeException("method not implemented");
    }

    public CommandOutput evalOnClient()
                      throws FlException {
        // Read from the server output only once, so redo reuses the tags from the first run.
        if (this.extendedTags == null) {
            this.extendedTags = (String[])getCommandOutput().get(0);
        }
        bp mvb = Gui.getModelManager().b(this.secondModelName);
        if (mvb == null) {
            Mivalio.initFem(this.secondModelName, 2, true);
            mvb = Gui.getModelManager().b(this.secondModelName);
            MeshMeshCase current = CoreUtil.getXFem().getFem(mvb.getFemTag()).getMeshMeshCase();
            MeshMeshCase latest = new MeshMeshCase(null);
            latest.add(0, 0);
            MeshCaseChgCmd mmcc = new MeshCaseChgCmd(current, latest, mvb.getIndex());
            Gui.getCommandManager().addToHistory(mmcc);
        }

        aa lvv = mvb.H();
        String[] names = new String[this.extendedTags.length];
        // One new object takes singleName unchanged; several all start as multiName and
        // getUniqueLabels turns them into distinct labels.
        if (names.length == 1) {
            names[0] = this.singleName;
        } else {
            for (int i = 0; i < names.length; i++) {
                names[i] = this.multiName;
            }
            names = lvv.getUniqueLabels(names);
        }
        createObjects(lvv.getDrawLayer(), this.extendedTags, names, true, true);

        Gui.getModelManager().setCurrentModel(this.secondModelName);
        Gui.zoomExtents();
        return null;
    }

    public void loadParameters() {
    }

    public void undoOnServer()
                      throws FlException {
        removeGeoms(this.extendedTags);
    }

    public void undoOnClient()
                      throws FlException {
        getViewSet().remove(this.extendedTags);
        // Returns to the model this command was created in, undoing the switch evalOnClient made.
        Gui.getModelManager().setCurrentModel(getModelName());
    }

    public void redoOnClient()
                      throws FlException {
        evalOnClient();
    }

    public String getSecondModelName() {
        return this.secondModelName;
    }

    /**
     * Overwrites args[0] with each source tag, so the caller's array is changed. Tags a, b with
     * extended tags c, d give the lines "c=...;" and "d=...;".
     */
    protected String createCommands(String var, String[] args) {
        StringBuffer  cmds = new StringBuffer();
        for (int i = 0; i < this.tags.length; i++) {
            args[0] = this.tags[i];
            if (i > 0) {
                cmds.append('\n');
            }
            cmds.append(
                    new StringBuffer().append(this.extendedTags[i]).append("=").append(
                    CommandUtil.createCommand(var, args)).append(";").toString());
        }

        return cmds.toString();
    }

    protected String[] getMatlabArgs() {
        throw new RuntimeException("method not implemented");
    }
}
