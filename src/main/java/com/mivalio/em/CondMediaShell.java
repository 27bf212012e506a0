/*
 * Sets up a DC conductive-media application mode whose single dependent variable is V and which
 * works one dimension below the geometry's space dimension count. The mode builds its parts on
 * request: a coefficient spec, variable data, and three equation objects for the top, edge and
 * point levels. It also chooses dialog tabs and equation descriptions by level and offers one
 * model navigator entry. The constructors set the reduced dimension before any of these methods
 * call getSDimMax.
 */
package com.mivalio.em;

import com.mivalio.api.ConductiveMediaDCBndTab;
import com.mivalio.api.ConductiveMediaDCEquTab;
import com.mivalio.api.ConductiveMediaDCPntTab;
import com.mivalio.api.ConductiveMediaDC_BndDescr;
import com.mivalio.api.ConductiveMediaDC_Equ;
import com.mivalio.api.ConductiveMediaDC_Pnt;
import com.mivalio.api.ConductiveMediaDC_VarData;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.Em_Util;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.NoDescription_EquDescr;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlException;

public class CondMediaShell extends AcdcApplMode
{
    public CondMediaShell(ApplModeArgs applmodeargs)
    {
        // The second argument is the first frame's space dimension count minus one, e.g. 2 for a
        // 3D frame, so the frame list must not be empty.
        super(applmodeargs, applmodeargs.frames.get(0).getNSDims() - 1);
    }

    public CondMediaShell(EmptyApplModeArgs emptyapplmodeargs)
    {
        // The same reduction is applied without frames, using the space dimension type instead.
        super(emptyapplmodeargs, SDim.getNSDim(emptyapplmodeargs.sdimtype) - 1);
    }

    public String getName()
    {
        return "Shell,Conductive_Media_DC";
    }

    public String defaultAbbrev()
    {
        return "emdcsh";
    }

    public String[] defaultDim(int i)
    {
        // The same single name is returned for every i, so the mode always has exactly one
        // dependent variable.
        return (new String[] {
            "V"
        });
    }

    public AppSpec appSpec()
    {
        // Both the spec level and its coefficient dimensions come from getSDimMax.
        return new CondMediaShell_Spec(this, getSDimMax(), getCoeffDims(getSDimMax()));
    }

    public VarData varData(Fem fem, int indices[], boolean flag)
        throws FlException
    {
        // indices is ignored here; only fem, this mode and flag reach the variable data.
        return new ConductiveMediaDC_VarData(fem, this, flag);
    }

    public ApplEqu[] applEqu(AppSpec appspec)
    {
        // The shared domain and point equation classes sit on either side of the shell-specific
        // CondMediaShell_Edg, which registers at getSDimMax() - 1.
        return (new ApplEqu[] {
            new ConductiveMediaDC_Equ(this, appspec), new CondMediaShell_Edg(this, appspec), new ConductiveMediaDC_Pnt(this, appspec)
        });
    }

    public ModNavNode[] getModNavNodes(int i, String s)
    {
        // Only category 3 yields a node; every other value gets an empty array.
        if(i == 3)
        {
            GuiDefaults guidefaults = new GuiDefaults();
            // The linear solver default "lin" is set for the top level before the node receives
            // these defaults.
            setSolverDefaults(guidefaults, "lin", getSDimMax());
            NewApplNode newapplnode = new NewApplNode(defaultApplProp(), "condmediaShell", "electrostatics_all", null, "condmediashell_descr", 5);
            newapplnode.setGuiDefaults(guidefaults);
            ModNavNode nodes[] = {
                newapplnode
            };
            addPostDefaults(nodes, new String[] {
                "Boundary"
            });
            return nodes;
        } else
        {
            return new ModNavNode[0];
        }
    }

    public ElemInfo elemInfo()
    {
        return new FlPDE_ElemInfo();
    }

    public EquDlgTab[] getEquTabs(int i, EquDlg equdlg)
    {
        Object tabs;
        // Tabs depend on the level: the top level gets the equation, initial-value and element
        // tabs, and the level below gets the boundary tab. Every other level, e.g. 0 when the top
        // is 2, gets the point tab.
        if(i == getSDimMax())
            tabs = (new EquTab[] {
                new ConductiveMediaDCEquTab(equdlg, this), new InitEquTab(equdlg, this, getDim()), new ElemEquTab(equdlg, this, getSDimMax())
            });
        else
        if(i == getSDimMax() - 1)
            tabs = (new EquTab[] {
                new ConductiveMediaDCBndTab(equdlg, this)
            });
        else
            tabs = (new EquTab[] {
                new ConductiveMediaDCPntTab(equdlg, this)
            });
        return ((EquDlgTab []) (tabs));
    }

    public EquDescription getEquDescription(int i, EquDlg equdlg)
    {
        int sDimMax = getSDimMax();
        EquDescription equdescription;
        // Only the top level and the level below have real descriptions; any other level falls
        // through null to NoDescription_EquDescr, so the caller never gets null.
        if(sDimMax == i)
            equdescription = new CondMediaShell_EquDescr(this);
        else
        if(i == sDimMax - 1)
            equdescription = new ConductiveMediaDC_BndDescr(this, equdlg);
        else
            equdescription = null;
        if(equdescription == null)
            equdescription = new NoDescription_EquDescr();
        return equdescription;
    }

    public int[] getEDims()
    {
        // Element dimensions 0, 1 and 2 are returned whatever the geometry is.
        return (new int[] {
            0, 1, 2
        });
    }

    public Elem[] elemCompute(Fem fem, int indices[])
    {
        // The point coupling variable dVol is added only when the equation at level getNSDims has
        // at least one index entry.
        if(fem.getEqu(getNSDims()).getInd().length > 0)
            return new Elem[] {
                Em_Util.getPointCoeffCplVariable(fem, this, "dVol")
            };
        else
            return new Elem[0];
    }

    public boolean isBiasApplMode()
    {
        return false;
    }
}
