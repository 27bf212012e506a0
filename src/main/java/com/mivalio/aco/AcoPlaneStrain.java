/*
 * Plane strain solid mode built on SmePlaneStrain and offered in the acoustics module, with
 * follower loads and the thermal option turned off. Navigator entries exist only for the "2D"
 * form. These are a new-mode node, one node per analysis type, and four acoustic-structure nodes
 * that couple this mode to an AcoPressure through FluidStructureCpl. The equation dialog gets a
 * PML tab only for some analysis types.
 */
package com.mivalio.aco;

import com.mivalio.api.InitEquTab;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.sme.DampingModelsTab;
import com.mivalio.sme.SmeConstrTab;
import com.mivalio.sme.SmeElemEquTab;
import com.mivalio.sme.SmeLoadTab;
import com.mivalio.sme.SmeMaterialTab;
import com.mivalio.sme.SmePlaneStrain;

public class AcoPlaneStrain extends SmePlaneStrain
{
    public AcoPlaneStrain(ApplModeArgs args) {
        super(args);
    }
    
    public AcoPlaneStrain(EmptyApplModeArgs eargs) {
        super(eargs);
    }
    
    public String defaultAbbrev() {
        return "acpn";
    }
    
    public boolean hasFollower() {
        return false;
    }
    
    public boolean thermalOption(int ndom) {
        return false;
    }
    
    public ModNavNode[] getModNavNodes(int ndom, String form) {
        if (!form.equals("2D"))
            return new ModNavNode[0];
        
        String[] analysistypes = getAnalysisTypes(true);
        // Slots: 0 is the new mode, 1 to 5 the five analysis types, 6 the combined node and 7 to 9
        // the coupled analyses, ten in all.
        ModNavNode[] nodes = new ModNavNode[1 + analysistypes.length + 4];
        nodes[0] = new NewApplNode(analysisApplProp("freq"), "acopn", 
                                   "acomodule", "modnav_pn", "acopn_descr", 1);
        for (int i = 0; i < analysistypes.length; i++)
            nodes[1 + i] = getAnalysisNode(analysistypes[i], "acopn",
                                           "smepn");
        // The pressure mode is created from default empty arguments, with no dimension type taken
        // from form.
        AcoPressure cAP = new AcoPressure(new EmptyApplModeArgs());
        FluidStructureCpl cMPAC = new FluidStructureCpl(this, cAP, form);
        // The combined node starts the solid in frequency response and the pressure mode with its
        // harmonic properties.
        nodes[1 + analysistypes.length] = 
            new MultiphysicsNode(cMPAC, new String[] {"ACO","ACO"}, 
                                 new ApplProp[][] {analysisApplProp("freq"), 
                                                   cAP.harmonicApplProp()},
                                 "acosmepn", "acomodule", 
                                 "Acoustic-Structure_Interaction", null,
                                 "acosmepn_descr", 0);
        // Each coupled analysis pairs a solid analysis name with the matching AcoPressure property
        // set: harmonic with "freq", transient with "time" and eigen with "eigen".
        nodes[1 + analysistypes.length + 1] = 
                getMultiphysicsAnalysisNode(cMPAC, new String[] {"ACO","ACO"},
                                            cAP.harmonicApplProp(), "freq",
                                            "acosmepn", "acopn");
        nodes[1 + analysistypes.length + 2] = 
                getMultiphysicsAnalysisNode(cMPAC, new String[] {"ACO","ACO"}, 
                                            cAP.transApplProp(), "time",
                                            "acosmepn", "acopn");
        nodes[1 + analysistypes.length + 3] = 
                getMultiphysicsAnalysisNode(cMPAC, new String[] {"ACO","ACO"}, 
                                            cAP.eigenApplProp(), "eigen",
                                            "acosmepn", "acopn");
        
        // Slots 0 and 6 share this parametric-solver defaults object, which is then passed to
        // setSolverDefaults for frequency analysis.
        GuiDefaults gpd = new GuiDefaults();
        gpd.setSolver("param");
        ((NewApplNode)nodes[0]).setGuiDefaults(gpd);
        ((NewApplNode)nodes[1 + analysistypes.length]).setGuiDefaults(gpd);
        setSolverDefaults(gpd, "freq", ndom);
        return nodes;
    }

    public EquDlgTab[] getSubTabs(EquDlg parent, int ndom) {
        int nsdim = getNSDims();
        // Field names from the equation at the highest space dimension feed the initial-value tab.
        String[] dims = getEqu(getSDimMax()).dimCompute();
        ApplProp AP = getProp("analysis");
        // The PML tab is only added for frequency and eigenfrequency analyses
        boolean hasPML = AP.equals("freq") || AP.equals("eigen") ||
                         AP.equals("eigendamped");
        // Eigen analysis gives seven tabs with PML at 4. Time analysis gives six, so initial
        // values land at 4 and element settings at 5, always the last two.
        EquDlgTab []tabs = new EquDlgTab[!hasPML ? 6: 7];
        tabs[0] = new SmeMaterialTab(parent, this, ndom);
        tabs[1] = new SmeConstrTab(parent, this, ndom);
        tabs[2] = new SmeLoadTab(parent, this,  ndom);
        tabs[3] = new DampingModelsTab(parent, this, ndom);
        if (hasPML)
            tabs[4] = new AcousticsPMLTab(parent, this) ;
        tabs[tabs.length-2] = new InitEquTab(parent, this, dims); 
        tabs[tabs.length-1] = new SmeElemEquTab(parent, this, nsdim, true);
        return tabs;
    }
    
    public String[] getModules() {
        return new String[] {"ACO"};
    }
    
    public String[] getAnalysisTypes(boolean shape) {
        // The list is the same for either shape value, and its order also sets navigator slots 1
        // to 5.
        return new String[] {"static", "eigen", "eigendamped", "time", "freq"};
    }
    
    public String[] getAnalysisDescr() {
        return new String[] {"Static", "Eigenfrequency", "Damped_eigenfrequency", 
                             "Transient", "Frequency_response"};
    }
    
    protected WeakConstrProp getWeakConstrProp() {
        // Weak constraints cover the entity dimensions from getEDims.
        return new WeakConstrProp(getEDims(), this);
    }
}
