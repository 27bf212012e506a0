/*
 * Implements an application mode for in-plane electromagnetic waves. It crosses TE, TM and hybrid
 * field types with harmonic, eigenfrequency, transient and scattered-harmonic analyses, and
 * several branches add axisymmetric variants. Almost every method first reduces the "analysis" and
 * "field" properties to a formulation code through getEquationFormulation and formulationFor. It
 * then branches on that code to pick dependent variable names, coefficient sizes, dialog tabs,
 * default variables and finite elements. createApplProps supplies the property sets from which the
 * model navigator nodes are built, including microwave-heating nodes that pair this mode with a
 * heat mode, while the import methods migrate names, boundary types and solutions of older models.
 */
package com.mivalio.em;

import com.mivalio.api.BackComp_ElemDefaultProp;
import com.mivalio.api.BackComp_ElemInfo;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.Em_Util;
import com.mivalio.api.HeatTransfer;
import com.mivalio.api.NoDescription_EquDescr;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.ParticleForce;
import com.mivalio.api.client.ParticleForceEm;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemDefaultProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFem;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.commands.UpdateSolutionCommand;
import com.mivalio.heat.GeneralHeat;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class InPlaneWaves extends RfApplMode {

    // Equation formulations.
    public static final String TE_HARM    = "TEH";
    /**
     * Each code combines a field type with an analysis; formulationFor returns them, and the three
     * scattered codes depend only on the field property, never on the analysis.
     */
    public static final String TE_EIG     = "TEE";
    public static final String TM_HARM    = "TMH";
    public static final String TM_EIG     = "TME";
    public static final String TE_SC      = "TES";
    public static final String TM_SC      = "TMS";
    public static final String TETM_SC    = "TETMS";
    public static final String TETM_HARM  = "TETMH";
    public static final String TETM_EIG   = "TETME";
    public static final String TE_TIME    = "TET";
    public static final String TM_TIME    = "TMT";
    public static final String TETM_TIME  = "TETMT";
    public static final boolean RENAMEDR = true;
    /**
     * Filled from the Fem in appl2Fem and fixInvalidTypes; findAppByAbbrev reads it without a null
     * check, so one of those calls must come before any lookup.
     */
    private ApplMode[] apps;  // Application modes of the model, looked up by abbreviation.

    /**
     * Takes the number of space dimensions from the first frame, so args.frames must hold at least
     * one entry.
     */
    public InPlaneWaves(ApplModeArgs args) {
        super(args, args.frames.get(0).getNSDims());
    }


    /**
     * Used when no model exists yet; the dimension count is looked up from the sdimtype index
     * alone.
     */
    public InPlaneWaves(EmptyApplModeArgs args) {
        super(args, SDim.getNSDim(args.sdimtype));
    }


    /**
     * Groups the formulation codes by field type: every TE code, TE_TIME and TE_SC included, gives
     * the TE name, and every TM code gives the TM name. Anything else, which covers all TETM
     * codes, falls to the hybrid name; for example "TMS" yields "In-Plane_TM_Waves".
     */
    public String getName() {
        String eqForm = getEquationFormulation();
        String name;
        if (eqForm.equals(TE_HARM) || eqForm.equals(TE_EIG)
            || eqForm.equals(TE_TIME) || eqForm.equals(TE_SC)) {
            name = "In-Plane_TE_Waves";
        } else if (eqForm.equals(TM_HARM) || eqForm.equals(TM_EIG)
            || eqForm.equals(TM_TIME) || eqForm.equals(TM_SC)) {
            name = "In-Plane_TM_Waves";
        } else {
            name = "In-Plane_Hybrid-Mode_Waves";
        }
        return name;
    }


    /** Returns the name of the form. **/
    public String getForm() {
        return "coefficient";
    }


    /**
     * Passes forCpl false, so a builder is returned only in harmonic formulations, scattered ones
     * included; eigen and transient modes get null, which getEquTabs and elemCompute test before
     * using far-field support.
     */
    public FarFieldElemBuilder farField() {
        return farField(false);
    }


    /**
     * With forCpl true a new builder is returned whatever the analysis, which updateElemCpl relies
     * on when it copies coupling data.
     */
    public FarFieldElemBuilder farField(boolean forCpl) {
        if (forCpl || isHarmonic())
            return new MaxwellKernelProps();
        return null;
    }


    /**
     * The seven listed formulations take their dimensions from getEDims. TE_EIG, TM_EIG, TETM_EIG,
     * TM_SC and TM_TIME fall through to the last two dimensions, so with two space dimensions the
     * result is {1, 2}.
     */
    public int[] getEquDlgDims() {
        String formulation = getEquationFormulation();
        if (formulation.equals(TE_HARM) || formulation.equals(TETM_HARM)
            || formulation.equals(TE_SC) || formulation.equals(TETM_SC)
            || formulation.equals(TE_TIME) || formulation.equals(TETM_TIME)
            || formulation.equals(TM_HARM))
            return getEDims();

        int ndims = getNSDims();
        return new int[] { ndims-1, ndims };
    }


    /**
     * The default property set is the harmonic TE one, so a new mode starts in formulation "TEH".
     */
    public ApplProp[] defaultApplProp() {
        return harmonicTEProps();
    }


    // Helper method for shared code.
    private ApplProp[] createApplProps(String analysis, String field) {
        // Builds a fresh list of new property objects on every call, so no two callers share
        // instances. The order of the list is fixed because the disable rules below fetch the
        // analysis property at index 0 and the field property at index 1. The field property's
        // second argument is true only for non-axisymmetric geometry.
        ArrayList list = new ArrayList();
        list.add(new AnalysisTypeProp2(analysis));
        list.add(new FieldTypeProp3(field, !getSDim().isAxisymmetric()));
        list.add(new WaveSpecProp());
        // The eigenvalue type offers the raw eigenvalue or the frequency and defaults to "freq".
        String[] eigvalues = new String[] { "lambda",  "freq" };
        String[] eignames  = new String[] { "Eigenvalue", "Eigenfrequency" };
        list.add(new EigTypeProp(eigvalues, eignames, "freq"));
        list.add(new DivergenceCondProp());

        // Disable some props.
        ApplProp prop = (ApplProp)list.get(0);
        // Each rule hides the listed properties while the analysis has the given value. Eigen
        // hides the input variable, the gauge condition and the vector constraint, harmonic hides
        // the eigenvalue type and both constraint-related ones, and transient hides the eigenvalue
        // type and input variable. Both transient and eigen also disable the three scattered field
        // values, so scattering can only be chosen with harmonic analysis.
        prop.disableProp("eigen", new String[] {"inputvar", "divcond", "vecweakconstr"});
        prop.disableProp("harmonic", new String[] {"eigtype", "divcond", "vecweakconstr"});
        prop.disableProp("trans", new String[] {"eigtype", "inputvar"});
        prop.disableProp("trans", "field", new String[] {TE_SC, TM_SC, TETM_SC});
        prop.disableProp("eigen", "field", new String[] {TE_SC, TM_SC, TETM_SC});
        prop = (ApplProp)list.get(1);
        // The plain TE and TM field values hide the vector element constraint, leaving it visible
        // only for the hybrid field types.
        prop.disableProp("TM", new String[] {"vecweakconstr"});
        prop.disableProp("TE", new String[] {"vecweakconstr"});

        ApplProp[] applProps = new ApplProp[list.size()];
        list.toArray(applProps);
        return applProps;
    }


    /**
     * Each wrapper below fixes one analysis/field pair for the navigator nodes; the scattered
     * variants always pass "harmonic", matching the rule that disables scattered fields under
     * eigen and transient analysis.
     */
    private ApplProp[] harmonicTEProps() {
        return createApplProps("harmonic", "TE");
    }


    private ApplProp[] teScatterProps() {
        return createApplProps("harmonic", "TES");
    }


    private ApplProp[] teEigenProps() {
        return createApplProps("eigen", "TE");
     }


    private ApplProp[] teTransientProps() {
        return createApplProps("trans", "TE");
    }


    private ApplProp[] tmTransientProps() {
        return createApplProps("trans", "TM");
    }


    private ApplProp[] tmHarmonicProps() {
        return createApplProps("harmonic", "TM");
    }


    private ApplProp[] tmScatterProps() {
       return createApplProps("harmonic", "TMS");
    }


    private ApplProp[] tmEigenProps() {
        return createApplProps("eigen", "TM");
    }


    private ApplProp[] hybridHarmonicProps() {
        return createApplProps("harmonic", "TETM");
    }


    private ApplProp[] hybridScatterProps() {
        return createApplProps("harmonic", "TETMS");
    }


    private ApplProp[] hybridEigenProps() {
        return createApplProps("eigen", "TETM");
    }


    private ApplProp[] hybridTransientProps() {
        return createApplProps("trans", "TETM");
    }


    /**
     * Weak constraints are set up on entities one dimension below the maximum, giving {1} when
     * getSDimMax() is 2.
     */
    protected WeakConstrProp getWeakConstrProp() {
        return new InPlaneWavesElemFactory(new int[] {getSDimMax()-1}, this);
    }


    /**
     * Defaults to "off"; the anonymous subclass answers true to needElementReset, so changing this
     * value asks for the elements to be rebuilt.
     */
    public ApplProp getVecWeakConstrProp() {
        return new ApplProp("vecweakconstr", "Vector_element_constraint",
            new String[] {"off", "on"}, new String[] {"Off", "On"}, "off") {
            public boolean needElementReset() {
                return true;
            }
        };
    }


    /**
     * The formulation is derived from the pending property map rather than from the mode's current
     * properties, so disabling follows choices not yet applied. allProps must hold "analysis" and
     * "field" strings, and also "weakconstr" when vecweakconstr is asked about. For element
     * defaults, pure vector shapes are allowed only in TMT, mixed vector-Lagrange shapes only in
     * TETMT, and Lagrange shapes everywhere except those two. Under TEH, for example, both vector
     * lists are disabled and only Lagrange names remain.
     */
    public boolean disableProp(String name, String value, HashMap allProps) {
        String formulation = formulationFor((String)allProps.get("analysis"),
            (String)allProps.get("field"));
        if (name.equals("elemdefault")) {
            if (!formulation.equals(TM_TIME)
                && FlStringUtil.contains(WaveElemInfo.vecShortNames, value))
                return true;
            if (!formulation.equals(TETM_TIME)
                && FlStringUtil.contains(WaveElemInfo.vecLagShortNames, value))
                return true;
            if ((formulation.equals(TM_TIME) || formulation.equals(TETM_TIME))
                && FlStringUtil.contains(WaveElemInfo.lagShortNames, value))
                return true;
        } else if (name.equals("divcond")) {
            // The gauge condition exists only for the two formulations that carry a psi variable.
            if (!formulation.equals(TM_TIME) && !formulation.equals(TETM_TIME)) {
                return true;
            }
        } else if (name.equals("vecweakconstr")) {
            if (((String)allProps.get("weakconstr")).equals("off"))
                return true;
        }
        return false;
    }


    /**
     * Gives the element default for the pending choice, consistent with disableProp: "Vec2" for
     * TMT, "Vec2_lag2" for TETMT and "Lag2" for every other formulation; every property other than
     * elemdefault gets null.
     */
    public String propDefault(String name, HashMap allProps) {
        if (!name.equals("elemdefault")) {
            return null;
        }
        String formulation = formulationFor((String)allProps.get("analysis"),
            (String)allProps.get("field"));
        if (formulation.equals(TM_TIME)) {
            return "Vec2";
        } else if (formulation.equals(TETM_TIME)) {
            return "Vec2_lag2";
        }
        return "Lag2";
    }


    public ApplProp getAnalysisProp() {
        return getProp("analysis");
    }


    /**
     * Harmonic and transient modes get the standard eigenvalue labels, as do eigen modes whose
     * eigenvalue type is "lambda". Eigen modes set to "freq" get eigenfrequency labels plus the
     * mode's assigned names for nu and nuinv.
     */
    public String[] getLambdaInfo() {
        if (getProp("eigtype").equals("lambda") || isHarmonic() || isTime()) {
            return EigTypeProp.EIGVALUE_LAMBDAINFO;
        }
        return new String[] { "Eigenfrequency", "Eigenfrequency", getAssign("nu"),
            getAssign("nuinv") };
    }


    /**
     * Nodes are produced only for tag 2 in 2D geometry, and always as the non-axisymmetric
     * variant; any other combination gets an empty array.
     */
    public ModNavNode[] getModNavNodes(int tag, String sdimType) {
        if (tag == 2 && sdimType.equals("2D"))
           return createModNavNodes("In-Plane_Waves", false, sdimType);
        return new ModNavNode[0];
     }


    /**
     * Each NewApplNode takes its properties, its id, its parent id, its label, an icon and a
     * description key. Leaf nodes name the TE, TM or hybrid folder as parent, and the folders name
     * "in_plane_waves". One GuiDefaults object is created per analysis family and handed to every
     * node of that family.
     */
    protected ModNavNode[] createModNavNodes(String categoryName,
            boolean isAxisymm, String sdimType) {
        ArrayList nodelist = new ArrayList();

        /*****************
         * Eigenfrequency analysis nodes.
         ****************/

        GuiDefaults guiDefaults = new GuiDefaults();
        // Eigen nodes select the "eig" solver before the shared solver settings are applied.
        guiDefaults.setSolver("eig");
        initSolverDefaults(guiDefaults);

        NewApplNode te_eig = new NewApplNode(teEigenProps(),
            "in_plane_waves_TE_eig",
            "in_plane_waves_TE",
            "Eigenfrequency_analysis",
            null,
            isAxisymm ?
            "axiTEwave_eigen_descr" : "inplaneTEwave_eigen_descr");
        te_eig.setGuiDefaults(guiDefaults);

        NewApplNode tm_eig = new NewApplNode(tmEigenProps(),
            "in_plane_waves_TM_eig",
            "in_plane_waves_TM",
            "Eigenfrequency_analysis",
            null,
            isAxisymm ?
            "axiTMwave_eigen_descr" : "inplaneTMwave_eigen_descr");
        tm_eig.setGuiDefaults(guiDefaults);

        NewApplNode hybrid_eig = new NewApplNode(hybridEigenProps(),
            "in_plane_waves_hybrid_eig",
            "in_plane_waves_hybrid",
            "Eigenfrequency_analysis",
            null,
            isAxisymm ?
            "axihybridwave_eigen_descr" : "inplanehybridwave_eigen_descr");
        hybrid_eig.setGuiDefaults(guiDefaults);

        /*****************
         * Transient propagation nodes.
         ****************/
        GuiDefaults transientDefaults = new GuiDefaults();
        // The "time" solver is used by the transient wave nodes and also by the transient
        // microwave-heating nodes.
        transientDefaults.setSolver("time");
        initSolverDefaults(transientDefaults);

        NewApplNode te_trans = new NewApplNode(teTransientProps(),
            "in_plane_waves_TE_trans",
            "in_plane_waves_TE",
            "Transient_propagation",
            null,
            isAxisymm ?
            "axiTEwave_trans_descr" : "inplaneTEwave_trans_descr");
        te_trans.setGuiDefaults(transientDefaults);

        NewApplNode tm_trans = new NewApplNode(tmTransientProps(),
            "in_plane_waves_TM_trans",
            "in_plane_waves_TM",
            "Transient_propagation",
            null,
            isAxisymm ?
            "axiTMwave_trans_descr" : "inplaneTMwave_trans_descr");
        tm_trans.setGuiDefaults(transientDefaults);

        NewApplNode hybrid_trans = new NewApplNode(hybridTransientProps(),
            "in_plane_waves_hybrid_trans",
            "in_plane_waves_hybrid",
            "Transient_propagation",
            null,
            isAxisymm ?
            "axihybridwave_trans_descr" : "inplanehybridwave_trans_descr");
        hybrid_trans.setGuiDefaults(transientDefaults);

        /*****************
         * Harmonic propagation nodes.
         ****************/
        GuiDefaults harmonicWaveDefaults = new GuiDefaults();
        // Harmonic defaults leave the solver unset and receive only the shared settings. The same
        // object also serves the folder nodes and the steady-state heating nodes.
        initSolverDefaults(harmonicWaveDefaults);

        // Wave folders.
        NewApplNode inplane_te = new NewApplNode(harmonicTEProps(),
            "in_plane_waves_TE",
            "in_plane_waves",
            "TE_Waves",
            isAxisymm ? "modnav_axi_te_waves.gif" : "modnav_inplane_te_waves.gif",
            isAxisymm ?
            "axiwaveTE_descr" : "inplanewaveTE_descr");
        inplane_te.setGuiDefaults(harmonicWaveDefaults);

        NewApplNode inplane_tm = new NewApplNode(tmHarmonicProps(),
            "in_plane_waves_TM",
            "in_plane_waves",
            "TM_Waves",
            isAxisymm ? "modnav_axi_tm_waves.gif" : "modnav_inplane_tm_waves.gif",
            isAxisymm ?
            "axiwaveTM_descr" : "inplanewaveTM_descr");
        inplane_tm.setGuiDefaults(harmonicWaveDefaults);

        NewApplNode inplane_hybrid = new NewApplNode(hybridHarmonicProps(),
            "in_plane_waves_hybrid",
            "in_plane_waves",
            "Hybrid-Mode_Waves",
            isAxisymm ? "modnav_hybrid_axi.png" : "modnav_inplanehybrid.png",
            isAxisymm ?
            "axiwavehybrid_descr" : "inplanewavehybrid_descr");
        inplane_hybrid.setGuiDefaults(harmonicWaveDefaults);

        // Harmonic propagation nodes.
        NewApplNode te_harm = new NewApplNode(harmonicTEProps(),
            "in_plane_waves_TE_harm",
            "in_plane_waves_TE",
            "Harmonic_propagation",
            null,
            isAxisymm ?
            "axiTEwave_harm_descr" : "inplaneTEwave_harm_descr");
        te_harm.setGuiDefaults(harmonicWaveDefaults);

        NewApplNode tm_harm = new NewApplNode(tmHarmonicProps(),
            "in_plane_waves_TM_harm",
            "in_plane_waves_TM",
            "Harmonic_propagation",
            null,
            isAxisymm ?
            "axiTMwave_harm_descr" : "inplaneTMwave_harm_descr");
        tm_harm.setGuiDefaults(harmonicWaveDefaults);

        NewApplNode hybrid_harm = new NewApplNode(hybridHarmonicProps(),
            "in_plane_waves_hybrid_harm",
            "in_plane_waves_hybrid",
            "Harmonic_propagation",
            null,
            isAxisymm ?
            "axihybridwave_harm_descr" : "inplanehybridwave_harm_descr");
        hybrid_harm.setGuiDefaults(harmonicWaveDefaults);

        // Scattered harmonic propagation nodes.
        NewApplNode te_sc = new NewApplNode(teScatterProps(),
            "in_plane_waves_TE_scatter",
            "in_plane_waves_TE",
            "Scattered_harmonic_propagation",
            null,
            "inplaneTEwave_scatter_descr");
        te_sc.setGuiDefaults(harmonicWaveDefaults);

        NewApplNode tm_sc = new NewApplNode(tmScatterProps(),
            "in_plane_waves_TM_scatter",
            "in_plane_waves_TM",
            "Scattered_harmonic_propagation",
            null,
            "inplaneTMwave_scatter_descr");
        tm_sc.setGuiDefaults(harmonicWaveDefaults);

        NewApplNode hybrid_sc = new NewApplNode(hybridScatterProps(),
            "in_plane_waves_hybrid_scatter",
            "in_plane_waves_hybrid",
            "Scattered_harmonic_propagation",
            null,
            "inplanehybridwave_scatter_descr");
        hybrid_sc.setGuiDefaults(harmonicWaveDefaults);

        /*****************
         * Put the nodes in the right order and return.
         ****************/
        nodelist.add(new GroupNode("in_plane_waves", "rfmodule",
            categoryName, null, isAxisymm ? "axiwave_descr" : "inplanewave_descr",
            3));
        // The group node goes in first, then the three field-type folders, then their leaves, so
        // every parent id appears in the list before any node that refers to it.
        nodelist.add(inplane_te);
        nodelist.add(inplane_tm);
        nodelist.add(inplane_hybrid);
        nodelist.add(te_harm);
        nodelist.add(te_eig);
        nodelist.add(te_trans);
        nodelist.add(tm_harm);
        nodelist.add(tm_eig);
        nodelist.add(tm_trans);
        nodelist.add(hybrid_harm);
        nodelist.add(hybrid_eig);
        nodelist.add(hybrid_trans);
        // Scattered nodes are added only outside axisymmetry, which is why their description keys
        // have no axisymmetric variant.
        if (!isAxisymm) {
            nodelist.add(te_sc);
            nodelist.add(tm_sc);
            nodelist.add(hybrid_sc);
        }

        // Heating nodes are appended after all wave nodes and reuse the same transient and
        // harmonic GuiDefaults objects.
        addElectrothermalNodes(sdimType, transientDefaults, harmonicWaveDefaults, nodelist);

        ModNavNode[] out = new ModNavNode[nodelist.size()];
        nodelist.toArray(out);
        return out;
    }


    /**
     * nsDimsTh is the position of sdimType in SDim.sDimTypesShort and becomes the sdimtype index
     * of a heat mode instance. That instance's static and time property sets fill the thermal half
     * of each multiphysics node, and the instance is also passed to each coupling. With an "HT"
     * license a GeneralHeat mode is used and its handle is "HT"; otherwise a HeatTransfer mode is
     * used and the handle stays null.
     */
    private void addElectrothermalNodes(String sdimType,
                                        GuiDefaults transientDefaults,
                                        GuiDefaults harmonicWaveDefaults,
                                        ArrayList nodelist) {
        // Add a group for electrothermal interaction.
        int nsDimsTh = FlStringUtil.indexOf(SDim.sDimTypesShort, sdimType);
        String thermHandle = null;
        EmptyApplModeArgs emargs = new EmptyApplModeArgs();
        emargs.sdimtype = nsDimsTh;
        ApplProp[] staticThermalProps, timeThermalProps;
        ApplMode therm;
        if (ApplMode.hasLicenseFor("HT")) {
            GeneralHeat heat = new GeneralHeat(emargs);
            staticThermalProps = heat.ApplProp("static");
            timeThermalProps = heat.ApplProp("time");
            thermHandle = "HT";
            therm = heat;
        } else {
            HeatTransfer transfer = new HeatTransfer(emargs);
            staticThermalProps = transfer.ApplProp("static");
            timeThermalProps = transfer.ApplProp("time");
            therm = transfer;
        }

        // Any geometry type other than "2D" selects the meridional labels and description keys.
        boolean inplaneVersion = sdimType.equals("2D");
        nodelist.add(new GroupNode("rf_electrothermalgroup", "rfmodule",
            "Electro_Thermal_Interaction", null, "electrothermal_descr",
            -1));
        nodelist.add(new GroupNode("microwaveheating", "rf_electrothermalgroup",
            inplaneVersion ? "In-Plane_Microwave_Heating" : "Meridional_Microwave_Heating",
            null,
            inplaneVersion ? "inplane_microwaveheating_descr" : "meridional_microwaveheating_descr",
            -1));

        // TE - element
        EmElemCoupling elemCplTE = new EmElemCoupling(this, therm, sdimType, TE_HARM);
        // TM - element
        EmElemCoupling elemCplTM = new EmElemCoupling(this, therm, sdimType, TM_HARM);
        // Full hybrid
        EmElemCoupling elemCplHybrid = new EmElemCoupling(this, therm, sdimType, TETM_HARM);
        
        // Each field type gets a parent node under "microwaveheating" plus steady-state and
        // transient children, all reusing one coupling. The thermal properties are always paired
        // with the harmonic wave properties, and only the transient child swaps in the time
        // thermal properties and the transient GuiDefaults. The handle array lists the thermal
        // handle first and "RF" second, in the same order as the property arrays.
        MultiphysicsNode te_microwaveheating = new MultiphysicsNode(elemCplTE,
            new String[]{thermHandle, "RF"},
            new ApplProp[][]{ staticThermalProps, harmonicTEProps() },
            "te_microwaveheating",
            "microwaveheating",
            "TE_Microwave_Heating",
            null,
            inplaneVersion ? "te_inplane_microwaveheating_descr" : "te_meridional_microwaveheating_descr",
            0);
        te_microwaveheating.setGuiDefaults(harmonicWaveDefaults);
        nodelist.add(te_microwaveheating);

        // The steady-state child repeats its parent's property pairing but sits under
        // "te_microwaveheating".
        MultiphysicsNode te_microwaveheating_harmstat = new MultiphysicsNode(elemCplTE,
            new String[]{thermHandle, "RF"},
            new ApplProp[][]{ staticThermalProps, harmonicTEProps() },
            "te_microwaveheating_harmstat",
            "te_microwaveheating",
            "Steady-state_analysis",
            null,
            inplaneVersion ? "te_inplane_microwaveheating_harmstat_descr" : "te_meridional_microwaveheating_harmstat_descr",
            0);
        te_microwaveheating_harmstat.setGuiDefaults(harmonicWaveDefaults);
        nodelist.add(te_microwaveheating_harmstat);

        // The transient child pairs time thermal properties with the still harmonic TE wave
        // properties.
        MultiphysicsNode te_microwaveheating_harmtime = new MultiphysicsNode(elemCplTE,
            new String[]{thermHandle, "RF"},
            new ApplProp[][]{ timeThermalProps, harmonicTEProps() },
            "te_microwaveheating_harmtime",
            "te_microwaveheating",
            "Transient_analysis",
            null,
            inplaneVersion ? "te_inplane_microwaveheating_harmtime_descr" : "te_meridional_microwaveheating_harmtime_descr",
            0);
        te_microwaveheating_harmtime.setGuiDefaults(transientDefaults);
        nodelist.add(te_microwaveheating_harmtime);

        // The TM nodes repeat the TE pattern with elemCplTM and tmHarmonicProps.
        MultiphysicsNode tm_microwaveheating = new MultiphysicsNode(elemCplTM,
            new String[]{thermHandle, "RF"},
            new ApplProp[][]{ staticThermalProps, tmHarmonicProps() },
            "tm_microwaveheating",
            "microwaveheating",
            "TM_Microwave_Heating",
            null,
            inplaneVersion ? "tm_inplane_microwaveheating_descr" : "tm_meridional_microwaveheating_descr",
            0);
        tm_microwaveheating.setGuiDefaults(harmonicWaveDefaults);
        nodelist.add(tm_microwaveheating);

        MultiphysicsNode tm_microwaveheating_harmstat = new MultiphysicsNode(elemCplTM,
            new String[]{thermHandle, "RF"},
            new ApplProp[][]{staticThermalProps, tmHarmonicProps()},
            "tm_microwaveheating_harmstat",
            "tm_microwaveheating",
            "Steady-state_analysis",
            null,
            inplaneVersion ? "tm_inplane_microwaveheating_harmstat_descr" : "tm_meridional_microwaveheating_harmstat_descr",
            0);
        tm_microwaveheating_harmstat.setGuiDefaults(harmonicWaveDefaults);
        nodelist.add(tm_microwaveheating_harmstat);

        MultiphysicsNode tm_microwaveheating_harmtime = new MultiphysicsNode(elemCplTM,
            new String[]{thermHandle, "RF"},
            new ApplProp[][]{timeThermalProps, tmHarmonicProps()},
            "tm_microwaveheating_harmtime",
            "tm_microwaveheating",
            "Transient_analysis",
            null,
            inplaneVersion ? "tm_inplane_microwaveheating_harmtime_descr" : "tm_meridional_microwaveheating_harmtime_descr",
            0);
        tm_microwaveheating_harmtime.setGuiDefaults(transientDefaults);
        nodelist.add(tm_microwaveheating_harmtime);

        // The hybrid nodes repeat the same pattern with elemCplHybrid and hybridHarmonicProps.
        MultiphysicsNode tetm_microwaveheating = new MultiphysicsNode(elemCplHybrid,
            new String[]{thermHandle, "RF"},
            new ApplProp[][]{ staticThermalProps, hybridHarmonicProps() },
            "tetm_microwaveheating",
            "microwaveheating",
            "TETM_Microwave_Heating",
            null,
            inplaneVersion ? "tetm_inplane_microwaveheating_descr" : "tetm_meridional_microwaveheating_descr",
            0);
        tetm_microwaveheating.setGuiDefaults(harmonicWaveDefaults);
        nodelist.add(tetm_microwaveheating);

        MultiphysicsNode tetm_microwaveheating_harmstat = new MultiphysicsNode(elemCplHybrid,
            new String[]{thermHandle, "RF"},
            new ApplProp[][]{ staticThermalProps, hybridHarmonicProps() },
            "tetm_microwaveheating_harmstat",
            "tetm_microwaveheating",
            "Steady-state_analysis",
            null,
            inplaneVersion ? "tetm_inplane_microwaveheating_harmstat_descr" : "tetm_meridional_microwaveheating_harmstat_descr",
            0);
        tetm_microwaveheating_harmstat.setGuiDefaults(harmonicWaveDefaults);
        nodelist.add(tetm_microwaveheating_harmstat);

        MultiphysicsNode tetm_microwaveheating_harmtime = new MultiphysicsNode(elemCplHybrid,
            new String[]{thermHandle, "RF"},
            new ApplProp[][]{ timeThermalProps, hybridHarmonicProps() },
            "tetm_microwaveheating_harmtime",
            "tetm_microwaveheating",
            "Transient_analysis",
            null,
            inplaneVersion ? "tetm_inplane_microwaveheating_harmtime_descr" : "tetm_meridional_microwaveheating_harmtime_descr",
            0);
        tetm_microwaveheating_harmtime.setGuiDefaults(transientDefaults);
        nodelist.add(tetm_microwaveheating_harmtime);

    }


    /**
     * Applies the same four solver settings, passed as strings, to every node family, including
     * "genalpha" as the ODE solver and complex functions switched on.
     */
    private void initSolverDefaults(GuiDefaults guiDefaults) {
        guiDefaults.getSolverDefaults().init("maxorder", "2");
        guiDefaults.getSolverDefaults().init("toutcomp", "on");
        guiDefaults.getSolverDefaults().init("odesolver", "genalpha");
        guiDefaults.getSolverDefaults().init("complexfun", "on");
    }


    /**
     * Maps a legacy submode string onto the two properties. "h2" and "e2" select TM and everything
     * else TE, while "h2" and "h2_te" select harmonic and everything else eigen. For example "e2"
     * gives TM eigen ("TME"), and an unknown submode gives TE eigen ("TEE").
     */
    protected void setPropsFromSubmode(String submode) {
        ApplProp ap0 = getProp("analysis");
        ApplProp ap1 = getProp("field");
        if (submode.equals("h2") || submode.equals("e2")) {
            ap1.set("TM");
        } else {
            ap1.set("TE");
        }
        if (submode.equals("h2") || submode.equals("h2_te")) {
            ap0.set("harmonic");
        } else {
            ap0.set("eigen");
        }

    }


    /**
     * Returns the default dependent variable names, and their count must match getCoeffDims. With
     * out-of-plane name "z", TEH and TEE give {"Ez"}, TMT gives the two in-plane A components plus
     * "psi", and TETMT gives all three A components plus "psi". TETMH and TETME fall to the last
     * branch, {"Ez", "Hz"}. The TETMT branch reads sDim[0] to sDim[2], so the space dimension list
     * must hold three names.
     */
    public String[] defaultDim(int nModes) {
        FlStringList names = new FlStringList();
        String outOfPlane = getSDim().getOutOfPlane();
        String[] sDim = getSDim().getSDim();
        int[] i = getSDim().inPlaneIndices();
        String formulation = getEquationFormulation();
        if (formulation.equals(TE_HARM) || formulation.equals(TE_EIG)) {
            names.addAll(new String[] {"E"+outOfPlane});
        } else if (formulation.equals(TM_HARM) || formulation.equals(TM_EIG)) {
            names.addAll(new String[] {"H"+outOfPlane});
        } else if (formulation.equals(TE_TIME)) {
            names.addAll(new String[] {"A"+outOfPlane});
        } else if (formulation.equals(TM_TIME)) {
            names.addAll(new String[] {"A"+sDim[i[0]], "A"+sDim[i[1]]});
            names.add("psi");
        } else if (formulation.equals(TETM_TIME)) {
            names.addAll(new String[] {"A"+sDim[0], "A"+sDim[1], "A"+sDim[2]});
            names.add("psi");
        } else if (formulation.equals(TE_SC)) {
            names.addAll(new String[] {"scE"+outOfPlane});
        } else if (formulation.equals(TM_SC)) {
            names.addAll(new String[] {"scH"+outOfPlane});
        } else if (formulation.equals(TETM_SC)) {
            names.addAll(new String[] {"scE"+outOfPlane, "scH"+outOfPlane});
        } else {
            names.addAll(new String[] {"E"+outOfPlane, "H"+outOfPlane});
        }
        return names.toArray();
    }


    /**
     * The argument is ignored; the counts equal the list lengths built by defaultDim: 4 for TETMT,
     * 3 for TMT, 2 for the hybrid non-time codes and 1 otherwise.
     */
    public int getCoeffDims(int i) {
        String formulation = getEquationFormulation();
        if (formulation.equals(TETM_TIME))
            return 4;
        if (formulation.equals(TM_TIME))
            return 3;
        if (formulation.equals(TETM_HARM) || formulation.equals(TETM_EIG)
            || formulation.equals(TETM_SC))
            return 2;
        return 1;
    }


    /**
     * Expands the mode's own dims into a fixed eight-slot list. Slot 0 holds out-of-plane E, slot
     * 1 out-of-plane H, slots 2 to 4 the A components at 2 plus their space index, slot 5
     * scattered E, slot 6 scattered H and slot 7 psi. Slots the formulation solves for take names
     * from dims, and the others get default names. For TEH with dims {"Ez"}, in-plane indices
     * {0,1}, out-of-plane index 2 and computed names x, y, the result is
     * {"Ez","Hz","Ax","Ay","Az","scEz","scHz","psi"}.
     */
    public String[] addDimVars(String[] dims) {
        String[] ret = new String[8];
        String outOfPlane = getSDim().getOutOfPlane();
        String[] sDimCompute = getSDim().sDimCompute();
        String formulation = getEquationFormulation();
        int[] i = getSDim().inPlaneIndices();
        int j = getSDim().outOfPlaneIndex();

        String E = "E"+outOfPlane;
        String H = "H"+outOfPlane;
        String A = "A"+outOfPlane;
        String scE = "scE"+outOfPlane;
        String scH = "scH"+outOfPlane;

        if (isTime()) {
            ret[0] = E;
            ret[1] = H;
            if (formulation.equals(TM_TIME)) {
                // TMT dims hold the in-plane A components followed by psi, so each goes to its
                // in-plane slot and psi goes to slot 7; only the out-of-plane A gets a default
                // name.
                for (int n = 0; n < getNSDims(); n++) {
                    ret[2+i[n]] = dims[n];
                }
                ret[2+j] = A;
                ret[ret.length-1] = dims[dims.length-1];
            } else if (formulation.equals(TE_TIME)) {
                // TET solves only for the out-of-plane A, dims[0], so the in-plane A names and psi
                // are defaults.
                ret[2+i[0]] = "A"+sDimCompute[0];
                ret[2+i[1]] = "A"+sDimCompute[1];
                ret[2+j] = dims[0];
                ret[ret.length-1] = "psi";
            } else {
                // The remaining time case is TETMT: the first getNSDims() dims fill the slots from
                // 2 onward, dims[2] is written to slot 4 explicitly, and the last dim goes to slot
                // 7.
                for (int n = 0; n < getNSDims(); n++) {
                    ret[2+n] = dims[n];
                }
                ret[4] = dims[2];
                ret[ret.length-1] = dims[dims.length-1];
            }
        } else {
            if (formulation.equals(TE_HARM) || formulation.equals(TE_EIG)) {
                ret[0] = dims[0];
                ret[1] = H;
            } else if (formulation.equals(TM_HARM) || formulation.equals(TM_EIG)) {
                ret[0] = E;
                ret[1] = dims[0];
            } else if (formulation.equals(TETM_HARM) || formulation.equals(TETM_EIG)) {
                ret[0] = dims[0];
                ret[1] = dims[1];
            } else {
                ret[0] = E;
                ret[1] = H;
            }
            ret[2+i[0]] = "A"+sDimCompute[0];
            ret[2+i[1]] = "A"+sDimCompute[1];
            ret[2+j] = A;
            ret[ret.length-1] = "psi";
        }

        // The single-field scattered codes put their only dim, dims[0], into their scattered slot;
        // TETMS keeps the default scE and scH names in both.
        if (formulation.equals(TE_SC)) {
            ret[5] = dims[0];
        } else {
            ret[5] = scE;
        }
        if (formulation.equals(TM_SC)) {
            ret[6] = dims[0];
        } else {
            ret[6] = scH;
        }

        return ret;
    }


    /**
     * Gives one entry per slot of addDimVars. Starting from {1,2,0,0,0,1,2,0}, each in-plane A
     * slot becomes -(index+3) and the out-of-plane A slot becomes 3+index. With in-plane indices
     * {0,1} and out-of-plane index 2 this yields {1,2,-3,-4,5,1,2,0}.
     */
    public int[] getWeakDimList() {
        int[] list = new int[] {1,2,0,0,0,1,2,0};
        int[] i = getSDim().inPlaneIndices();
        int j = getSDim().outOfPlaneIndex();
        for (int k = 0; k < i.length; k++)
            list[2+i[k]] = -(i[k]+3);
        list[2+j] = 3+j;
        return list;
    }


    /**
     * A new info object is created on every call and bound to this mode.
     */
    public ElemInfo elemInfo() {
        return new WaveElemInfo(this);
    }


    /**
     * Only the non-scattered TE codes give "rfwe", and only the non-scattered TM codes give
     * "rfwh". Every hybrid and every scattered code, even "TES" and "TMS", gives "rfweh".
     */
    public String defaultAbbrev() {
        String formulation = getEquationFormulation();
        if (formulation.equals(TE_HARM) ||
                formulation.equals(TE_EIG) ||
                formulation.equals(TE_TIME))
            return "rfwe";
        if (formulation.equals(TM_HARM) ||
                formulation.equals(TM_EIG) ||
                formulation.equals(TM_TIME))
            return "rfwh";
        return "rfweh";
    }


    /**
     * Vacuum permittivity and permeability are always defined. Harmonic modes, scattered ones
     * included, add either a frequency "nu" of 1e9 or a free-space wavelength "lambda0" of 0.3,
     * depending on isNuInput. Outside axisymmetry, an incident plane wave exp(-j*k0*x), with x the
     * first computed space name, is defined as E0i for TE and hybrid codes and as H0i for TM and
     * hybrid codes; with out-of-plane "z" the names become "E0iz" and "H0iz".
     */
    public Variables defaultVar() {
        String[] dims = getSDim().sDimCompute();
        String oop = getSDim().getOutOfPlane();
        String formulation = getEquationFormulation();
        boolean isAxisymm = getSDim().isAxisymmetric();
        Variables vars = new Variables();
        vars.set("epsilon0", "8.854187817e-12", "Permittivity_of_vacuum");
        vars.set("mu0", "4*pi*1e-7", "Permeability_of_vacuum");
        vars.setDimension("epsilon0", "permittivity");
        vars.setDimension("mu0", "electric permeability");
        if (isHarmonic()) {
            if (isNuInput()) {
                vars.set("nu", "1e9", "Frequency");
                vars.setDimension("nu", "frequency");
            } else {
                vars.set("lambda0", "0.3", "Free_space_wavelength");
                vars.setDimension("lambda0", "length");
            }
        }

        if (!isAxisymm) {
            if (formulation.equals(TE_SC)
                        || formulation.equals(TE_HARM)
                        || formulation.equals(TETM_SC)
                        || formulation.equals(TETM_HARM)) {
                vars.set("E0i"+oop,
                        "exp(-j*"+getAssign("k0")+"*"+dims[0]+")",
                        "Incident_electric_field_x#"+oop);
                vars.setDimension("E0i"+oop, "electric field");
            }

            if (formulation.equals(TM_SC)
                        || formulation.equals(TM_HARM)
                        || formulation.equals(TETM_SC)
                        || formulation.equals(TETM_HARM)) {
                vars.set("H0i"+oop,
                        "exp(-j*"+getAssign("k0")+"*"+dims[0]+")",
                        "Incident_magnetic_field_x#"+oop);
                vars.setDimension("H0i"+oop, "magnetic field");
            }
        }

        // psi0 exists only for the two formulations that solve for psi, and its value is the
        // assigned name of psi0_guess.
        if (formulation.equals(TM_TIME) || formulation.equals(TETM_TIME)) {
            vars.set("psi0", getAssign("psi0_guess"), "Gauge_fixing_variable_scaling");
            vars.setDimension("psi0", "magnetic flux density");
        }

        return vars;
    }


    /**
     * The array is indexed by entity dimension: the point equation at 0, the boundary equation at
     * 1 and the domain equation at 2.
     */
    public ApplEqu[] applEqu(AppSpec as) {
        ApplEqu[] applEqu = new ApplEqu[3];
          applEqu[2] = new InPlaneWaves_Equ(this, as);
          applEqu[1] = new InPlaneWaves_Bnd(this, as);
          applEqu[0] = new InPlaneWaves_Pnt(this, as);
        return applEqu;
    }


    /**
     * Passes the number of space dimensions, the number of dependent variables and the
     * out-of-plane name of the default space dimension set.
     */
    public AppSpec appSpec() {
        return new InPlaneWaves_Spec(this, getNSDims(), getDim().length,
            getSDim().defaultSDim().getOutOfPlane());
    }


    /**
     * Stores the model's modes before delegating, so any lookup through findAppByAbbrev made
     * during the base conversion sees this model.
     */
    public Fem appl2Fem(Fem fem, int[] usedEqus) throws FlException {
        apps = fem.getAppl();
        return super.appl2Fem(fem, usedEqus);
    }


    /**
     * A linear scan that returns the first mode with a matching abbreviation, or null when none
     * matches.
     */
    protected ApplMode findAppByAbbrev(String abbr) {
        for (int k = 0; k < apps.length; k++)
            if (apps[k].getAbbrev().equals(abbr))
                return apps[k];
        return null;
    }


    /**
     * Refreshes the mode cache before the base class repairs types, just as appl2Fem does.
     */
    public void fixInvalidTypes(Fem femHolder) {
        apps = femHolder.getAppl();
        super.fixInvalidTypes(femHolder);
    }


    /**
     * mag and psi are integers handed to the tabs: 3 and 3 for hybrid codes, 1 and 2 for TE codes,
     * and 2 and 1 for TM codes. The domain level, where i equals the space dimension count, gets
     * four tabs, and the boundary level gets a formulation-dependent set.
     */
    public EquDlgTab[] getEquTabs(int i, EquDlg edtHolder) {
        int nSDim = getNSDims();
        String[] dims = getEqu(nSDim).dimCompute();
        String formulation = getEquationFormulation();

        int mag = 3;
        int psi = 3;
        
        if (formulation.equals(TE_HARM) || formulation.equals(TE_EIG)
                || formulation.equals(TE_TIME) || formulation.equals(TE_SC)) {
            mag = 1;
            psi = 2;
        } else if (formulation.equals(TM_HARM) || formulation.equals(TM_EIG)
                || formulation.equals(TM_TIME) || formulation.equals(TM_SC)) {
            mag = 2;
            psi = 1;
        }

        if (i == nSDim) {
            EquTab[] etabs;
            if (isTime()) {
                etabs = new EquTab[4];
                // Transient domains get electric, magnetic, initial value and element tabs. The
                // initial value tab is forced into vector element mode for every time formulation,
                // TET included.
                etabs[0] = new InPlaneWavesElectricTab(edtHolder, this, mag, "coefficients_tab",
                    "Electric_Parameters");
                etabs[1] = new ElectromagneticWavesMagneticTab(edtHolder, this, mag, psi,
                    "Magnetic_Parameters", "Material_properties");
                etabs[etabs.length-2] = new InPlaneWaves_InitTab(edtHolder, this, dims) {
                    protected boolean isVectorElementMode() {
                        return true;
                    }
                };
            } else {
                etabs = new EquTab[4];
                // Domains in the other formulations get physics, PML scaling, initial value and
                // element tabs.
                etabs[0] = new ElectromagneticWavesEquTab(edtHolder, this, true, mag, psi,
                    false, "coefficients_tab", "Physics");
                etabs[1] = new ScalingTab(edtHolder, this, "pml_tab",
                    "PML", "", "PML");
                etabs[etabs.length-2] = new InPlaneWaves_InitTab(edtHolder, this, dims);
            }
            etabs[etabs.length-1] = new ElemEquTab(edtHolder, this, i);
            return etabs;
        }

        if (i == nSDim-1) {
            EquTab[] etabs;
            // farField() is non-null only for harmonic and scattered codes, so transient
            // boundaries never get the far-field tab.
            boolean hasFarFieldCpl = farField() != null;
            if (!isTime()) {
                // Harmonic, scattered and eigen boundaries get boundary, impedance and port tabs,
                // plus one extra slot at the end when the far-field tab is present.
                etabs = new EquTab[hasFarFieldCpl ? 4 : 3];
                if (formulation.equals(TETM_HARM) || formulation.equals(TETM_SC)
                        || formulation.equals(TETM_EIG)) {
                    etabs[0] = new InPlaneWavesBndTab(edtHolder, this);
                    etabs[1] = new ElectromagneticWavesEquTab(edtHolder,
                        this, true, mag, psi, true, "impedance_tab",
                        "Material_Properties");
                    etabs[2] = new ElectromagneticWaves_PortTab(edtHolder, this);
                } else {
                    etabs[0] = new InPlaneWavesBndTab(edtHolder, this);
                    etabs[1] = new ElectromagneticWavesEquTab(edtHolder,
                        this, true, mag, psi, true, "impedance_tab",
                        "Material_Properties");
                    etabs[2] = new ElectromagneticWaves_PortTab(edtHolder, this);
                }
            } else {
                if (isTime()) {
                    // TET boundaries get only the boundary tab, while the other time codes add a
                    // port tab.
                    if (formulation.equals(TE_TIME)) {
                        etabs = new EquTab[hasFarFieldCpl ? 2 : 1];
                        etabs[0] = new InPlaneWavesBndTab(edtHolder, this);
                    } else {
                        etabs = new EquTab[hasFarFieldCpl ? 3 : 2];
                        etabs[0] = new InPlaneWavesBndTab(edtHolder, this);
                        etabs[1] = new ElectromagneticWaves_PortTab(edtHolder, this);
                    }
                } else {
                    etabs = new EquTab[hasFarFieldCpl ? 2 : 1];
                    etabs[0] = new ElectromagneticWavesEigenBndTab(edtHolder,
                        this, formulation.equals(TE_EIG), formulation.equals(TM_EIG));
                }
            }
            // The far-field tab always takes the last slot, which the array sizes above reserve.
            if (hasFarFieldCpl)
                etabs[etabs.length-1] = new FarFieldTab(edtHolder, i, this);
            return etabs;
        }

        
        // Every level below boundaries gets the same edge tab.
        return new EquTab[] { new InPlaneWavesEdgTab(edtHolder, this) };
    }


    /**
     * Domain and boundary descriptions are built for the current formulation code, and every other
     * level gets an empty description object.
     */
    public EquDescription getEquDescription(int i, EquDlg d) {
        int nSDim = getNSDims();
        if (nSDim == i)
            return new InPlaneWaves_EquDescr(this, d, getEquationFormulation());
        if (i == nSDim-1)
            return new InPlaneWaves_BndDescr(this, d, getEquationFormulation());
        return new NoDescription_EquDescr();
    }


    /**
     * When importing into the GUI, legacy vector element names are mapped to current ones by
     * position, ignoring case; for example "vec_lag2" becomes "Vec2_lag2". "Vec_lag3", "Vec_lag4"
     * and "Vec_lag5" all collapse to "Vec3_lag3". Unknown names, and imports not going to the GUI,
     * keep their value, and the raw value is recorded through setImportValue before any
     * conversion.
     */
    protected ElemDefaultProp getElemDefaultProp(ElemInfo info, String name) {
        return new BackComp_ElemDefaultProp((BackComp_ElemInfo)info, name) {
            protected String updateValues(XFemImporter imp, String value) {
                setImportValue(value);
                if (imp.toGUI()) {
                    // Convert
                    String[] oldNames = new String[]{"Vec", "Vec_lag1",
                        "Vec_lag2", "Vec_lag3", "Vec_lag4", "Vec_lag5"};
                    String[] newNames = new String[]{"Vec1", "Vec1_lag1",
                        "Vec2_lag2", "Vec3_lag3", "Vec3_lag3", "Vec3_lag3"};
                    int in = FlStringUtil.indexOfIgnoreCase(oldNames, value);
                    return in < 0 ? value : newNames[in];
                }
                return value;
            }
        };
    }


    /**
     * For TMT and TETMT, the tangential names formed from "t" plus each dim, with and without the
     * "t" and "tt" suffixes, are registered in noassign under their own names, and so are the curl
     * variables. For dims {Ax, Ay, psi} this adds tAx, tAxt, tAxtt and so on, tpsi included. The
     * last argument to curlVariables is the second in-plane index for TETMT and 1 otherwise.
     */
    public VarData varData(Fem fem, int[] usedEqus, boolean setupVars) throws FlException {
        String formulation = getEquationFormulation();

        if (formulation.equals(TM_TIME) || formulation.equals(TETM_TIME)) {
            String[] dims = getDim();
            int[] i = getSDim().inPlaneIndices();
            for (int k = 0; k < dims.length; k ++) {
                noassign.put("t"+dims[k], "t"+dims[k]);
                noassign.put("t"+dims[k]+"t", "t"+dims[k]+"t");
                noassign.put("t"+dims[k]+"tt", "t"+dims[k]+"tt");
            }
            int m = formulation.equals(TETM_TIME) ? i[1] : 1;
            String[] curlVariables = Em_Util.curlVariables(this,
                getEqu(getSDimMax()), 0, m);
            for (int k = 0; k < curlVariables.length; k++)
                noassign.put(curlVariables[k], curlVariables[k]);
        }

        // Each non-empty far-field name on the boundaries registers its out-of-plane and
        // per-dimension component names plus a norm and a dB name. A name "Efar" with out-of-plane
        // "z" and dims x, y adds Efarz, Efarx, Efary, normEfar and normEfardB. The boundary
        // equation may lack the coefficient, hence the null check.
        Coeff farfield = getEqu(getSDimMax()-1).get("farfield");
        String[] sDims = getSDim().sDimCompute();
        String oop = getSDim().getOutOfPlane();
        if (farfield != null)
            for (int i = 0; i < farfield.length(); i++)
                for (int j = 0; j < farfield.get(i).length(); j++) {
                    String var = farfield.get(i).getPlain(j, 0);
                    if (var.length() > 0) {
                        noassign.put(var+oop, var+oop);
                        for (int k = 0; k < getNSDims(); k++)
                            noassign.put(var+sDims[k], var+sDims[k]);
                        noassign.put("norm"+var, "norm"+var);
                        noassign.put("norm"+var+"dB", "norm"+var+"dB");
                    }
                }
        return new ElectromagneticMode(fem, this, setupVars);
    }



    /**
     * Converts the boundary equation first, over the boundaries and borders reported for this
     * mode, and then the pair equation. For the pair equation, usage[0] is empty and usage[1]
     * lists every pair index from 0 to its length minus one. The returned flags are both false.
     */
    public boolean[] propConvert(Fem femHolder, HashMap allProps) {
        convertEquBoundaries(getEqu(getSDimMax()-1),
                FlApiUtil.boundariesAndBorders(femHolder, this), allProps);
        ApplEqu pair = getPairEqu(getSDimMax()-1);
        int[][] usage = new int[2][0];
        usage[1] = FlArrayUtil.range(0,1,pair.length()-1);
        convertEquBoundaries(pair, usage, allProps);
        return new boolean[2];
    }


    /**
     * Picks three translation tables from the imported and current formulations. Table A is
     * applied with usage[0] as the primary entries, table B with usage[1] while recording the
     * resulting pair types, and table C is passed to convertUnusedBndConditions. The tables stay
     * empty when no rule matches; for example, importing TEH into TEH leaves every boundary type
     * as it was. The if blocks are not exclusive, so a later match replaces earlier tables.
     */
    private void convertEquBoundaries(ApplEqu eq, int[][] usage, HashMap allProps) {
        // Translation tables for boundary types.
        String[] tnamesA = new String[0];
        String[] tvaluesA = new String[0];
        String[] tnamesB = new String[0];
        String[] tvaluesB = new String[0];
        String[] tnamesC = new String[0];
        String[] tvaluesC = new String[0];

        // Get some strings.
        String equform = getEquationFormulation();
        // The imported formulation comes from the stored property map, while equform reflects the
        // properties already set on this mode.
        String eqformImported = formulationFor((String)allProps.get("analysis"),
            (String)allProps.get("field"));
       int outPlaneInd = getSDim().outOfPlaneIndex();


        // The imported formulations.
        if (eqformImported.equals(TE_HARM) || eqformImported.equals(TE_EIG)
                || eqformImported.equals(TE_TIME) || eqformImported.equals(TE_SC)) {
            if (equform.equals(TM_HARM)) {
                tnamesA  = new String[] {"Js"};
                tvaluesA  = new String[] {"H0"};
                tnamesB  = new String[] {"Js", "E",  "E0",  "sIM"};
                tvaluesB = new String[] {"cont", "cont", "cont", "cont"};
                tnamesC  = new String[] {"Js", "sIM"};
                tvaluesC = new String[] {"H0", "cont"};
            }
            if (equform.equals(TETM_HARM)) {
                tnamesB  = new String[] {  "E",  "E0"};
                tvaluesB = new String[] {"EE0", "EE0"};
            }

            if (equform.equals(TM_SC) || equform.equals(TM_EIG)) {
                tnamesA  = new String[] {"Js"};
                tvaluesA  = new String[] {"H0"};
                tnamesB  = new String[] {"Js", "E",  "E0",  "sIM", "port"};
                tvaluesB = new String[] {"cont", "cont", "cont", "cont", "cont"};
                tnamesC  = new String[] {"Js", "sIM"};
                tvaluesC = new String[] {"H0", "cont"};
            }
            if (equform.equals(TETM_SC) || equform.equals(TETM_EIG)) {
                tnamesB  = new String[] {  "E",  "E0", "port"};
                tvaluesB = new String[] {"EE0", "EE0", "cont"};
            }
            // When both the imported and the current code are TET, the transient block further
            // down also matches, and its lport/cport tables replace these.
            if (equform.equals(TE_TIME) || equform.equals(TM_TIME)) {
                tnamesA  = new String[] {  "E",      "M",      "IM", "port"};
                tvaluesA = new String[] { "E0",     "H0",     "H0", "H0"};
                tnamesB = new String[] {  "E",     "sIM", "port"};
                tvaluesB = new String[] { "E0",     "cont", "cont"};
                tnamesC = new String[] {  "E",      "M",      "IM"  , "port", "sIM"};
                tvaluesC = new String[] { "E0",     "H0",     "H0"  , "H0"  , "cont"};
            }
        }
        // Going from harmonic to scattered or eigen with the same field type changes only the port
        // type, which becomes "cont" in table B.
        if (eqformImported.equals(TE_HARM)) {
            if (equform.equals(TE_SC) || equform.equals(TE_EIG)) {
                tnamesB  = new String[] {"port"};
                tvaluesB = new String[] {"cont"};
            }
        }
     
        if (eqformImported.equals(TM_HARM)) {
            if (equform.equals(TM_SC) || equform.equals(TM_EIG)) {
                tnamesB  = new String[] {"port"};
                tvaluesB = new String[] {"cont"};
            }
        }
     
        if (eqformImported.equals(TETM_HARM)) {
            if (equform.equals(TETM_SC) || equform.equals(TETM_EIG)) {
                tnamesB  = new String[] {"port"};
                tvaluesB = new String[] {"cont"};
            }
        }
     
        // Handles conversions out of any TM formulation; into the hybrid codes, the H and H0 types
        // become "HH0".
        if (eqformImported.equals(TM_HARM) || eqformImported.equals(TM_EIG)
                || eqformImported.equals(TM_TIME) || eqformImported.equals(TM_SC)) {
            if (equform.equals(TE_HARM)) {
                tnamesB    = new String[] {    "H",     "H0"};
                tvaluesB  = new String[] { "cont",   "cont"};
            }
            if (equform.equals(TETM_HARM)) {
                tnamesB  = new String[] {  "H",    "H0"};
                tvaluesB = new String[] {"HH0", "HH0"};
            }
     
            if (equform.equals(TE_SC) || equform.equals(TE_EIG)) {
                tnamesB  = new String[] { "H",  "H0", "port"};
                tvaluesB = new String[] { "cont",  "cont", "cont"};
            }
     
            if (equform.equals(TETM_SC) || equform.equals(TETM_EIG)) {
                tnamesB  = new String[] { "H",  "H0", "port"};
                tvaluesB = new String[] { "HH0",  "HH0", "cont"};
            }
     
            if (equform.equals(TE_TIME) || equform.equals(TM_TIME)) {
                tnamesA  = new String[] {  "E",      "M",      "IM", "port"};
                tvaluesA = new String[] { "E0",     "H0",     "H0", "H0"};
                tnamesB = new String[] {  "H",     "H0", "port"};
                tvaluesB = new String[] {  "Js",     "cont", "cont"};
                tnamesC = new String[] {  "E",      "M",      "IM"  , "port"};
                tvaluesC = new String[] { "E0",     "H0",     "H0"  , "H0"};
            }
        }
     
        // Handles conversions out of hybrid harmonic, eigen or scattered formulations; an "n" type
        // becomes "H0" for TE targets and "E0" for TM targets.
        if (eqformImported.equals(TETM_HARM) || eqformImported.equals(TETM_EIG)
                || eqformImported.equals(TETM_SC)) {
            if (equform.equals(TE_HARM)) {
                tnamesA  = new String[] {"n"};
                tvaluesA  = new String[] {"H0"};
                tnamesB  = new String[] {"EE0", "HH0", "EH"};
                tvaluesB = new String[] {"E",   "cont", "E"};
                tnamesC  = new String[] {"n", "EE0", "HH0", "EH"};
                tvaluesC = new String[] {"H0", "E",   "cont", "E"};
            }
            if (equform.equals(TM_HARM)) {
                tnamesA  = new String[] {"Js", "n"};
                tvaluesA  = new String[] {"H0", "E0"};
                tnamesB  = new String[] {"Js", "EE0", "HH0", "EH", "sIM"};
                tvaluesB = new String[] {"cont", "cont", "H", "H", "cont"};
                tnamesC  = new String[] {"Js", "n", "EE0", "HH0", "EH", "sIM"};
                tvaluesC = new String[] {"H0", "E0",   "cont", "H", "H", "cont"};
            }
     
            if (equform.equals(TE_SC) || equform.equals(TE_EIG)) {
                tnamesA  = new String[] {"n"};
                tvaluesA = new String[] {"H0"};
                tnamesB  = new String[] {"EE0", "HH0", "EH", "port"};
                tvaluesB = new String[] {"E",   "cont", "E", "cont"};
                tnamesC  = new String[] {"n", "EE0", "HH0", "EH"};
                tvaluesC = new String[] {"H0", "E",   "cont", "E"};
            }
            if (equform.equals(TM_SC) || equform.equals(TM_EIG)) {
                tnamesA  = new String[] { "Js", "n"};
                tvaluesA = new String[] { "H0", "E0"};
                tnamesB  = new String[] { "Js", "EE0", "HH0", "EH", "sIM", "port"};
                tvaluesB = new String[] { "cont",  "cont", "H", "H", "cont", "cont"};
                tnamesC  = new String[] {  "Js", "n", "EE0", "HH0", "EH", "sIM"};
                tvaluesC = new String[] {  "H0", "E0",   "cont", "H", "H", "cont"};
            }
     
            if (equform.equals(TE_TIME) || equform.equals(TM_TIME)
                    || equform.equals(TETM_TIME)) {
                tnamesA  = new String[] {  "E",      "M",      "IM", "port", "n"};
                tvaluesA = new String[] { "E0",     "H0",     "H0", "H0", "H0"};
                tnamesB = new String[] {  "EE0",     "HH0", "EH", "sIM", "port"};
                tvaluesB = new String[] {  "E0",     "cont", "A", "cont", "cont"};
                tnamesC = new String[] {  "E",      "M",      "IM"  , "port", "n", "EE0", "HH0", "EH", "sIM"};
                tvaluesC = new String[] { "E0",     "H0",     "H0"  , "H0"  , "H0",   "E0",   "cont", "A", "cont"};
            }
        }
     
        // Handles conversions out of any transient formulation, mainly remapping the "A", "lport"
        // and "cport" types.
        if (eqformImported.equals(TE_TIME) || eqformImported.equals(TM_TIME)
                || eqformImported.equals(TETM_TIME)) {
            if (equform.equals(TE_HARM) || equform.equals(TE_SC)
                    || equform.equals(TE_EIG)) {
                tnamesA  = new String[] {      "A",     "lport", "cport"};
                tvaluesA = new String[] {     "E0",       "E0",  "E0"};
                tnamesB  = new String[] {      "A",     "lport", "cport"};
                tvaluesB = new String[] {     "E0",       "cont", "cont"};
                tnamesC  = new String[] {      "A",     "lport", "cport"};
                tvaluesC = new String[] {     "E0",     "E0",       "E0"};
            }
            if (equform.equals(TM_HARM) || equform.equals(TM_SC)
                    || equform.equals(TM_EIG)) {
                tnamesA  = new String[] {      "A",     "Js", "lport", "cport"};
                tvaluesA = new String[] {     "E0",    "E0",         "E0", "E0"};
                tnamesB  = new String[] { "Js",      "A", "E0", "lport", "cport"};
                tvaluesB = new String[] { "cont",   "H0",   "cont", "cont",   "cont"};
                tnamesC  = new String[] {      "A",     "Js", "lport", "cport"};
                tvaluesC = new String[] {     "E0",    "E0",       "E0", "E0"};
            }
            if (equform.equals(TETM_HARM) || equform.equals(TETM_SC)
                    || equform.equals(TETM_EIG)) {
                tnamesA  = new String[] {      "A",     "lport", "cport"};
                tvaluesA = new String[] {     "E0",     "E0",  "E0"};
                tnamesB  = new String[] {     "A",     "E0", "lport", "cport"};
                tvaluesB = new String[] {   "EE0",  "EE0",      "cont",   "cont"};
                tnamesC  = new String[] {      "A",     "lport", "cport"};
                tvaluesC = new String[] {     "E0",     "E0",       "E0"};
            }
            if (equform.equals(TE_TIME)) {
                tnamesA  = new String[] {       "lport", "cport"};
                tvaluesA = new String[] {      "E0",       "E0"};
                tnamesB  = new String[] {        "lport", "cport"};
                tvaluesB = new String[] {   "cont",  "cont"};
                tnamesC  = new String[] {       "lport", "cport"};
                tvaluesC = new String[] {     "E0",     "E0"};
            }
        } 
        int[] ind = eq.getInd();
        int s = eq.length();

        Coeff typeCoeff = eq.get("type");
        Coeff ptypeCoeff = eq.get("pertype");
        Coeff E0Coeff = eq.get("E0");
        Coeff H0Coeff = eq.get("H0");

        // Floquet periodicity is converted to symmetry in time-dependent analysis.
        FlIntList indoffsets = new FlIntList();
        for (int i = 0; i < s; i++) {
            // indoffsets starts as the identity list 0 to s-1 and is shared by both conversion
            // passes. The periodic type is compared in its stored form, "(floque)".
            indoffsets.add(i);
            if (isTime() && ptypeCoeff.get(i).get().equals("(floque)"))
                ptypeCoeff.get(i).set(0, 0, "sym");
        }

        // The first pass returns a count, ns, which the second pass receives. s is re-read after
        // the first pass, and pairTypes is sized from that new length so the second pass can
        // record the type it assigns to each entry.
        int ns = Em_Util.convertBoundaryConditions(eq, typeCoeff, new String[s],
            tnamesA, tvaluesA, usage[0], usage[1], ind, s, indoffsets);
        s = eq.length();
        String[] pairTypes = new String[s];
        Em_Util.convertBoundaryConditions(eq, typeCoeff, pairTypes, tnamesB,
            tvaluesB, usage[1], usage[0], ind, ns, indoffsets);
        // Table C is applied last, through convertUnusedBndConditions.
        Em_Util.convertUnusedBndConditions(eq, typeCoeff, tnamesC, tvaluesC);

        // Fix source types.
        Coeff srctCoeff = eq.get("srctype");
        // Source types follow the target field. On a TETMH import, EH becomes H for TMH and E
        // otherwise; on a TMH import, H becomes EH for TETMH and E otherwise. For other imports, E
        // becomes EH for TETMH and H for TMH.
        for (int i=0; i<srctCoeff.length(); i++) {
            if (eqformImported.equals(TETM_HARM)) {
                if (equform.equals(TM_HARM) && 
                        srctCoeff.get(i).getPlain(0, 0).equals("EH")) {
                    srctCoeff.set(i, new CoeffValue("H"));
                } else if (!equform.equals(TM_HARM) && 
                        srctCoeff.get(i).getPlain(0, 0).equals("EH")) {
                    srctCoeff.set(i, new CoeffValue("E"));
                }
            } else if (eqformImported.equals(TM_HARM)) {
                if (equform.equals(TETM_HARM) && 
                        srctCoeff.get(i).getPlain(0, 0).equals("H")) {
                    srctCoeff.set(i, new CoeffValue("EH"));
                } else if (!equform.equals(TETM_HARM) && 
                        srctCoeff.get(i).getPlain(0, 0).equals("H")) {
                    srctCoeff.set(i, new CoeffValue("E"));
                }
            } else if (equform.equals(TETM_HARM) && 
                    srctCoeff.get(i).getPlain(0, 0).equals("E")) {
                srctCoeff.set(i, new CoeffValue("EH"));
            } else if (equform.equals(TM_HARM) && 
                    srctCoeff.get(i).getPlain(0, 0).equals("E")) {
                srctCoeff.set(i, new CoeffValue("H"));
            }

            // This second rule overrides the first. Any non-transient import into a transient
            // target resets the type to "E", and any transient import sets "H" for TMH, "EH" for
            // TETMH and "E" otherwise. For example, a TMT model opened as TETMH ends with "EH" on
            // every entry.
            if (!eqformImported.equals(TE_TIME) 
                    && !eqformImported.equals(TETM_TIME) 
                    && !eqformImported.equals(TM_TIME)&& 
                    (equform.equals(TE_TIME) || equform.equals(TM_TIME) 
                            || equform.equals(TETM_TIME))) {
                srctCoeff.set(i, new CoeffValue("E"));
            } else if (eqformImported.equals(TE_TIME) || 
                    eqformImported.equals(TM_TIME) 
                            || eqformImported.equals(TETM_TIME)) {
            	if (equform.equals(TM_HARM)) {
                    srctCoeff.set(i, new CoeffValue("H"));
            	}
            	else if (equform.equals(TETM_HARM)) {
                    srctCoeff.set(i, new CoeffValue("EH"));
            	}
            	else {
                    srctCoeff.set(i, new CoeffValue("E"));
            	}
        	} 
        }

        // Reset the out-of-plane component of E0/H0 when converting to the hybrid formulation.
        for (int i=0; i<s; i++) {
            // pairTypes holds what the second conversion pass assigned. With out-of-plane index 2,
            // the third component of E0 or H0 is cleared only where that pass produced "(E0)" from
            // a TE import or "(H0)" from a TM import.
            if (pairTypes[i].equals("(E0)") && 
                    (eqformImported.equals(TE_HARM) || eqformImported.equals(TE_EIG))
                    && equform.equals(TETM_HARM)) {
                E0Coeff.get(i).set(outPlaneInd, "0");
            }
            if (pairTypes[i].equals("(H0)") &&
                    (eqformImported.equals(TM_HARM) || eqformImported.equals(TM_EIG))
                    && equform.equals(TETM_HARM)) {
                H0Coeff.get(i).set(outPlaneInd, "0");
            }
        }
    }


    /**
     * Recomputed from the live properties on every call, so a property change is seen at once by
     * every method that branches on the code.
     */
    public String getEquationFormulation() {
        return formulationFor(getProp("analysis").get(),
            getProp("field").get());
    }


    /**
     * The scattered field values map to their codes whatever the analysis is. For TE, TM and any
     * other field value the analysis decides, and anything other than "harmonic" or "eigen" is
     * treated as transient. Field values not listed, such as "TETM", count as hybrid: ("trans",
     * "TETM") gives "TETMT", and ("eigen", "TES") gives "TES".
     */
    private String formulationFor(String analysis, String field) {
        String formulation;
        if (field.equals("TE")) {
            if (analysis.equals("harmonic")) {
                formulation = TE_HARM;
            } else if (analysis.equals("eigen")) {
                formulation = TE_EIG;
            } else {
                formulation = TE_TIME;
            }
        } else if (field.equals("TM")) {
            if (analysis.equals("harmonic")) {
                formulation = TM_HARM;
            } else if (analysis.equals("eigen")) {
                formulation = TM_EIG;
            } else {
                formulation = TM_TIME;
            }
        } else if (field.equals("TES")) {
            formulation = TE_SC;
        } else if (field.equals("TMS")) {
            formulation = TM_SC;
        } else if (field.equals("TETMS")) {
            formulation = TETM_SC;
        } else {
            if (analysis.equals("harmonic")) {
                formulation = TETM_HARM;
            } else if (analysis.equals("eigen")) {
                formulation = TETM_EIG;
            } else {
                formulation = TETM_TIME;
            }
        }
        return formulation;
    }


    /**
     * The scattered codes count as harmonic, which turns on far-field support, frequency variables
     * and the standard eigenvalue labels for them.
     */
    public boolean isHarmonic() {
        String form = getEquationFormulation();
        return form.equals(TE_HARM) || form.equals(TM_HARM)
            || form.equals(TETM_HARM) || form.equals(TE_SC)
            || form.equals(TM_SC) || form.equals(TETM_SC);
    }


    /**
     * True for the three transient codes, which solve for the A and psi names of defaultDim.
     */
    public boolean isTime() {
        String form = getEquationFormulation();
        return form.equals(TE_TIME) || form.equals(TM_TIME) || form.equals(TETM_TIME);
    }

    /**
     * True only for the three scattered codes, each of which also passes isHarmonic.
     */
    public boolean isScattering() {
        String form = getEquationFormulation();
        return form.equals(TE_SC) || form.equals(TM_SC)
            || form.equals(TETM_SC);
    }

    /**
     * True only for the three eigen codes.
     */
    public boolean isEigen() {
        String form = getEquationFormulation();
        return form.equals(TE_EIG) || form.equals(TM_EIG)
            || form.equals(TETM_EIG);
    }

    /**
     * True when the solution includes the out-of-plane E, which covers the TE and hybrid harmonic,
     * eigen and scattered codes. This and isHfield are both true for hybrid codes and both false
     * for every transient code.
     */
    public boolean isEfield() {
        String form = getEquationFormulation();
        return form.equals(TE_HARM) || form.equals(TETM_HARM)
            || form.equals(TE_EIG) || form.equals(TETM_EIG)
            || form.equals(TE_SC) || form.equals(TETM_SC);
    }


    /**
     * The TM counterpart of isEfield; updateAfterMeshextend uses the two checks to decide whether
     * to rescale dims[0], dims[1] or both.
     */
    public boolean isHfield() {
        String form = getEquationFormulation();
        return form.equals(TM_HARM) || form.equals(TETM_HARM)
        || form.equals(TM_EIG) || form.equals(TETM_EIG)
        || form.equals(TM_SC) || form.equals(TETM_SC);
    }


    /**
     * Only TMT and TETMT can use gauge fixing. Because && binds tighter than ||, the result is
     * true when divcond is "on", or when it is "auto" and the mode has a pair.
     */
    public boolean gaugeFixing() {
        ApplProp gaugeProp = getProp("divcond");
        String formulation = getEquationFormulation();
        if (!formulation.equals(TM_TIME) && !formulation.equals(TETM_TIME)) {
            return false;
        }
        return getProp("divcond").equals("on")
            || gaugeProp.equals("auto") && hasPair();
    }


    /**
     * Missing properties count as off. TMT needs only weak constraints to be enabled, TETMT also
     * needs vecweakconstr "on", and every other code returns false.
     */
    public boolean vectorWeakConstraints() {
        ApplProp vecWeakProp = getProp("vecweakconstr");
        ApplProp weakprop = getProp("weakconstr");
        String formulation = getEquationFormulation();
        return weakprop != null && !weakprop.equals("off")
            && (formulation.equals(TM_TIME)
                || (formulation.equals(TETM_TIME)
                    && vecWeakProp != null
                    && vecWeakProp.equals("on")));
    }


    /**
     * Elements are collected in a fixed order: far-field elements first, then periodic couplings,
     * then the base class's elements, and finally a "dVol" coupling variable when the domain
     * equation has entries.
     */
    public Elem[] elemCompute(Fem fem, int[] usedEqus) throws FlException {
        ArrayList elems = new ArrayList();

        // Add support for farfield coefficients.
        ApplEqu edge = getEqu(getSDimMax()-1);
        if (farField() != null && edge.length() > 0) {
            Coeff farfield = edge.get("farfield");

            if (farfield != null) {
                // Names are deduplicated, so two boundaries that both name "Efar" produce a single
                // createElems call for it.
                FlUniqueStrList ffques = new FlUniqueStrList();
                for (int i = 0; i < farfield.length(); i++)
                    for (int j = 0; j < farfield.get(i).length(); j++) {
                        String var = farfield.get(i).getPlain(j, 0);
                        if (var.length() > 0)
                            ffques.add(var);
                    }
                for (int i = 0; i < ffques.size(); i++) {
                    String scalar = ffques.get(i);
                    Elem[] els = farField().createElems(this, edge, scalar, fem);
                    for (int j = 0; j < els.length; j++)
                        elems.add(els[j]);
                }
            }
        }

        // Floquet elements.
        getPeriodicInfo().addPeriodicCoupling(elems, true);

        // The main elements.
        Elem[] basic = super.elemCompute(fem, usedEqus);

        for (int i = 0; i < basic.length; i++)
            elems.add(basic[i]);

        // The point coupling is added only when the domain-level equation in fem has at least one
        // index.
        if (fem.getEqu(getNSDims()).getInd().length>0)
            elems.add(Em_Util.getPointCoeffCplVariable(fem, this, "dVol"));
        Elem[] elemArray = new Elem[elems.size()];
        elems.toArray(elemArray);

        return elemArray;
    }


    /**
     * Acts only in the scattered codes. It merges the boundary equation's indices with the usage
     * flags that DomainClassifier.domainUsage derives from the used domains. Then, for each entry
     * whose first matching position is flagged, it appends "+", the assigned Qsj name and
     * "*test(<name>)" to the weak expression at row dom+n-1 for the n-th boundary variable. With
     * names {"scEz"} and dom 0, row 0 gains the Qsj1 term times test(scEz).
     */
    public void globalCompute(Fem femHolder, int[] domainMap) {
        String formulation = getEquationFormulation();
        if (!formulation.equals(TE_SC) && !formulation.equals(TM_SC)
            && !formulation.equals(TETM_SC)) {
            return;
        }
        int dom = domainMap[getSDimMax()-1];
        String[] names = getEqu(getSDimMax()-1).dimCompute();
        FemEqu pointInt = femHolder.getEqu(getSDimMax()-1);
        boolean[] allUsed = getEqu(getSDimMax()).getUsage();
        boolean[] domainUsage = DomainClassifier.domainUsage(femHolder,
            new boolean[][]{allUsed}, new boolean[] {true},
            getNSDims()-1, getNSDims())[0];
        int[] domUsage = FlArrayUtil.boolean2Int(domainUsage);
        // mergeInds returns the merged index list first and the reordering of the existing entries
        // second; both are applied so existing weak terms stay with their boundaries.
        int[][] inds = Equ.mergeInds(new int[][] {pointInt.getInd(), domUsage});
        pointInt.setInd(inds[0]);
        pointInt.reorder(inds[1]);

        Coeff weak = pointInt.get("weak");
        for (int inode = 0; inode < weak.length(); inode++) {
            // find returns the positions whose index equals inode, and only the first position's
            // usage flag is tested.
            int[] usage = FlArrayUtil.find(pointInt.getInd(), inode);
            if (usage.length > 0 && domainUsage[usage[0]]) {
                for (int i = 0; i < names.length; i++) {
                    weak.get(inode).set(dom+i, 0, weak.get(inode).getPlain(dom+i, 0)
                        +"+"+
                        getAssign("Qsj"+(i+1))
                        +"*test("+names[i]+")");
                }
            }
        }
    }


    /**
     * Builds legacy symmetry properties for each computed space dimension, skipping the first one
     * in axisymmetric geometry. For x and y this gives symPlanex, farfieldListx, symPlaney and
     * farfieldListy, which default to "off" and "sym".
     */
    public ApplProp[] oldApplProp() {
        int dimLimit = getSDim().isAxisymmetric() ? 1 : 0;
        String[] sDims = getSDim().defaultSDim().sDimCompute();
        ArrayList plist = new ArrayList();

        for (int i = dimLimit; i < getSDimMax(); i++) {
            ApplProp symProp = new ApplProp("symPlane"+sDims[i],
                "Symmetry_planex#"+sDims[i], new String[] {"off", "on"},
                new String[] {"Off", "On"}, "off");
            plist.add(symProp);
            ApplProp symTypeProp = new ApplProp("farfieldList"+sDims[i],
                "Symmetry_type_for#"+sDims[i], new String[] {"sym", "anti"},
                new String[] {"Symmetry", "Antisymmetry"}, "sym");
            plist.add(symTypeProp);
        }
        ApplProp[] ret = new ApplProp[plist.size()];
        plist.toArray(ret);
        return ret;
    }


    /*
     * Support for repopulating symmetry boundary conditions in the space
     * boundary equation when there are far field elements to be used with
     * the field coupling variables. Figures out the symmetry information for
     * each existing element coupling variable and copies it to the spots in
     * the space boundary equation where far field elements should have
     * symmetry boundary conditions.
     */
    protected void updateElemCpl() {
        ScalarElemCpl cpl = getScalarElemCpl();
        int sdimmax = getSDimMax();

        // Get info about all current coupling variables.
        int si = getSDim().isAxisymmetric() ? 1 : 0;
        // si skips the first dimension in axisymmetric geometry. The symmetry settings are read
        // only from the first boundary entry, index 0, and are later copied to every used
        // far-field slot.
        Equ bnd = getEqu(sdimmax-1);
        String[] sDims = getSDim().sDimCompute();
        String[] sym    = new String[sdimmax];
        String[] symtyp = new String[sdimmax];
        for (int k = si; k < sdimmax; k++) {
            sym[k]    = bnd.get("symmetry"+sDims[k]).get(0).getPlain(0, 0);
            symtyp[k] = bnd.get("symtype"+sDims[k]).get(0).getPlain(0, 0);
        }

        // Set them in the ff variables.
        FarFieldElemBuilder ff = farField(true);
        // farField(true) returns a builder here even for non-harmonic codes. When the coupling has
        // no boundary source, nothing is copied, but the coupling is still cleared below.
        Equ farfie = cpl.getSource(sdimmax-1);
        if (farfie != null) {
            // Merge the indices of both equations.
            int[] ind0 = farfie.getInd();
            // Both equations are reordered and then given the merged index list, so entry i refers
            // to the same boundaries in each.
            int[] ind1 = bnd.getInd();
            int[][] inds = Equ.mergeInds(new int[][]{ind0, ind1});
            farfie.reorder(inds[1]);
            bnd.reorder(inds[2]);
            farfie.setInd(inds[0]);
            bnd.setInd(inds[0]);

            // Check all field elements that are used.
            String[] names = farfie.getNames();
            // For each entry, k counts the used field elements, whose flag at row 1 is "1". Each
            // used element fills position k of the farfield value with its own name from row 0,
            // the builder's boundary expressions 1 and 2, and its own row 3, and gets the same
            // symmetry values. With two used elements, positions 0 and 1 are written.
            for (int i = 0; i < farfie.length(); i++) {
                int k = 0;
                CoeffValue maxsrc = bnd.get("farfield").get(i);
                for (int ii = 0; ii < names.length; ii++) {
                    if (farfie.get(names[ii]).get(i).getPlain(1, 0).equals("1")) {
                        // A field element is used, add it to the max field element.
                        CoeffValue ffval = farfie.get(names[ii]).get(i);
                        maxsrc.set(k, 0, ffval.getPlain(0, 0));
                        maxsrc.set(k, 1, ff.getBoundaryExprs(this)[1]);
                        maxsrc.set(k, 2, ff.getBoundaryExprs(this)[2]);
                        maxsrc.set(k, 3, ffval.getPlain(3, 0));
                        for (int j = si; j < sdimmax; j++) {
                            bnd.get("symmetry"+sDims[j]).get(i).set(k, sym[j]);
                            bnd.get("symtype"+sDims[j]).get(i).set(k, symtyp[j]);
                        }
                        k++;
                    }
                }
            }
        }

        // Clears the stored coupling once its data has been moved into the boundary equation.
        setElemCpl(null);
    }


    /**
     * Migrates dimension names read from older files, according to the submode and the importer's
     * file version. A two-name list with an empty submode is extended with A component names,
     * using "Aphidr" out of plane in axisymmetric geometry. For old enough files, lists of five
     * then gain scE and scH, and lists of seven gain psi. For example, {"Ez","Hz"} with names x,
     * y, z can become {"Ez","Hz","Ax","Ay","Az","scEz","scHz","psi"}.
     */
    public String[] updateDim(Fem oldFem, String[] oldDims,
            String submode, ModelImporter imp) {
        FlVersion version = imp.getMivalioVersion();
        int oopidx = getSDim().outOfPlaneIndex();
        FlStringList ndims = new FlStringList();
        if (oldDims.length == 2) {
            if (submode.equals("")) {
                int[] i = getSDim().inPlaneIndices();
                ndims.addAll(oldDims);
                for (int k = 0; k < 2; k++)
                    ndims.setAt(2+i[k],
                        submode+"A"+getSDim().sDimCompute()[k]);
                ndims.setAt(2+oopidx, submode+(getSDim().isAxisymmetric()
                        ? "Aphidr" : "A"+getSDim().getOutOfPlane()));
            } else {
                ndims.addAll(oldDims);
            }
        } else if (oldDims.length == 1 && submode.equals("lm")
                && version != null && version.isMivalio32()
            && version.build() > 145 && version.build() < 186) {
            // One-name "lm" lists from a narrow range of builds gain a second name, "lm2def".
            ndims.addAll(new String[] {oldDims[0], "lm2def"});
        } else {
            ndims.addAll(oldDims);
        }

        // Older models lack the scattered field and gauge dims.
        if (submode.equals("")) {
            if (ndims.size() == 5
                    && version != null
                    && (version.isMivalio32OrOlder()
                    || (version.isMivalio33() && version.build() < 58))) {
                ndims.add("scE"+getSDim().getOutOfPlane());
                ndims.add("scH"+getSDim().getOutOfPlane());
            }
            if (ndims.size() == 7
                    && version != null
                    && (version.isMivalio32OrOlder()
                    || (version.isMivalio33() && version.build() < 446))) {
                ndims.add("psi");
            }
        }

        // Older models lack the weak constraint dims.
        if (ndims.size() == 2 && submode.equals("lm")
                && version != null
                && (version.isMivalio32OrOlder()
                || (version.isMivalio33() && version.build() < 446))) {
            // Two-name "lm" lists from older files gain the weak constraint defaults from index 2
            // onward, each with the suffix "def".
            String[] namesDef = getWeakConstrProp().defaultDim(getDim());
            for (int i = 2; i < namesDef.length; i++) {
                ndims.add(namesDef[i]+"def");
            }
        }

        // Replace the last weak constraint dim and add the missing one.
        if (ndims.size() == 4 && submode.equals("lm")
                && version != null
                && (version.isMivalio33()
                    && version.build() < 488)) {
            // For four-name "lm" lists, the last name is replaced by the second-to-last default
            // and the last default is appended, both with the suffix "def".
            String[] namesDef = getWeakConstrProp().defaultDim(getDim());
            ndims.set(ndims.size()-1, namesDef[namesDef.length-2]+"def");
            ndims.add(namesDef[namesDef.length-1]+"def");
        }

        // Strip the dr suffix from the dim names in older axisymmetric models.
        if (submode.equals("") && ndims.size() == 8
            && version != null
            && (version.isMivalio33OrOlder()
                    || (version.isMivalio34()
                            && version.build() < 264))
            && getSDim().isAxisymmetric()
            && imp.toGUI()) {
            // Removes every "dr" from the names at slots 0 and 1 and at the out-of-plane A slot,
            // turning "Aphidr" into "Aphi". New-to-old pairs are stored in oldDim, and
            // numberOfDimsChanged is set when any name changed.
            oldDim = new FlHashMap();
            int[] inds = {0,1, 2+oopidx};
            for (int i = 0; i < inds.length; i++) {
                String newName = FlStringUtil.strReplace(ndims.get(inds[i]), "dr", "");
                if (!newName.equals(ndims.get(inds[i]))) {
                    oldDim.put(newName, ndims.get(inds[i]));
                    ndims.set(inds[i], newName);
                }
            }
            numberOfDimsChanged = oldDim.size() > 0;
         }

        return ndims.toArray();
    }


    /**
     * Expands a single legacy dependent variable into the E/H pair. For "h2" and "e2" the old name
     * fills the H slot and "E" plus the out-of-plane name fills the first; otherwise the old name
     * is E and "H" plus the out-of-plane name fills the second. With out-of-plane "z", {"Hz"} and
     * "h2" give {"Ez","Hz"}. Lists of any other length are returned unchanged.
     */
    public String[] convertImportedDim(String[] oldDim, String oldSubType) {
        if (oldDim.length != 1) {
            return oldDim;
        }
        String[] newDim = new String[2];
        String outPlane = getSDim().getOutOfPlane();
        if (oldSubType.equals("h2") || oldSubType.equals("e2")) {
            newDim[0] = "E"+outPlane;
            newDim[1] = oldDim[0];
        } else {
            newDim[0] = oldDim[0];
            newDim[1] = "H"+outPlane;
        }
        return newDim;
    }


    protected void updateScalarVariables(XFemImporter imp) {
        // Delegates to UpdateModelUtil.updateOmegaToFrequency with "nu", the name defaultVar uses
        // for the frequency.
        UpdateModelUtil.updateOmegaToFrequency(this, "nu");
    }


    /**
     * True when the base class reports a change. It is also true for files older than one build
     * threshold that have weak constraints on, and for any file older than a later threshold
     * whatever its properties. Files without version information rely on the base answer alone.
     */
    public boolean numberOfDimsHaveChanged(XFemImporter imp) {
        if (super.numberOfDimsHaveChanged(imp)) return true;
        FlVersion version = imp.getMivalioVersion();
        if (version != null &&
           (version.isMivalio31Orolder() ||
           (version.isMivalio32() && version.build() < 233))
           && !getProp("weakconstr").equals("off")) return true;

        if (version != null &&
           (version.isMivalio32OrOlder() ||
           (version.isMivalio33() && version.build() < 457))) return true;
        return false;
    }


    /**
     * Starts from zero E and B vectors of three components each. Codes that are not TE harmonic,
     * eigen or transient set the in-plane E and the out-of-plane B. Codes that are not TM
     * harmonic, eigen or transient set the out-of-plane E and the in-plane B. Hybrid and scattered
     * codes therefore set all six components.
     */
    public ParticleForce[] getParticleForces() {
        String[] sDim = getSDim().getSDim();
        String formulation = getEquationFormulation();
        String[] E = FlApiUtil.zeroStringArray(3);
        String[] B = FlApiUtil.zeroStringArray(3);
        int[] i = getSDim().inPlaneIndices();
        int j = getSDim().outOfPlaneIndex();

        if (!formulation.equals(TE_EIG) && !formulation.equals(TE_HARM)
                && !formulation.equals(TE_TIME)) {
            E[i[0]] = getAssign("E"+sDim[i[0]]);
            E[i[1]] = getAssign("E"+sDim[i[1]]);
            B[j] = getAssign("B"+sDim[j]);
        }
        if (!formulation.equals(TM_EIG) && !formulation.equals(TM_HARM)
                && !formulation.equals(TM_TIME)) {
            E[j] = getAssign("E"+sDim[j]);
            B[i[0]] = getAssign("B"+sDim[i[0]]);
            B[i[1]] = getAssign("B"+sDim[i[1]]);
        }

        return new ParticleForce[] { new ParticleForceEm(this, E, B) };
    }


    /**
     * Marks the gauge property for reset when vector elements are used and the last shape entry
     * does not contain the last dim in quotes; with a last dim of "psi", the search string is
     * "'psi'". The cast relies on createApplProps having installed a DivergenceCondProp.
     */
    protected void finalUpdate(ModelImporter importer, Fem fem) {
        boolean isVec = Em_Util.usingVectorElems(this, getEqu(getSDimMax()));
        String[] discs = getShape(0);
        String[] dims = getDim();
        String d = "'" + dims[dims.length-1] + "'";
        DivergenceCondProp gaugeProp = (DivergenceCondProp)getProp("divcond");
        gaugeProp.setResetPending(isVec && discs[discs.length-1].indexOf(d) < 0);
    }


    /**
     * Applies to older axisymmetric files imported into the GUI, except TMT, and multiplies their
     * solutions by the first computed coordinate. Transient codes rescale dims[4]; the other codes
     * rescale dims[0] when isEfield and dims[1] when isHfield, so hybrid codes rescale both. A
     * failed command is reported to the importer instead of being thrown, and the method always
     * returns false.
     */
    public boolean updateAfterMeshextend(XFemImporter importer, String eigType, Fem fem) {
        // Solutions of older axisymmetric models are multiplied by the radial coordinate.
        FlVersion version = importer.getMivalioVersion();
        if (version != null
                && importer.toGUI()
                && (version.isMivalio33OrOlder()
                || (version.isMivalio34()
                        && version.build() < 264))
                && getSDim().isAxisymmetric()
                && !getEquationFormulation().equals(TM_TIME)) {
            try {
                XFem xfem = CoreUtil.getXFem();
                String[] dims = getDim();
                if (isTime()) {
                    FL.getCommandManager().execute(
                            new UpdateSolutionCommand(2,
                                                      xfem.getTag(), dims[4],
                                                      dims[4]+"*"+getSDim().sDimCompute()[0])
                    );
                } else {
                    if (isEfield()) {
                        FL.getCommandManager().execute(
                                new UpdateSolutionCommand(2,
                                                          xfem.getTag(), dims[0],
                                                          dims[0]+"*"+getSDim().sDimCompute()[0])
                        );
                    }
                    if (isHfield()) {
                        FL.getCommandManager().execute(
                                new UpdateSolutionCommand(2,
                                                          xfem.getTag(), dims[1],
                                                          dims[1]+"*"+getSDim().sDimCompute()[0])
                        );
                    }
                }
            } catch (FlException e) {
                importer.error(e.getMessage());
            }
        }
        return false;
    }
}
