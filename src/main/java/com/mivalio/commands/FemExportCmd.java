/*
 * Exports a FEM structure by passing five strings to MatlabEvaluator under the name femexport: the
 * structure's MATLAB text, its variable name, the export name, an xmesh tag and a solution tag.
 * The XFem constructor derives the first two from the model and fixes the tags to fem0 and xfem,
 * while the other constructor takes all five as given. The log message adds a note when the
 * model.incldefaults preference is off.
 */
package com.mivalio.commands;

import com.mivalio.api.server.XFem;
import com.mivalio.gui.Gui;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

// Referenced classes of package com.mivalio.commands:
//            FlCommand, CommandOutput

public class FemExportCmd extends FlCommand
{

    private String femStr;
    private String femName;
    private String exportName;
    private String xmeshTag;
    private String solTag;

    public FemExportCmd(XFem xfem, String s)
        throws FlException
    {
        femStr = CoreUtil.xFemToMatlab(xfem);
        femName = xfem.toMatlabVariable();
        exportName = s;
        xmeshTag = "fem0";
        solTag = "xfem";
    }

    public FemExportCmd(String s, String s1, String s2, String s3, String s4)
        throws FlException
    {
        femStr = s;
        femName = s1;
        exportName = s2;
        xmeshTag = s3;
        solTag = s4;
    }

    public CommandOutput evalOnServer()
        throws FlException
    {
        MatlabEvaluator.eval("femexport", new Object[] {
            femStr, femName, exportName, xmeshTag, solTag
        }, 0);
        return null;
    }

    public String getLogMessage()
    {
        String s = "Exported_FEM_structure_as_'X'";
        // The note that defaults are left out is added only when the model.incldefaults preference
        // is false.
        if(!Gui.getPreferences().getBoolean("model.incldefaults"))
            s += "_(default_values_not_included)";
        return s + "#" + exportName;
    }
}
