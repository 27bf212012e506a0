/*
 * Records an animation request as a property set, after it has passed through
 * PostUtil.translate2Matlab for the given view. evalOnServer acts only when movieInMatlab is set.
 * It then builds a postmovie command and hands it to postprocgui in MATLAB, together with the fem
 * expression and variable name captured at construction. toMatlab always writes a postmovie call
 * for script output.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.post.PostUtil;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

public class PostAnimateCmd extends FlCommand {
    private String command;
    private FlProperties mfileprops;

    private boolean movieInMatlab = false;
    private String femEvalStr;
    private String femName;

    public PostAnimateCmd(FlProperties mfprops, int viewIndex,
                          boolean movieInMatlab) throws FlException {
        super(true,
              false,
              null);    // no cmd
        this.mfileprops = mfprops;
        PostUtil.translate2Matlab(0,mfprops,viewIndex);
        this.movieInMatlab = movieInMatlab;
        // The fem is converted when the command is built, so a MATLAB animation uses the model as
        // it stood at that moment.
        if (movieInMatlab) {
            femEvalStr = CoreUtil.xFemToMatlab(CoreUtil.getXFem());
            femName = CoreUtil.getXFem().toMatlabVariable();
        }
    }

    public boolean clearReferences() {
        return true;
    }

    public boolean isFemLevel() {
        return true;
    }

    public CommandOutput evalOnServer() throws FlException {
        if (movieInMatlab) {
            command = CommandUtil.createCommand("postmovie",
                                                FlStringUtil.merge(
                new String[] {"fem"},
                mfileprops.toPropertyValues()));
            MatlabEvaluator.eval("postprocgui",
                                 new Object[] {femEvalStr,
                                 femName, command}, 0);
        }
        // Returns no output whether or not a MATLAB animation ran.
        return null;
    }

    // MATLAB routines

    public String toMatlab() throws FlException {
        // Unlike evalOnServer, which passes the literal fem, the script names the model through
        // getXFemName.
        command = CommandUtil.wrapCmdPerProp("postmovie",
                    FlStringUtil.merge(
            new String[] {getXFemName(this)}, mfileprops.toPropertyValues()), 1);
        return "\n% Animate solution\n" + command + "\n";
    }
}
