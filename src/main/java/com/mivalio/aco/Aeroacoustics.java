/*
 * Sets up an aeroacoustics application mode in coefficient form on top of AcoApplMode. Its outputs
 * are keyed by element dimension: the space's top dimension gets domain equations, tabs and
 * descriptions, one below gets the boundary versions, and every lower dimension gets point
 * versions. The "analysis" property ("harm", "trans" or "modal"), fixed when the property set is
 * built, decides which variables, dialog tabs and eigenvalue labels appear. hasWaveNumber gates
 * the modal options, and getModNavNodes also builds coupled entries that pair a fresh
 * PotentialFlow mode with a fresh Aeroacoustics mode.
 */
package com.mivalio.aco;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.util.HashSet;

public class Aeroacoustics extends AcoApplMode {

    /**
     * The number of space dimensions comes from the first frame in the arguments.
     */
    public Aeroacoustics(ApplModeArgs args_) {
        super(args_, args_.frames.get(0).getNSDims());
    }
    
    public Aeroacoustics(EmptyApplModeArgs args_) {
        // Empty arguments carry only an index into the space-dimension types, so SDim.getNSDim
        // converts it to a dimension count.
        super(args_, SDim.getNSDim(args_.sdimtype));
    }
    
    public Aeroacoustics(ApplModeArgs args_, int nsdims) {
        super(args_, nsdims);
    }

    public Aeroacoustics(EmptyApplModeArgs args_, int nsdims) {
        super(args_, nsdims);
    }

    public String getName() {
        return "Aeroacoustics";
    }

    public String getForm() {
        return "coefficient";
    }

    public String defaultAbbrev() {
        return "acae";
    }

    public AppSpec appSpec() {
        // The spec receives the maximum space dimension and the number of dependent-variable names
        // from getDim().
        return new Aeroacoustics_Spec(this, getSDimMax(), getDim().length);
    }

    public VarData varData(Fem fem_, int[] sdim, boolean complexUnits)
            throws FlException {
        return new AcousticsModeVariables(fem_, this, complexUnits);
    }

    public ApplEqu[] applEqu(AppSpec jobSpec) {
        // Create pde descriptions
        int sdimmax = getSDimMax();
        // The array has one slot per element dimension from 0 to sdimmax. For sdimmax 3, slot 3
        // holds the domain, slot 2 the boundary, and slots 0 and 1 hold points that are told their
        // own dimension k. For sdimmax 1 the loop does not run and slot 0 is the boundary.
        ApplEqu[] pdeDescr = new ApplEqu[sdimmax + 1];
        pdeDescr[sdimmax] = new Aeroacoustics_Equ(this, jobSpec);
        pdeDescr[sdimmax - 1] = new Aeroacoustics_Bnd(this, jobSpec);
        for (int k = 0; k < sdimmax - 1; k++) {
            pdeDescr[k] = new Aeroacoustics_Pnt(this, jobSpec, k);
        }
        return pdeDescr;
    }

    public ElemInfo elemInfo() {
        return new FlPDE_ElemInfo();
    }

    public EquDlgTab[] getEquTabs(final int edim, EquDlg dialog) {
        final int sdimmax = getSDimMax();
        // The PML tuning tab is left out in transient analysis only.
        final boolean doTuningTab = !getAnalysisProp().equals("trans");
        EquDlgTab[] tabs;
        if (edim == sdimmax) {
            // The initial-value and element tabs always take the last two slots, so their indices
            // move with the array size. Harmonic gives [equation, PML, init, element] and
            // transient gives [equation, init, element].
            tabs = new EquDlgTab[doTuningTab ? 4 : 3];
            tabs[0] = new AeroacousticsEquTab(dialog, this);
            if (doTuningTab) {
                tabs[1] = new AcousticsPMLTab(dialog, this);
            }
            tabs[tabs.length-2] = new InitEquTab(dialog, this, getDim()) {
              // The override returns true only in transient analysis, so this tab asks for the
              // extra initial value only in that case.
              protected boolean addDinit(EquDlg dialog, ApplMode appl) {
                  return appl.getAnalysisProp().equals("trans");
              }
            };
            tabs[tabs.length-1] = new ElemEquTab(dialog, this, edim);
        } else if (edim == sdimmax - 1) {
            tabs = new EquDlgTab[1];
            tabs[0] = new AeroacousticsBndTab(dialog, this);
        } else {
            tabs = new EquDlgTab[1];
            tabs[0] = new AeroacousticsPntTab(dialog, this, edim);
        }
        return tabs;
    }

    public EquDescription getEquDescription(int edim, EquDlg dialog) {
        int sdimmax = getSDimMax();
        if (sdimmax == edim) {
            return new Aeroacoustics_EquDescr(this);
        } else if (edim == sdimmax - 1) {
            return new Aeroacoustics_BndDescr(this, dialog);
        } else
            return new Aeroacoustics_PntDescr(this);
    }


    // Getting the valid element dimensions
    public int[] getEDims() {
        int sdimMax = getSDimMax();
        // Every dimension from 0 to sdimMax is valid. For example, sdimMax 2 gives {0, 1, 2}.
        int[] edims = new int[sdimMax + 1];
        for (int i = 0; i < edims.length; i++)
            edims[i] = i;
        return edims;
    }

    // Getting initial presentation units
    public String[] defaultDim(int edim) {
        return new String[]{"phi"};
    }

    protected ApplProp[] analysisProps(String def) {
        // add Analysis properties
        ApplProp analysisprop = new AnalysisProp(def, hasWaveNumber());
        // add Eigenvalue Type
        String[] keys = new String[] { "lambda","propconst","c" };
        // The keys and names pair up by index, and "propconst" is the default eigenvalue type.
        String[] names = new String[] { "Eigenvalue","Propagation_constant","Phase_velocity" };
        ApplProp eigenvalueprop = new EigTypeProp(keys, names, "propconst");
        // The eigenvalue type is disabled under harmonic and transient analysis, so it is editable
        // only in modal analysis.
        analysisprop.disableProp("harm", new String[] { "eigtype" });
        analysisprop.disableProp("trans", new String[] { "eigtype" });

        return new ApplProp[] { analysisprop, eigenvalueprop };
    }

    // Setup of properties
    public ApplProp[] defaultApplProp() {
        // A new mode starts in time-harmonic analysis.
        return analysisProps("harm");
    }

    private ApplProp[] transientProps() {
        return analysisProps("trans");
    }

    private ApplProp[] modalProps() {
        return analysisProps("modal");
    }


    public ApplProp getAnalysisProp() {
        return getProp("analysis");
    }

    public ModNavNode[] getModNavNodes(int optid_, String sdim) {
        // This is the single module case: Time-harmonic only
        NewApplNode single = new NewApplNode(defaultApplProp(), "aeroaco", "acomodule",
                getName(), null, "aeroacoustics_descr");
        // The harmonic node keeps the default properties. The modal and transient nodes below get
        // their own property sets and solver defaults ("eig" and "time").
        NewApplNode harmonic3d = new NewApplNode(defaultApplProp(), "harmAeroaco", "aeroaco", "Time-harmonic_analysis", null, "aeroaco_harm_descr");
        NewApplNode modal = new NewApplNode(modalProps(), "modalAeroaco", "aeroaco", "Modal_analysis", null, "aeroaco_modal_descr");
        GuiDefaults guiDef = new GuiDefaults();
        setSolverDefaults(guiDef, "eig", optid_);
        modal.setGuiDefaults(guiDef);
        NewApplNode transient3d = new NewApplNode(transientProps(), "transaeroaco", "aeroaco", "Transient_analysis", null, "aeroaco_trans_descr");
        guiDef = new GuiDefaults();
        setSolverDefaults(guiDef, "time", optid_);
        transient3d.setGuiDefaults(guiDef);
        EmptyApplModeArgs cplargs = new EmptyApplModeArgs();
        // The space-dimension type is the position of sdim within the short type names.
        cplargs.sdimtype = FlStringUtil.indexOf(SDim.sDimTypesShort, sdim);
        String choiceo = "ACO";
        // The coupling uses new, empty mode instances rather than this one, so its defaults do not
        // depend on this mode's current properties.
        ApplMode acomod = new Aeroacoustics(cplargs);
        ApplMode potmod = new PotentialFlow(cplargs);
        AcousticsCoupling cpl = new AcousticsCoupling(potmod, acomod, sdim);
        NewApplNode nl = new MultiphysicsNode(cpl, new String[] { choiceo, choiceo }, new ApplProp[][] {
                potmod.defaultApplProp(), acomod.defaultApplProp() }, "flowaco", "acomodule",
                "Aeroacoustics_with_Flow", null, "flowaco_descr",0);
        // This GuiDefaults object with "nonlin" solver defaults is shared by nl, nlharm and
        // nlmodal. firac never has defaults set.
        guiDef = new GuiDefaults();
                setSolverDefaults(guiDef, "nonlin", optid_);
                nl.setGuiDefaults(guiDef);
        NewApplNode nlharm = new MultiphysicsNode(cpl, new String[] { choiceo, choiceo }, new ApplProp[][] {
                potmod.defaultApplProp(), acomod.defaultApplProp() }, "flowacoharm", "flowaco",
                "Time-harmonic", null, "flowacoharm_descr",0);
        nlharm.setGuiDefaults(guiDef);
        // The transient coupling takes the transient property sets of both modes. The casts are
        // needed because those methods are not declared on ApplMode.
        NewApplNode firac = new MultiphysicsNode(cpl, new String[] { choiceo, choiceo }, new ApplProp[][] {
                ((PotentialFlow)potmod).transientAnalysisProps(), ((Aeroacoustics)acomod).transientProps() }, "flowacotrans", "flowaco",
                "Transient", null, "flowacotrans_descr",0);
        NewApplNode nlmodal = new MultiphysicsNode(cpl, new String[] { choiceo, choiceo }, new ApplProp[][] {
                potmod.defaultApplProp(), ((Aeroacoustics)acomod).modalProps() }, "flowacomodal", "flowaco",
                "Modal_analysis", null, "flowacomodal_descr",0);
        nlmodal.setGuiDefaults(guiDef);
        // The modal entries, both single and coupled, are offered only when hasWaveNumber holds,
        // giving 8 nodes instead of 6.
        if (hasWaveNumber())
            return new ModNavNode[] { single, harmonic3d, modal,transient3d, nl, nlharm, firac, nlmodal };
        else
            return new ModNavNode[] { single, harmonic3d, transient3d, nl, nlharm, firac };
    }


    public String[] getLambdaInfo() {
        ApplProp eig = getProp("eigtype");
        // A reduced model (fewer space dimensions than the full geometry) is treated as modal
        // whatever the analysis property says.
        String analysisprops = (getSDimMax() < getNSDims()) ? "modal" : getProp("analysis").get();
        if (analysisprops.equals("modal")) {
            // In modal analysis, the eigenvalue type chooses the label pair and the assignment
            // names (kz/kzinv for propagation constant, vp/vpinv otherwise). Every other case uses
            // the plain eigenvalue info.
            if (eig.equals("lambda"))
                return EigTypeProp.EIGVALUE_LAMBDAINFO;
            else if (eig.equals("propconst"))
                return new String[] { "Eigenvalue","Propagation_constant", getAssign("kz"), getAssign("kzinv") };
            else
                return new String[] { "Eigenvalue","Phase_velocity", getAssign("vp"), getAssign("vpinv") };

        } else
            return EigTypeProp.EIGVALUE_LAMBDAINFO;
    }

    public Variables defaultVar() {
        ApplProp analysisprop = getAnalysisProp();
        Variables vars = new Variables();
        // p_ref is defined in every analysis.
        vars.set("p_ref", "20e-6", "Pressure_reference");
        vars.setDimension("p_ref", "pressure");
        // An excitation frequency exists for reduced models and for harmonic or modal analysis.
        // The dimensionless m is added only when the geometry is also axisymmetric.
        if (getSDimMax() < getNSDims() || analysisprop.equals("harm") || analysisprop.equals("modal")) {
            vars.set("freq","100","Excitation_frequency");
            vars.setDimension("freq", "frequency");
            if (getSDim().isAxisymmetric()) {
                vars.set("m","0","Circumferential_wave_number");
                vars.setBaseDimPowers("m", UnitSystem.DIMENSIONLESS);
            }
        }
        // kz is a user constant only in full-dimension harmonic analysis with a wave number. Its
        // description depends on whether the model is 1D.
        if (getSDimMax() >= getNSDims() && analysisprop.equals("harm")) {
            if (hasWaveNumber()) {
                vars.set("kz", "0", getSDimMax() == 1 ? "Axial_wave_number"
                        : "Out-of-plane_wave_number");
                vars.setDimension("kz", "1/length");
            }
        }
        // In reduced or modal models, ikz is tied to the eigenvalue as -lambda, so the
        // out-of-plane wave number comes from the eigen solve rather than from input.
        if (getSDimMax() < getNSDims() || analysisprop.equals("modal")) {
            vars.set("ikz", "-lambda", getSDimMax() == 1 ? "Imaginary_axial_wave_number"
                    : "Imaginary_out-of-plane_wave_number");
            vars.setDimension("ikz", "1/length");
        }
        return vars;
    }


    public int getPreferredDimension(String[] dims, HashSet visitedDims) {
        // This returns the index of the first entry matching any of the four quantity names. Order
        // within dims decides ties, not the order of the checks. It returns 0 when nothing matches
        // or dims is empty.
        for( int i = 0; i < dims.length; i++ ) {
            if (dims[i].equals("pressure"))
                return i;
            if (dims[i].equals("impedance (acoustic)"))
                return i;
            if (dims[i].equals("mass flux on edge"))
                return i;
            if (dims[i].equals("intensity (acoustic)"))
                return i;
        }
        return 0;
      }

    private boolean hasWaveNumber() {
        boolean axi = getSDim().isAxisymmetric();
        // A wave number applies to planar 2D and to axisymmetric 1D only.
        return (getSDimMax() == 2 && !axi) || (getSDimMax() == 1 && axi);
    }

}
