/*
 * Defines a 2D application mode for waves travelling perpendicular to the modelling plane, where
 * four settings (analysis, field, solvefor, comps) reduce to one of twelve formulation codes.
 * Nearly every method branches on that code to choose the dependent variables, coefficient counts,
 * default properties, dialog tabs, equation descriptions and material expressions. Property
 * dependency callbacks recompute the code from a map of pending values, so the interface can react
 * before the properties themselves are stored. Import callbacks translate submode names, older
 * variable layouts and older eigenvalues into the current settings. globalCompute and
 * applyBoundaryConversions rewrite boundary coefficients once the geometry or the formulation
 * changes.
 */
package com.mivalio.em;

import com.mivalio.api.BackComp_ElemDefaultProp;
import com.mivalio.api.BackComp_ElemInfo;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.Em_Util;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.ElemDefaultProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.parser.ParsedModelNode;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class PerpendicularWaves extends RfApplMode {
    /**
     * The twelve codes that formulation() can return. A "BETA" suffix marks mode analysis and a
     * "K0" suffix marks eigenfrequency analysis. The methods compare against string literals
     * rather than these constants, so changing a constant's value would not change any branch.
     */
    public static final String TE_MODE = "TEBETA";
    public static final String TE_EIG = "TEK0";
    public static final String TM_MODE = "TMBETA";
    public static final String TM_EIG = "TMK0";
    public static final String E2_MODE = "E2BETA";
    public static final String E2_EIG = "E2K0";
    public static final String E3_MODE = "E3BETA";
    public static final String E3_EIG = "E3K0";
    public static final String H2_MODE = "H2BETA";
    public static final String H2_EIG = "H2K0";
    public static final String H3_MODE = "H3BETA";
    public static final String H3_EIG = "H3K0";
    /**
     * Set to true only by setPropsFromSubmode when the imported submode is "e2" and an elemdefault
     * property exists. Read back through madeFromFixedModeIndex().
     */
    private boolean madeFromFixedModeIndex;
    /**
     * Holds solvefor + comps + analysis as read by fetchPropertiesAtImport for hybrid (TETM)
     * imports, for example "H" + "3" + "mode" = "H3mode". updateDim compares it against "H3mode"
     * and "E3mode" to decide which in-plane slots to refill.
     */
    private String importProp;

    /**
     * Both constructors begin with no import state: the flag is cleared and importProp is empty,
     * so updateDim matches neither special case until an import sets it.
     */
    public PerpendicularWaves(ApplModeArgs args) {
        super(args, 2);
        this.madeFromFixedModeIndex = false;
        this.importProp = "";
    }

    public PerpendicularWaves(EmptyApplModeArgs args) {
        super(args, 2);
        this.madeFromFixedModeIndex = false;
        this.importProp = "";
    }

    /**
     * Same result as isModeAnalysis: true for the six BETA codes.
     */
    public boolean isHarmonic() {
        return this.isModeAnalysis();
    }

    /**
     * True exactly for the six K0 codes. Because formulation() always yields one of the twelve
     * codes, this is the complement of isModeAnalysis.
     */
    public boolean isEigen() {
        String formulation = this.getEquationFormulation();
        return formulation.equals("TEK0") || formulation.equals("TMK0") || formulation.equals("E2K0") || formulation.equals("E3K0") || formulation.equals("H2K0") || formulation.equals("H3K0");
    }

    public boolean isTime() {
        return false;
    }

    public boolean isScattering() {
        return false;
    }

    /**
     * TM counts as an E-field formulation because its only dependent variable is the out-of-plane
     * E component (see defaultDim). TE, H2 and H3 form the H-field set in isHfield, so each code
     * falls in exactly one of the two sets.
     */
    public boolean isEfield() {
        String formulation = this.getEquationFormulation();
        return formulation.equals("TMBETA") || formulation.equals("E2BETA") || formulation.equals("E3BETA") || formulation.equals("TMK0") || formulation.equals("E2K0") || formulation.equals("E3K0");
    }

    public boolean isHfield() {
        String formulation = this.getEquationFormulation();
        return formulation.equals("TEBETA") || formulation.equals("H2BETA") || formulation.equals("H3BETA") || formulation.equals("TEK0") || formulation.equals("H2K0") || formulation.equals("H3K0");
    }

    public boolean gaugeFixing() {
        return this.threeCompEquation() && false;
    }

    /**
     * All four conditions must hold. The property lookups can return null, and the null checks
     * come first so a missing property gives false instead of a dereference.
     */
    public boolean vectorWeakConstraints() {
        ApplProp vecWeakConstr = this.getProp("vecweakconstr");
        ApplProp weakConstr = this.getProp("weakconstr");
        return weakConstr != null && vecWeakConstr != null && this.threeCompEquation() && !weakConstr.equals("off") && vecWeakConstr.equals("on");
    }

    /**
     * TE codes and TM codes each get their own name. All four hybrid codes (E2, E3, H2, H3, in
     * both analyses) share the hybrid name.
     */
    public String getName() {
        String formulation = this.getEquationFormulation();
        String name;
        if (!formulation.equals("TEBETA") && !formulation.equals("TEK0")) {
            if (!formulation.equals("TMBETA") && !formulation.equals("TMK0")) {
                name = "Perpendicular_Hybrid-Mode_Waves";
            } else {
                name = "Perpendicular_TM_Waves";
            }
        } else {
            name = "Perpendicular_TE_Waves";
        }

        return name;
    }

    public String getForm() {
        return "coefficient";
    }

    /**
     * Builds the dependent-variable names from the in-plane coordinate names and the out-of-plane
     * name. For example, with in-plane x, y and out-of-plane z: TE gives Hz, TM gives Ez, E2 gives
     * Ex, Ey, and H3 gives Hx, Hy, hz. The final else covers the H3 codes. "psi" is appended last
     * whenever divOn() holds.
     */
    public String[] defaultDim(int edim) {
        FlStringList list = new FlStringList();
        String outOfPlane = this.getSDim().getOutOfPlane();
        String[] sDims = this.getSDim().sDimCompute();
        String formulation = this.getEquationFormulation();
        if (!formulation.equals("TEBETA") && !formulation.equals("TEK0")) {
            if (!formulation.equals("TMBETA") && !formulation.equals("TMK0")) {
                if (!formulation.equals("E2BETA") && !formulation.equals("E2K0")) {
                    if (!formulation.equals("H2BETA") && !formulation.equals("H2K0")) {
                        if (!formulation.equals("E3BETA") && !formulation.equals("E3K0")) {
                            list.addAll(new String[]{"H" + sDims[0], "H" + sDims[1], "h" + outOfPlane});
                        } else {
                            list.addAll(new String[]{"E" + sDims[0], "E" + sDims[1], "e" + outOfPlane});
                        }
                    } else {
                        list.addAll(new String[]{"H" + sDims[0], "H" + sDims[1]});
                    }
                } else {
                    list.addAll(new String[]{"E" + sDims[0], "E" + sDims[1]});
                }
            } else {
                list.addAll(new String[]{"E" + outOfPlane});
            }
        } else {
            list.addAll(new String[]{"H" + outOfPlane});
        }

        if (this.divOn()) {
            list.add("psi");
        }

        return list.toArray();
    }

    /**
     * Returns 1 for the scalar TE/TM codes and 2 for the two-component codes. Three-component
     * codes get 3, or 4 when divOn() adds the psi variable, matching the extra entry defaultDim
     * appends for them.
     */
    public int getCoeffDims(int edim) {
        String formulation = this.getEquationFormulation();
        if (!formulation.equals("TEBETA") && !formulation.equals("TEK0") && !formulation.equals("TMBETA") && !formulation.equals("TMK0")) {
            if (this.twoCompEquation()) {
                return 2;
            } else {
                return this.divOn() ? 4 : 3;
            }
        } else {
            return 1;
        }
    }

    /**
     * Fills a fixed nine-slot layout: slots 0–2 hold the E components, 3–5 the H components, 6 the
     * lowercase e and 7 the lowercase h out-of-plane names, and 8 psi. Only the slots of the
     * active formulation are overwritten from dims; the rest keep their generated names. For
     * example, H3 with dims {a, b, c} writes slots 3, 4 and 7.
     */
    public String[] addDimVars(String[] dims) {
        String[] sDims = this.getSDim().sDimCompute();
        String outOfPlane = this.getSDim().getOutOfPlane();
        String[] allDims = new String[]{"E" + sDims[0], "E" + sDims[1], "E" + outOfPlane, "H" + sDims[0], "H" + sDims[1], "H" + outOfPlane, "e" + outOfPlane, "h" + outOfPlane, "psi"};
        String formulation = this.getEquationFormulation();
        if (!formulation.equals("TEBETA") && !formulation.equals("TEK0")) {
            if (!formulation.equals("TMBETA") && !formulation.equals("TMK0")) {
                if (!formulation.equals("E2BETA") && !formulation.equals("E2K0")) {
                    if (!formulation.equals("H2BETA") && !formulation.equals("H2K0")) {
                        if (!formulation.equals("E3BETA") && !formulation.equals("E3K0")) {
                            if (formulation.equals("H3BETA") || formulation.equals("H3K0")) {
                                allDims[3] = dims[0];
                                allDims[4] = dims[1];
                                allDims[7] = dims[2];
                            }
                        } else {
                            allDims[0] = dims[0];
                            allDims[1] = dims[1];
                            allDims[6] = dims[2];
                        }
                    } else {
                        allDims[3] = dims[0];
                        allDims[4] = dims[1];
                    }
                } else {
                    allDims[0] = dims[0];
                    allDims[1] = dims[1];
                }
            } else {
                allDims[2] = dims[0];
            }
        } else {
            allDims[5] = dims[0];
        }

        if (this.divOn()) {
            // With divOn(), the last entry of dims is taken as the psi name, so callers must pass
            // psi last, as defaultDim produces it.
            allDims[allDims.length - 1] = dims[dims.length - 1];
        }

        return allDims;
    }

    /**
     * Nine entries matched by position to the nine-slot layout of addDimVars; the two must change
     * together.
     */
    public int[] getWeakDimList() {
        return new int[]{-1, -2, 3, -1, -2, 3, 3, 3, 0};
    }

    /**
     * A new mode starts with the hybrid mode-analysis preset, whose eigenvalue type is the
     * effective mode index.
     */
    public ApplProp[] defaultApplProp() {
        return this.hybridModeProps();
    }

    private ApplProp[] teModeProps() {
        return this.buildProps("mode", "TE", "modeind");
    }

    private ApplProp[] tmModeProps() {
        return this.buildProps("mode", "TM", "modeind");
    }

    private ApplProp[] hybridModeProps() {
        return this.buildProps("mode", "TETM", "modeind");
    }

    private ApplProp[] teEigenProps() {
        return this.buildProps("eigen", "TE", "freq");
    }

    private ApplProp[] tmEigenProps() {
        return this.buildProps("eigen", "TM", "freq");
    }

    private ApplProp[] hybridEigenProps() {
        return this.buildProps("eigen", "TETM", "freq");
    }

    /**
     * Shared by the six preset methods, which differ only in analysis, field and eigenvalue type.
     * Returns six properties in a fixed order. The disable rules registered here hide settings
     * that formulation() ignores: for TE and TM it never reads solvefor or comps.
     */
    private ApplProp[] buildProps(String analysis, String field, String eigType) {
        ApplProp analysisProp = new AnalysisTypeProp(analysis);
        ApplProp fieldProp = new FieldTypeProp2(field);
        WaveSpecProp waveSpecProp = new WaveSpecProp();
        // Solving for H is the default whenever the field is hybrid.
        SolveForEHProp solveForProp = new SolveForEHProp("H");
        ApplProp compsProp = new FieldComponentsProp();
        // The names and labels are parallel arrays. The last argument selects the initial type:
        // "modeind" for mode presets and "freq" for eigen presets.
        EigTypeProp eigTypeProp = new EigTypeProp(new String[]{"lambda", "freq", "modeind", "propconst"}, new String[]{"Eigenvalue", "Eigenfrequency", "Effective_mode_index", "Propagation_constant"}, eigType);
        analysisProp.disableProp("eigen", new String[]{"inputvar"});
        fieldProp.disableProp("TE", new String[]{"solvefor", "comps", "divcond", "vecweakconstr"});
        fieldProp.disableProp("TM", new String[]{"solvefor", "comps", "divcond", "vecweakconstr"});
        compsProp.disableProp("2", new String[]{"divcond", "weakconstr", "vecweakconstr"});
        return new ApplProp[]{analysisProp, fieldProp, waveSpecProp, solveForProp, compsProp, eigTypeProp};
    }

    /**
     * Returns true when the given value of the named property must be unavailable under the
     * settings in props. Only elemdefault, eigtype and vecweakconstr are handled; every other name
     * returns false. The formulation is recomputed from the map instead of the stored properties,
     * so the answer follows values the user has not yet applied.
     */
    public boolean disableProp(String name, String value, HashMap props) {
        if (!name.equals("elemdefault") && !name.equals("eigtype") && !name.equals("vecweakconstr")) {
            return false;
        }
        String formulation = this.formulation((String)props.get("analysis"), (String)props.get("field"), (String)props.get("solvefor"), (String)props.get("comps"));
        if (name.equals("elemdefault")) {
            // Scalar and two-component codes reject the vector element names listed in
            // PerpendicularWavesElemInfo.vectorShortDescr. Three-component codes reject the
            // Lag1–Lag5 names.
            if ((formulation.equals("TEK0") || formulation.equals("TEBETA") || formulation.equals("TMK0") || formulation.equals("TMBETA") || formulation.equals("H2K0") || formulation.equals("H2BETA") || formulation.equals("E2K0") || formulation.equals("E2BETA")) && FlStringUtil.contains(PerpendicularWavesElemInfo.vectorShortDescr, value)) {
                return true;
            }

            if ((formulation.equals("H3K0") || formulation.equals("H3BETA") || formulation.equals("E3K0") || formulation.equals("E3BETA")) && FlStringUtil.contains(new String[]{"Lag1", "Lag2", "Lag3", "Lag4", "Lag5"}, value)) {
                return true;
            }
        } else if (name.equals("eigtype")) {
            // Eigenfrequency codes cannot use the mode-index or propagation-constant types, and
            // mode codes cannot use "freq". "lambda" is never disabled here.
            if (FlStringUtil.contains(new String[]{"TEK0", "TMK0", "H2K0", "H3K0", "E2K0", "E3K0"}, formulation) && (value.equals("modeind") || value.equals("propconst"))) {
                return true;
            }

            if (FlStringUtil.contains(new String[]{"TEBETA", "TMBETA", "H2BETA", "H3BETA", "E2BETA", "E3BETA"}, formulation) && value.equals("freq")) {
                return true;
            }
        } else if (name.equals("vecweakconstr") && ((String)props.get("weakconstr")).equals("off")) {
            return true;
        }

        return false;
    }

    /**
     * Returns null for names other than elemdefault and eigtype, and for any case no branch
     * matches. The eigtype defaults ("freq" for K0 codes and "modeind" for BETA codes) are exactly
     * the values disableProp leaves enabled for the same code.
     */
    public String propDefault(String name, HashMap props) {
        String value = null;
        if (!name.equals("elemdefault") && !name.equals("eigtype")) {
            return value;
        } else {
            String formulation = this.formulation((String)props.get("analysis"), (String)props.get("field"), (String)props.get("solvefor"), (String)props.get("comps"));
            if (name.equals("elemdefault")) {
                // Scalar and two-component codes default to "Lag2", and three-component codes
                // default to "Vec2_lag2".
                if (!formulation.equals("TEK0") && !formulation.equals("TEBETA") && !formulation.equals("TMK0") && !formulation.equals("TMBETA") && !formulation.equals("H2K0") && !formulation.equals("H2BETA") && !formulation.equals("E2K0") && !formulation.equals("E2BETA")) {
                    if (formulation.equals("H3K0") || formulation.equals("H3BETA") || formulation.equals("E3K0") || formulation.equals("E3BETA")) {
                        value = "Vec2_lag2";
                    }
                } else {
                    value = "Lag2";
                }
            } else if (name.equals("eigtype")) {
                if (FlStringUtil.contains(new String[]{"TEK0", "TMK0", "H2K0", "H3K0", "E2K0", "E3K0"}, formulation)) {
                    value = "freq";
                } else if (FlStringUtil.contains(new String[]{"TEBETA", "TMBETA", "H2BETA", "H3BETA", "E2BETA", "E3BETA"}, formulation)) {
                    value = "modeind";
                }
            }

            return value;
        }
    }

    public ApplProp getAnalysisProp() {
        return this.getProp("analysis");
    }

    /**
     * The factory receives one dimension, one below the maximum space dimension. That is the
     * boundary level used with getEqu elsewhere in this class.
     */
    protected WeakConstrProp getWeakConstrProp() {
        return new PerpendicularWavesElemFactory(new int[]{this.getSDimMax() - 1}, this);
    }

    /**
     * Off by default. needElementReset returns true, so changing the setting is reported as
     * needing an element reset.
     */
    public ApplProp getVecWeakConstrProp() {
        return new ApplProp("vecweakconstr", "Vector_element_constraint", new String[]{"off", "on"}, new String[]{"Off", "On"}, "off") {
            public boolean needElementReset() {
                return true;
            }
        };
    }

    /**
     * Picks four strings from the eigenvalue type. "freq" uses the nu/nuinv assignments and
     * "propconst" uses beta/betainv. "modeind", and any other value not matched above, falls
     * through to neff/neffinv.
     */
    public String[] getLambdaInfo() {
        ApplProp eigType = this.getProp("eigtype");
        String[] info;
        if (eigType.equals("lambda")) {
            info = EigTypeProp.EIGVALUE_LAMBDAINFO;
        } else if (eigType.equals("freq")) {
            info = new String[]{"Eigenfrequency", "Eigenfrequency", this.getAssign("nu"), this.getAssign("nuinv")};
        } else if (eigType.equals("propconst")) {
            info = new String[]{"Eigenvalue", "Propagation_constant", this.getAssign("beta"), this.getAssign("betainv")};
        } else {
            info = new String[]{"Eigenvalue", "Effective_mode_index", this.getAssign("neff"), this.getAssign("neffinv")};
        }

        return info;
    }

    /**
     * Offers entries only for sdim 2 in "2D"; any other combination returns an empty array. The
     * tree has one group, three field nodes whose parent tag is the group's "perp_waves", and six
     * analysis leaves that name a field node as parent. The returned array lists parents before
     * their children.
     */
    public ModNavNode[] getModNavNodes(int sdim, String space) {
        if (sdim == 2 && space.equals("2D")) {
            // Eigenfrequency entries get the eigen solver with complex functions enabled. Mode
            // entries share one defaults object that also sets a shift of "1".
            GuiDefaults eigenDefaults = new GuiDefaults();
            eigenDefaults.setSolver("eig");
            eigenDefaults.getSolverDefaults().init("complexfun", "on");
            GuiDefaults modeDefaults = new GuiDefaults();
            modeDefaults.setSolver("eig");
            modeDefaults.getSolverDefaults().init("shift", "1");
            modeDefaults.getSolverDefaults().init("complexfun", "on");
            // The second argument of each leaf is its parent's tag. For example, "perp_waves_TE"
            // is the tag created for teNode further down.
            NewApplNode teModeNode = new NewApplNode(this.teModeProps(), "perp_waves_TE_mode", "perp_waves_TE", "Mode_analysis", (String)null, "perpTEwave_mode_descr");
            teModeNode.setGuiDefaults(modeDefaults);
            NewApplNode tmModeNode = new NewApplNode(this.tmModeProps(), "perp_waves_TM_mode", "perp_waves_TM", "Mode_analysis", (String)null, "perpTMwave_mode_descr");
            tmModeNode.setGuiDefaults(modeDefaults);
            NewApplNode hybridModeNode = new NewApplNode(this.hybridModeProps(), "perp_waves_hybrid_mode", "perp_waves_hybrid", "Mode_analysis", (String)null, "perphybridwave_mode_descr");
            hybridModeNode.setGuiDefaults(modeDefaults);
            NewApplNode teEigenNode = new NewApplNode(this.teEigenProps(), "perp_waves_TE_eigen", "perp_waves_TE", "Eigenfrequency_analysis", (String)null, "perpTEwave_eigen_descr");
            teEigenNode.setGuiDefaults(eigenDefaults);
            NewApplNode tmEigenNode = new NewApplNode(this.tmEigenProps(), "perp_waves_TM_eigen", "perp_waves_TM", "Eigenfrequency_analysis", (String)null, "perpTMwave_eigen_descr");
            tmEigenNode.setGuiDefaults(eigenDefaults);
            NewApplNode hybridEigenNode = new NewApplNode(this.hybridEigenProps(), "perp_waves_hybrid_eigen", "perp_waves_hybrid", "Eigenfrequency_analysis", (String)null, "perphybridwave_eigen_descr");
            hybridEigenNode.setGuiDefaults(eigenDefaults);
            // The three field-level entries use the mode-analysis presets, so choosing the field
            // entry itself behaves like its mode-analysis child.
            NewApplNode teNode = new NewApplNode(this.teModeProps(), "perp_waves_TE", "perp_waves", "TE_Waves", "modnav_perp_te_waves.gif", "perpwaveTE_descr");
            teNode.setGuiDefaults(modeDefaults);
            NewApplNode tmNode = new NewApplNode(this.tmModeProps(), "perp_waves_TM", "perp_waves", "TM_Waves", "modnav_perp_tm_waves.gif", "perpwaveTM_descr");
            tmNode.setGuiDefaults(modeDefaults);
            NewApplNode hybridNode = new NewApplNode(this.hybridModeProps(), "perp_waves_hybrid", "perp_waves", "Hybrid-Mode_Waves", "modnav_perp_hybrid_waves.gif", "perpwavehybrid_descr");
            hybridNode.setGuiDefaults(modeDefaults);
            GroupNode groupNode = new GroupNode("perp_waves", "rfmodule", "Perpendicular_Waves", null, "perpwave_descr", 2);
            return new ModNavNode[]{groupNode, teNode, tmNode, hybridNode, teModeNode, teEigenNode, tmModeNode, tmEigenNode, hybridModeNode, hybridEigenNode};
        } else {
            return new ModNavNode[0];
        }
    }

    public ElemInfo elemInfo() {
        return new PerpendicularWavesElemInfo(this);
    }

    /**
     * The override records the raw imported value before any mapping. When the import targets the
     * GUI, a value that lowercases to "vec_lag1" (for example "VEC_LAG1" or "Vec_lag1" set by
     * setPropsFromSubmode) becomes "Vec1_lag1". Every other value passes through unchanged.
     */
    protected ElemDefaultProp getElemDefaultProp(ElemInfo info, String defaultValue) {
        return new BackComp_ElemDefaultProp((BackComp_ElemInfo)info, defaultValue) {
            protected String updateValues(XFemImporter importer, String value) {
                this.setImportValue(value);
                return importer.toGUI() && value.toLowerCase().equals("vec_lag1") ? "Vec1_lag1" : value;
            }
        };
    }

    /**
     * TE codes give "rfwev", TM codes give "rfwhv", and all hybrid codes give "rfwv".
     */
    public String defaultAbbrev() {
        String formulation = this.getEquationFormulation();
        return !formulation.equals("TEBETA") && !formulation.equals("TEK0") ? (!formulation.equals("TMBETA") && !formulation.equals("TMK0") ? "rfwv" : "rfwhv") : "rfwev";
    }

    /**
     * Defines the two vacuum constants for every formulation. Mode analysis also needs an input
     * frequency or free-space wavelength, depending on isNuInput(). Eigenfrequency analysis
     * instead takes a propagation constant beta.
     */
    public Variables defaultVar() {
        Variables variables = new Variables();
        variables.set("epsilon0", "8.854187817e-12", "Permittivity_of_vacuum");
        variables.set("mu0", "4*pi*1e-7", "Permeability_of_vacuum");
        variables.setDimension("epsilon0", "permittivity");
        variables.setDimension("mu0", "electric permeability");
        if (this.isModeAnalysis()) {
            if (this.isNuInput()) {
                variables.set("nu", "1e9", "Frequency");
                variables.setDimension("nu", "frequency");
            } else {
                variables.set("lambda0", "0.3", "Free_space_wavelength");
                variables.setDimension("lambda0", "length");
            }
        } else {
            variables.set("beta", "30", "Propagation_constant");
            variables.setDimension("beta", "propagation constant");
        }

        // psi0 exists only when the divergence variable is active in a three-component form. Its
        // dimension follows whether E or H is solved for.
        if (this.divOn() && this.threeCompEquation()) {
            variables.set("psi0", this.getAssign("psi0_guess"), "Gauge_fixing_variable_scaling");
            variables.setDimension("psi0", this.isEfield() ? "electric field/length" : "current density");
        }

        return variables;
    }

    /**
     * The array is indexed by entity level: index 2 holds the PerpendicularWaves_Equ object, 1 the
     * _Bnd object and 0 the _Pnt object.
     */
    public ApplEqu[] applEqu(AppSpec spec) {
        ApplEqu[] equs = new ApplEqu[3];
        equs[2] = new PerpendicularWaves_Equ(this, spec);
        equs[1] = new PerpendicularWaves_Bnd(this, spec);
        equs[0] = new PerpendicularWaves_Pnt(this, spec);
        return equs;
    }

    public AppSpec appSpec() {
        return new PerpendicularWaves_Spec(this.getNSDims(), this.getDim().length);
    }

    /**
     * Returns the boundary level and the subdomain level, in that order.
     */
    public int[] getEquDlgDims() {
        int sDimMax = this.getSDimMax();
        return new int[]{sDimMax - 1, sDimMax};
    }

    /**
     * nComps is 1 for the TE/TM codes and 3 for all hybrid codes, two-component ones included. It
     * is passed as both size arguments of the physics tab.
     */
    public EquDlgTab[] getEquTabs(int edim, EquDlg dlg) {
        int nsDims = this.getNSDims();
        String[] dims = this.getEqu(nsDims).dimCompute();
        String formulation = this.getEquationFormulation();
        int nComps;
        if (!formulation.equals("TEK0") && !formulation.equals("TEBETA") && !formulation.equals("TMK0") && !formulation.equals("TMBETA")) {
            nComps = 3;
        } else {
            nComps = 1;
        }

        EquTab[] tabs;
        // At subdomain level the array has 4 slots for three-component forms (physics, PML, init,
        // element) and 3 otherwise. Init and element are placed at length-2 and length-1, so they
        // land last in both cases. For example, with 4 slots the init tab goes to slot 2 and the
        // element tab to slot 3.
        if (edim == nsDims) {
            tabs = new EquTab[this.threeCompEquation() ? 4 : 3];
            tabs[0] = new ElectromagneticWavesEquTab(dlg, this, this.isModeAnalysis() || this.threeCompEquation(), nComps, nComps, false, "coefficients_tab", "Physics");
            if (this.threeCompEquation()) {
                tabs[1] = new ScalingTab(dlg, this, "pml_tab", "PML", "", "PML");
            }

            tabs[tabs.length - 2] = new InitEquTab(dlg, this, dims);
            tabs[tabs.length - 1] = new ElemEquTab(dlg, this, nsDims);
        } else if (this.threeCompEquation()) {
            tabs = new EquTab[]{new PerpendicularWaves_BndTab(dlg, this), new ElectromagneticWavesEquTab(dlg, this, true, 3, 3, true, "impedance_tab", "Material_Properties")};
        } else if (nComps != 1 && this.twoCompEquation()) {
            tabs = new EquTab[]{new PerpendicularWaves_BndTab(dlg, this)};
        } else {
            tabs = new EquTab[]{new ElectromagneticWavesEigenBndTab(dlg, this, !this.isHfield(), this.isHfield())};
        }

        return tabs;
    }

    /**
     * The subdomain level gets the equation description built from the angle symbol of the
     * out-of-plane name, the in-plane pair such as "x,y", and a lambda-prefixed symbol. Every
     * other level gets the boundary description.
     */
    public EquDescription getEquDescription(int edim, EquDlg dlg) {
        int sDimMax = this.getSDimMax();
        String[] sDims = this.getSDim().sDimCompute();
        String outOfPlane = this.getSDim().getOutOfPlane();
        String phi = SDim.getPhi(outOfPlane);
        return (sDimMax == edim ? new PerpendicularWaves_EquDescr(this, dlg, this.getEquationFormulation(), phi, sDims[0] + "," + sDims[1], "\u03bb" + phi) : new PerpendicularWaves_BndDescr(this, dlg, this.getEquationFormulation(), true));
    }

    public boolean isModeAnalysis() {
        String formulation = this.getEquationFormulation();
        return formulation.equals("TEBETA") || formulation.equals("TMBETA") || formulation.equals("E2BETA") || formulation.equals("E3BETA") || formulation.equals("H2BETA") || formulation.equals("H3BETA");
    }

    /**
     * TE and TM codes are neither two- nor three-component, so code that only checks these two
     * methods treats them as a third case.
     */
    public boolean twoCompEquation() {
        String formulation = this.getEquationFormulation();
        return formulation.equals("E2K0") || formulation.equals("E2BETA") || formulation.equals("H2K0") || formulation.equals("H2BETA");
    }

    public boolean threeCompEquation() {
        String formulation = this.getEquationFormulation();
        return formulation.equals("E3K0") || formulation.equals("E3BETA") || formulation.equals("H3K0") || formulation.equals("H3BETA");
    }

    /**
     * Each dependent-variable name prefixed with "t" (for example "tHz" for "Hz") is entered in
     * noassign with itself as value. Hybrid codes also enter the curl variable names reported by
     * Em_Util. These entries are made before the variable data is built.
     */
    public VarData varData(Fem fem, int[] ind, boolean update) {
        String[] dims = this.getDim();

        for(int k = 0; k < dims.length; ++k) {
            this.noassign.put("t" + dims[k], "t" + dims[k]);
        }

        String formulation = this.getEquationFormulation();
        if (!formulation.equals("TEBETA") && !formulation.equals("TEK0") && !formulation.equals("TMBETA") && !formulation.equals("TMK0")) {
            String[] curlVars = Em_Util.curlVariables(this, this.getEqu(this.getSDimMax()), 0, 1);

            for(int k = 0; k < curlVars.length; ++k) {
                this.noassign.put(curlVars[k], curlVars[k]);
            }
        }

        return new PerpendicularWaveVariables(fem, this, update);
    }

    /**
     * analysis and comps may be missing and are passed as null, which formulation() replaces with
     * defaults. field and solvefor are dereferenced directly, so they must exist.
     */
    public String getEquationFormulation() {
        ApplProp analysis = this.getProp("analysis");
        ApplProp comps = this.getProp("comps");
        return this.formulation(analysis != null ? analysis.get() : null, this.getProp("field").get(), this.getProp("solvefor").get(), comps != null ? comps.get() : null);
    }

    /**
     * Null analysis becomes "mode" and null comps becomes "3". Any analysis other than "mode"
     * yields a K0 code, any solveFor other than "E" yields an H code, and any comps other than "2"
     * yields a three-component code. Example: field "TETM", solveFor "E", comps "2", analysis
     * "eigen" gives "E2K0".
     */
    private String formulation(String analysis, String field, String solveFor, String comps) {
        if (analysis == null) {
            analysis = "mode";
        }

        if (comps == null) {
            comps = "3";
        }

        String formulation;
        if (field.equals("TE")) {
            formulation = analysis.equals("mode") ? "TEBETA" : "TEK0";
        } else if (field.equals("TM")) {
            formulation = analysis.equals("mode") ? "TMBETA" : "TMK0";
        } else if (solveFor.equals("E")) {
            formulation = comps.equals("2") ? (analysis.equals("mode") ? "E2BETA" : "E2K0") : (analysis.equals("mode") ? "E3BETA" : "E3K0");
        } else {
            formulation = comps.equals("2") ? (analysis.equals("mode") ? "H2BETA" : "H2K0") : (analysis.equals("mode") ? "H3BETA" : "H3K0");
        }

        return formulation;
    }

    /**
     * Converts boundary conditions twice. First the boundary equation is converted using the
     * boundary and border indices from FlApiUtil. Then the pair equation is converted with an
     * empty first index row and a range over its length as the second row. Returns a two-element
     * array left at false.
     */
    public boolean[] propConvert(Fem fem, HashMap oldProps) {
        this.applyBoundaryConversions(this.getEqu(this.getSDimMax() - 1), FlApiUtil.boundariesAndBorders(fem, this), oldProps);
        ApplEqu pairEqu = this.getPairEqu(this.getSDimMax() - 1);
        int[][] bndIndices = new int[2][0];
        bndIndices[1] = FlArrayUtil.range(0, 1, pairEqu.length() - 1);
        this.applyBoundaryConversions(pairEqu, bndIndices, oldProps);
        return new boolean[2];
    }

    // Maps boundary condition types valid for the previous formulation to ones valid for the current formulation.
    private void applyBoundaryConversions(ApplEqu equ, int[][] bndIndices, HashMap oldProps) {
        // All six arrays start empty, so a pair of formulations that no block below matches
        // converts nothing. That includes an unchanged formulation.
        String[] borderFrom = new String[0];
        String[] borderTo = new String[0];
        String[] bndFrom = new String[0];
        String[] bndTo = new String[0];
        String[] unusedFrom = new String[0];
        String[] unusedTo = new String[0];
        String[] dims = this.getEqu(this.getSDimMax()).dimCompute();
        int length = equ.length();
        int[] ind = equ.getInd();
        Coeff type = equ.get("type");
        String formulation = this.getEquationFormulation();
        String oldFormulation = this.formulation((String)oldProps.get("analysis"), (String)oldProps.get("field"), (String)oldProps.get("solvefor"), (String)oldProps.get("comps"));
        // Boundary defaults are reset and the assignments of the subdomain dependent variables are
        // cleared before any condition is rewritten.
        equ.defaults(this.getSDim());

        int next;
        for(next = 0; next < dims.length; ++next) {
            this.unSetAssign(dims[next]);
        }

        // bndFrom/bndTo apply to the first index row, borderFrom/borderTo to the second, and
        // unusedFrom/unusedTo to conditions not in use. oldFormulation has a single value and the
        // inner tests exclude one another, so at most one block assigns these arrays. Example: old
        // TEBETA and new E2K0 turns boundary "H0" into "E0", border "H0" into "cont", and unused
        // "H0" into "E0".
        if (oldFormulation.equals("TEK0") || oldFormulation.equals("TEBETA")) {
            if (formulation.equals("H2K0") || formulation.equals("H2BETA")) {
                bndFrom = new String[]{"E0"};
                bndTo = new String[]{"H0"};
                borderFrom = new String[]{"H0"};
                borderTo = new String[]{"cont"};
                unusedFrom = new String[]{"E0"};
                unusedTo = new String[]{"H0"};
            }

            if (formulation.equals("TMK0") || formulation.equals("TMBETA") || formulation.equals("E3K0") || formulation.equals("E3BETA")) {
                borderFrom = new String[]{"H0"};
                borderTo = new String[]{"cont"};
            }

            if (formulation.equals("E2K0") || formulation.equals("E2BETA")) {
                bndFrom = new String[]{"H0"};
                bndTo = new String[]{"E0"};
                borderFrom = new String[]{"H0"};
                borderTo = new String[]{"cont"};
                unusedFrom = new String[]{"H0"};
                unusedTo = new String[]{"E0"};
            }
        }

        if ((oldFormulation.equals("H2K0") || oldFormulation.equals("H2BETA")) && (formulation.equals("E2K0") || formulation.equals("E2BETA"))) {
            bndFrom = new String[]{"H0"};
            bndTo = new String[]{"E0"};
            unusedFrom = new String[]{"H0"};
            unusedTo = new String[]{"E0"};
        }

        if (oldFormulation.equals("TMK0") || oldFormulation.equals("TMBETA")) {
            if (formulation.equals("TEK0") || formulation.equals("TEBETA") || formulation.equals("H3K0") || formulation.equals("H3BETA")) {
                borderFrom = new String[]{"E0"};
                borderTo = new String[]{"cont"};
            }

            if (formulation.equals("H2K0") || formulation.equals("H2BETA")) {
                bndFrom = new String[]{"E0"};
                bndTo = new String[]{"H0"};
                borderFrom = new String[]{"E0"};
                borderTo = new String[]{"cont"};
                unusedFrom = new String[]{"E0"};
                unusedTo = new String[]{"H0"};
            }

            if (formulation.equals("E2K0") || formulation.equals("E2BETA")) {
                bndFrom = new String[]{"H0"};
                bndTo = new String[]{"E0"};
                borderFrom = new String[]{"E0"};
                borderTo = new String[]{"cont"};
                unusedFrom = new String[]{"H0"};
                unusedTo = new String[]{"E0"};
            }
        }

        if ((oldFormulation.equals("E2K0") || oldFormulation.equals("E2BETA")) && (formulation.equals("H2K0") || formulation.equals("H2BETA"))) {
            bndFrom = new String[]{"E0"};
            bndTo = new String[]{"H0"};
            unusedFrom = new String[]{"E0"};
            unusedTo = new String[]{"H0"};
        }

        // Leaving a three-component E form maps the extra condition types ("Js", "SC", "IM", and
        // "sIM" on borders) onto the nearest condition the new form accepts.
        if (oldFormulation.equals("E3K0") || oldFormulation.equals("E3BETA")) {
            if (formulation.equals("TEK0") || formulation.equals("TEBETA")) {
                bndFrom = new String[]{"Js", "SC", "IM"};
                bndTo = new String[]{"H0", "H0", "H0"};
                borderFrom = new String[]{"E0", "Js", "sIM"};
                borderTo = new String[]{"cont", "cont", "cont"};
                unusedFrom = new String[]{"Js", "SC", "IM", "sIM"};
                unusedTo = new String[]{"H0", "H0", "H0", "cont"};
            }

            if (formulation.equals("TMK0") || formulation.equals("TMBETA")) {
                bndFrom = new String[]{"Js", "SC", "IM"};
                bndTo = new String[]{"E0", "E0", "E0"};
                borderFrom = new String[]{"Js", "sIM"};
                borderTo = new String[]{"cont", "cont"};
                unusedFrom = new String[]{"Js", "SC", "IM", "sIM"};
                unusedTo = new String[]{"E0", "E0", "E0", "cont"};
            }

            if (formulation.equals("H2K0") || formulation.equals("H2BETA")) {
                bndFrom = new String[]{"Js", "SC", "IM", "E0"};
                bndTo = new String[]{"H0", "H0", "H0", "H0"};
                borderFrom = new String[]{"E0", "Js", "sIM"};
                borderTo = new String[]{"cont", "cont", "cont"};
                unusedFrom = new String[]{"Js", "SC", "IM", "E0", "sIM"};
                unusedTo = new String[]{"H0", "H0", "H0", "H0", "cont"};
            }

            if (formulation.equals("E2K0") || formulation.equals("E2BETA")) {
                bndFrom = new String[]{"Js", "SC", "IM", "H0"};
                bndTo = new String[]{"E0", "E0", "E0", "E0"};
                borderFrom = new String[]{"Js", "sIM"};
                borderTo = new String[]{"cont", "cont"};
                unusedFrom = new String[]{"Js", "SC", "IM", "H0", "sIM"};
                unusedTo = new String[]{"E0", "E0", "E0", "E0", "cont"};
            }

            if (formulation.equals("H3K0") || formulation.equals("H3BETA")) {
                bndFrom = new String[]{"Js"};
                bndTo = new String[]{"H0"};
                borderFrom = new String[]{"E0", "Js"};
                borderTo = new String[]{"cont", "cont"};
                unusedFrom = new String[]{"Js"};
                unusedTo = new String[]{"H0"};
            }
        }

        if (oldFormulation.equals("H3K0") || oldFormulation.equals("H3BETA")) {
            if (formulation.equals("H2K0") || formulation.equals("H2BETA")) {
                bndFrom = new String[]{"IM", "SC", "E0"};
                bndTo = new String[]{"H0", "H0", "H0"};
                borderFrom = new String[]{"sIM"};
                borderTo = new String[]{"cont"};
                unusedFrom = new String[]{"IM", "SC", "E0", "sIM"};
                unusedTo = new String[]{"H0", "H0", "H0", "cont"};
            }

            if (formulation.equals("TMK0") || formulation.equals("TMBETA")) {
                bndFrom = new String[]{"IM", "SC"};
                bndTo = new String[]{"E0", "E0"};
                borderFrom = new String[]{"H0", "sIM"};
                borderTo = new String[]{"cont", "cont"};
                unusedFrom = new String[]{"IM", "SC", "sIM"};
                unusedTo = new String[]{"E0", "E0", "cont"};
            }

            if (formulation.equals("TEK0") || formulation.equals("TEBETA")) {
                bndFrom = new String[]{"IM", "SC"};
                bndTo = new String[]{"H0", "H0"};
                borderFrom = new String[]{"sIM"};
                borderTo = new String[]{"cont"};
                unusedFrom = new String[]{"IM", "SC", "sIM"};
                unusedTo = new String[]{"H0", "H0", "cont"};
            }

            if (formulation.equals("E2K0") || formulation.equals("E2BETA")) {
                bndFrom = new String[]{"H0", "IM", "SC"};
                bndTo = new String[]{"E0", "E0", "E0"};
                borderFrom = new String[]{"H0", "sIM"};
                borderTo = new String[]{"cont", "cont"};
                unusedFrom = new String[]{"H0", "IM", "SC", "sIM"};
                unusedTo = new String[]{"E0", "E0", "E0", "cont"};
            }

            if (formulation.equals("E3K0") || formulation.equals("E3BETA")) {
                borderFrom = new String[]{"H0"};
                borderTo = new String[]{"cont"};
            }
        }

        // next starts at the number of groups, and groups starts as the identity list 0..length-1.
        // The value returned by the boundary pass is fed to the border pass, so both passes
        // continue from the same counter.
        next = length;
        FlIntList groups = new FlIntList();

        int k;
        for(k = 0; k < length; ++k) {
            groups.add(k);
        }

        // The two calls swap the index rows, so the border pass treats the second row as its
        // primary selection.
        next = Em_Util.convertBoundaryConditions(equ, type, new String[equ.length()], bndFrom, bndTo, bndIndices[0], bndIndices[1], ind, next, groups);
        Em_Util.convertBoundaryConditions(equ, type, new String[equ.length()], borderFrom, borderTo, bndIndices[1], bndIndices[0], ind, next, groups);
        Em_Util.convertUnusedBndConditions(equ, type, unusedFrom, unusedTo);
    }

    // Adds the coupling terms between the neighbouring subdomains to the weak boundary coefficients.
    public void globalCompute(Fem fem, int[] offsets) {
        // Only two-component forms get these coupling terms; every other formulation leaves the
        // weak coefficients untouched.
        if (this.twoCompEquation()) {
            int offset = offsets[this.getSDimMax() - 1];
            ApplEqu equ = this.getEqu(this.getNSDims());
            int[] ind = equ.getInd();
            String[] dims = equ.dimCompute();
            FemEqu bndEqu = fem.getEqu(this.getNSDims() - 1);
            Coeff weak = bndEqu.get("weak");
            // ud[0][bnd] and ud[1][bnd] are the subdomains on each side of boundary bnd. A
            // negative value means no subdomain on that side, which makes that side's divergence
            // term "0" and skips its normal term.
            int[][] ud = fem.getGeomInfo().getUD();
            int matrixSize = 3;
            String[] sidePrefixes = new String[]{"u", "d"};
            String[] sideSuffixes = new String[]{"_up", "_down"};
            String[] sDims = this.getSDim().sDimCompute();
            int[] inPlane = this.getSDim().inPlaneIndices();
            int[] groups = FlApiUtil.indGroupsWithBorders(fem, this, bndEqu);
            FlIntList groupList = new FlIntList();
            HashMap indMap = new HashMap();
            HashMap valueMap = new HashMap();
            String[] divTerms = new String[2];

            for(int g = 0; g < groups.length; ++g) {
                int group = groups[g];
                int[] members = FlArrayUtil.find(bndEqu.getInd(), group);
                String[][] terms = new String[members.length][sDims.length];

                for(int k = 0; k < members.length; ++k) {
                    int bnd = members[k];

                    for(int side = 0; side < 2; ++side) {
                        if (ud[side][bnd] < 0) {
                            divTerms[side] = "0";
                        } else {
                            // Each side's divergence expression sums the derivative term and the
                            // material-times-field-derivative term for every in-plane direction,
                            // then divides by a single material entry. With an isotropic material
                            // m, coordinates x, y, fields Ex, Ey and side 0, it reads
                            // "(+D*Ex+m*Exx_up+D*Ey+m*Eyy_up)/m", where D is what diffOrZero
                            // returns.
                            divTerms[side] = "(";
                            String[] material = this.murEpsilonr(equ, ind[ud[side][bnd]], matrixSize, false, sideSuffixes[side]);
                            if (material.length == 1) {
                                for(int d = 0; d < sDims.length; ++d) {
                                    divTerms[side] = divTerms[side] + "+" + FlApiUtil.diffOrZero(material[0], sDims[d]) + "*" + dims[d] + "+" + material[0] + "*" + dims[d] + sDims[d] + sideSuffixes[side];
                                }
                            } else {
                                for(int d = 0; d < sDims.length; ++d) {
                                    for(int e = 0; e < sDims.length; ++e) {
                                        divTerms[side] = divTerms[side] + "+" + FlApiUtil.diffOrZero(material[matrixSize * inPlane[e] + d], sDims[d]) + "*" + dims[e] + "+" + material[matrixSize * inPlane[e] + d] + "*" + dims[e] + sDims[d] + sideSuffixes[side];
                                    }
                                }
                            }

                            // For a full 3×3 row-major tensor (matrixSize 3), index 8 is row 2,
                            // column 2, that is 3*2+2.
                            divTerms[side] = divTerms[side] + ")/" + material[material.length == 1 ? 0 : 8];
                        }
                    }

                    for(int d = 0; d < sDims.length; ++d) {
                        // Each term starts from the existing weak entry at row offset+d, so the
                        // coupling is appended to whatever the boundary already holds.
                        terms[k][d] = weak.get(group).getPlain(offset + d, 0);

                        for(int side = 0; side < 2; ++side) {
                            if (ud[side][bnd] >= 0) {
                                // A side's contribution multiplies the opposite side's divergence
                                // expression by the test function and by that side's normal
                                // component, for example "unx" for side 0 and direction x. The
                                // normal is divided by the other material, or by the inverse of
                                // its 2×2 in-plane block when it is a tensor.
                                terms[k][d] = terms[k][d] + "+" + divTerms[side == 0 ? 1 : 0] + "*" + dims[d] + "_test*";
                                String[] material = this.epsilonrMur(equ, ind[ud[side][bnd]], matrixSize, false, sideSuffixes[side]);
                                if (material.length == 1) {
                                    terms[k][d] = terms[k][d] + sidePrefixes[side] + "n" + sDims[d] + "/" + material[0];
                                } else {
                                    terms[k][d] = terms[k][d] + "(";
                                    // The four in-plane entries are passed row by row. The result
                                    // is read at sDims.length*e+d.
                                    String[] inverse = Em_Util.transposeDividedByDeterminant(new String[]{material[matrixSize * inPlane[0] + inPlane[0]], material[matrixSize * inPlane[0] + inPlane[1]], material[matrixSize * inPlane[1] + inPlane[0]], material[matrixSize * inPlane[1] + inPlane[1]]});

                                    for(int e = 0; e < sDims.length; ++e) {
                                        terms[k][d] = terms[k][d] + "+" + inverse[sDims.length * e + d] + "*" + sidePrefixes[side] + "n" + sDims[e];
                                    }

                                    terms[k][d] = terms[k][d] + ")";
                                }
                            }
                        }
                    }
                }

                groupList.add(group);
                // Each group keeps the boundaries that carry it, with one row of terms per
                // boundary. extendInd then writes all groups back into the weak coefficient at the
                // same offset.
                indMap.put(new Integer(group), members);
                valueMap.put(new Integer(group), new String[][][]{terms});
            }

            FlApiUtil.extendInd(groupList.toArray(), indMap, new Coeff[]{weak}, valueMap, bndEqu, offset);
        }
    }

    /**
     * The H-field forms use relative permeability. The E-field forms use permittivity, complex
     * with conductivity in mode analysis and plain in eigen analysis. epsilonrMur below swaps
     * these two roles, and globalCompute uses one for the divergence term and the other for the
     * normal term.
     */
    public String[] murEpsilonr(ApplEqu equ, int domain, int matrixSize, boolean exact, String suffix) {
        return this.isHfield() ? RefractiveIndex.mur(equ, this, "mur", domain, matrixSize, exact, suffix) : (this.isModeAnalysis() ? RefractiveIndex.complexEpsilon(equ, this, "n", "epsilonr", "sigma", domain, matrixSize, exact, suffix) : RefractiveIndex.epsilonr(equ, this, "n", "epsilonr", domain, matrixSize, exact, suffix));
    }

    public String[] epsilonrMur(ApplEqu equ, int domain, int matrixSize, boolean exact, String suffix) {
        return !this.isHfield() ? RefractiveIndex.mur(equ, this, "mur", domain, matrixSize, exact, suffix) : (this.isModeAnalysis() ? RefractiveIndex.complexEpsilon(equ, this, "n", "epsilonr", "sigma", domain, matrixSize, exact, suffix) : RefractiveIndex.epsilonr(equ, this, "n", "epsilonr", domain, matrixSize, exact, suffix));
    }

    /**
     * Maps imported names into a twelve-slot layout: E x/y/z, H x/y/z, lowercase e x/y/z and
     * lowercase h x/y/z. TE submodes put their single name in slot 5 and TM submodes in slot 2. A
     * length that does not fit the submode returns dims unchanged. Example: "h3k0" with {a, b, c}
     * fills slots 3, 4 and 11.
     */
    public String[] convertImportedDim(String[] dims, String submode) {
        String[] sDims = this.getSDim().sDimCompute();
        String outOfPlane = this.getSDim().getOutOfPlane();
        String[] allDims = new String[]{"E" + sDims[0], "E" + sDims[1], "E" + outOfPlane, "H" + sDims[0], "H" + sDims[1], "H" + outOfPlane, "e" + sDims[0], "e" + sDims[1], "e" + outOfPlane, "h" + sDims[0], "h" + sDims[1], "h" + outOfPlane};
        if (!submode.equals("h2_te") && !submode.equals("e2_te")) {
            if (!submode.equals("h2_tm") && !submode.equals("e2_tm")) {
                if (dims.length != 3 && (!submode.equals("e2") || dims.length != 2)) {
                    return dims;
                }

                // The beta submodes of three-component forms fill the lowercase in-plane slots,
                // while the k0 submodes and the two-component submodes fill the uppercase in-plane
                // slots plus the lowercase out-of-plane slot.
                if (!submode.equals("e2beta") && !submode.equals("e2k0")) {
                    if (!submode.equals("h2beta") && !submode.equals("h2k0")) {
                        if (submode.equals("e3beta")) {
                            allDims[6] = dims[0];
                            allDims[7] = dims[1];
                            allDims[8] = dims[2];
                        } else if (submode.equals("h3beta")) {
                            allDims[9] = dims[0];
                            allDims[10] = dims[1];
                            allDims[11] = dims[2];
                        } else if (submode.equals("e3k0")) {
                            allDims[0] = dims[0];
                            allDims[1] = dims[1];
                            allDims[8] = dims[2];
                        } else if (submode.equals("h3k0")) {
                            allDims[3] = dims[0];
                            allDims[4] = dims[1];
                            allDims[11] = dims[2];
                        }
                    } else {
                        allDims[3] = dims[0];
                        allDims[4] = dims[1];
                        allDims[11] = dims[2];
                    }
                } else {
                    allDims[0] = dims[0];
                    allDims[1] = dims[1];
                    allDims[8] = dims[2];
                }

                return allDims;
            }

            if (dims.length != 1) {
                return dims;
            }

            allDims[2] = dims[0];
            return allDims;
        }

        if (dims.length != 1) {
            return dims;
        }

        allDims[5] = dims[0];
        return allDims;
    }

    /**
     * A null version leaves dims as they are. For older files with more than 8 names, the first 8
     * are kept and slots 6 and 7 take entries 8 and 11, which are the lowercase out-of-plane slots
     * of the twelve-slot import layout. This fits the list to the nine-slot layout of addDimVars.
     */
    public String[] updateDim(Fem fem, String[] dims, String key, ModelImporter importer) {
        FlStringList list = new FlStringList();
        FlVersion version = importer.getMivalioVersion();
        if (dims.length > 8 && version != null && (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 314)) {
            list.addAll(FlStringUtil.truncate(dims, 8));
            list.set(6, dims[8]);
            list.set(7, dims[11]);
            // For the three-component imports, the lowercase in-plane names (entries 9 and 10 for
            // H, 6 and 7 for E) replace the uppercase in-plane slots.
            if (this.importProp.equals("H3mode")) {
                list.set(3, dims[9]);
                list.set(4, dims[10]);
            } else if (this.importProp.equals("E3mode")) {
                list.set(0, dims[6]);
                list.set(1, dims[7]);
            }
        } else {
            list.addAll(dims);
        }

        // An older list of exactly 8 gets "psi" appended to reach the nine slots. An empty list
        // under key "lm" is instead filled with the weak-constraint defaults.
        if (list.size() == 8 && version != null && (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 446)) {
            list.add("psi");
        } else if (list.size() == 0 && version != null && (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 439) && key.equals("lm")) {
            WeakConstrProp weakConstrProp = this.getWeakConstrProp();
            list.addAll(weakConstrProp.defaultDim(this.getDim()));
        }

        return list.toArray();
    }

    /**
     * Example: "h2k0" gives TETM, eigen, H and 2, which is H2K0. "e2" gives TETM, mode, E and 3,
     * which is E3BETA, and also sets the element default and the fixed-mode-index flag. Submodes
     * of the form "e2_te" are missing from the mode list and so give TEK0, while "h2_te" gives
     * TEBETA. TE/TM submodes leave solvefor and comps as they were, which formulation() ignores
     * for those fields.
     */
    protected void setPropsFromSubmode(String submode) {
        ApplProp analysis = this.getProp("analysis");
        ApplProp solveFor = this.getProp("solvefor");
        ApplProp field = this.getProp("field");
        ApplProp comps = this.getProp("comps");
        if (!submode.equals("h2_tm") && !submode.equals("e2_tm")) {
            if (!submode.equals("h2_te") && !submode.equals("e2_te")) {
                field.set("TETM");
            } else {
                field.set("TE");
            }
        } else {
            field.set("TM");
        }

        if (FlStringUtil.contains(new String[]{"h2_tm", "h2_te", "h3beta", "h2beta", "e3beta", "e2beta", "e2"}, submode)) {
            analysis.set("mode");
        } else {
            analysis.set("eigen");
        }

        if (FlStringUtil.contains(new String[]{"h3beta", "h2beta", "h3k0", "h2k0"}, submode)) {
            solveFor.set("H");
        } else if (FlStringUtil.contains(new String[]{"e3beta", "e2beta", "e3k0", "e2k0", "e2"}, submode)) {
            solveFor.set("E");
        }

        if (FlStringUtil.contains(new String[]{"h3beta", "h3k0", "e3beta", "e3k0", "e2"}, submode)) {
            comps.set("3");
        } else if (FlStringUtil.contains(new String[]{"h2beta", "h2k0", "e2beta", "e2k0"}, submode)) {
            comps.set("2");
        }

        if (submode.equals("e2") && this.getProp("elemdefault") != null) {
            this.getProp("elemdefault").set("Vec_lag1");
            this.madeFromFixedModeIndex = true;
        }

    }

    protected void updateScalarVariables(XFemImporter importer) {
        UpdateModelUtil.updateOmegaToFrequency(this, "nu");
    }

    /**
     * "freq" becomes "propconst" under mode analysis and stays "freq" otherwise. Every other
     * value, "lambda" included, is returned unchanged.
     */
    protected String updateEigType(String eigType) {
        if (eigType.equals("lambda")) {
            return "lambda";
        } else {
            return eigType.equals("freq") ? (this.isModeAnalysis() ? "propconst" : "freq") : eigType;
        }
    }

    public boolean madeFromFixedModeIndex() {
        return this.madeFromFixedModeIndex;
    }

    /**
     * Runs only when madeFrom23Model holds. It returns early for H3BETA, E3BETA and all TE/TM
     * codes. The remaining codes use prefix "H" (H3K0, H2K0, H2BETA) or "E" (E3K0, E2K0, E2BETA).
     */
    protected void finalUpdate(ModelImporter importer, Fem fem) {
        if (this.madeFrom23Model(importer)) {
            String formulation = this.getEquationFormulation();
            if (FlStringUtil.contains(new String[]{"H3BETA", "E3BETA", "TEK0", "TEBETA", "TMK0", "TMBETA"}, formulation)) {
                return;
            }

            String prefix = formulation.equals("H3K0") || formulation.equals("H2K0") || formulation.equals("H2BETA") ? "H" : "E";
            String[] dims = this.getEqu(this.getSDimMax()).dimCompute();
            String[] sDims = this.getSDim().sDimCompute();
            FemEqu femEqu = fem.getEqu(this.getSDimMax());
            Equ expr = femEqu.getExpr();
            int[] order = new int[femEqu.length()];

            // When an in-plane variable's name differs from the assigned name of prefix plus
            // coordinate, for example "Hx", an expression is added under the assigned name whose
            // single value is the variable's name. References to the assigned name then resolve to
            // it.
            for(int k = 0; k < sDims.length; ++k) {
                if (!dims[k].equals(this.getAssign(prefix + sDims[k]))) {
                    Coeff coeff = new Coeff(dims[k], new ScalarCoeffSpec());
                    coeff.set(0, new CoeffValue(dims[k]));
                    coeff.reorder(order);
                    expr.set(this.getAssign(prefix + sDims[k]), coeff);
                }
            }
        }

    }

    /**
     * For older files the raw eigenvalue arrays are converted in place by the mode or
     * eigenfrequency rule, and true is returned. Newer files and files with no version return
     * false and leave the arrays untouched.
     */
    protected boolean updateEigenvalue(ModelImporter importer, UnitSystem system, double[] lambdaRe, double[] lambdaIm) {
        if (importer.getMivalioVersion() != null && (importer.getMivalioVersion().isMivalio32OrOlder() || importer.getMivalioVersion().isMivalio33() && importer.getMivalioVersion().build() < 314)) {
            if (this.isModeAnalysis()) {
                Em_Util.modeLambdaUpdate(system, lambdaRe, lambdaIm);
            } else {
                Em_Util.eigenFreqLambdaUpdate(system, lambdaRe, lambdaIm);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts from the current properties, after any submode has been applied, then overrides
     * solvefor, comps and analysis with string values found under the node's "prop" field. Values
     * that are not strings are skipped. field always comes from the properties, never from the
     * file.
     */
    protected void fetchPropertiesAtImport(ModelImporter importer, String tag, ModelFileNode node, String submode) throws FlException {
        if (submode != null) {
            this.setPropsFromSubmode(submode);
        }

        String solveFor = this.getProp("solvefor").get();
        String comps = this.getProp("comps").get();
        String analysis = this.getProp("analysis").get();
        String field = this.getProp("field").get();
        ModelFileNode propNode = ((ParsedModelNode)node).getField("prop");
        if (propNode != null) {
            if (propNode.isRecord()) {
                ModelFileNode valueNode = ((ParsedModelNode)propNode).getField("solvefor");
                if (valueNode != null && valueNode.isString()) {
                    solveFor = valueNode.getValue();
                }

                valueNode = ((ParsedModelNode)propNode).getField("comps");
                if (valueNode != null && valueNode.isString()) {
                    comps = valueNode.getValue();
                }

                valueNode = ((ParsedModelNode)propNode).getField("analysis");
                if (valueNode != null && valueNode.isString()) {
                    analysis = valueNode.getValue();
                }
            } else if (propNode.isArray()) {
                // The array form alternates names and values. Stepping by 2 while k <
                // matrixLength-1 ignores a trailing name with no value.
                int matrixLength = importer.matrixLength(propNode, tag + ".prop");

                for(int k = 0; k < matrixLength - 1; k += 2) {
                    ModelFileNode nameItem = importer.getCellItem(propNode, k);
                    if (nameItem.isString()) {
                        ModelFileNode valueItem;
                        if (nameItem.getValue().equals("solvefor")) {
                            valueItem = importer.getCellItem(propNode, k + 1);
                            if (valueItem.isString()) {
                                solveFor = valueItem.getValue();
                            }
                        } else if (nameItem.getValue().equals("comps")) {
                            valueItem = importer.getCellItem(propNode, k + 1);
                            if (valueItem.isString()) {
                                comps = valueItem.getValue();
                            }
                        } else if (nameItem.getValue().equals("analysis")) {
                            valueItem = importer.getCellItem(propNode, k + 1);
                            if (valueItem.isString()) {
                                analysis = valueItem.getValue();
                            }
                        }
                    }
                }
            }
        }

        // importProp is recorded only for hybrid fields. Example: solvefor "E", comps "3",
        // analysis "mode" gives "E3mode", which updateDim recognises.
        if (field.equals("TETM")) {
            this.importProp = solveFor + comps + analysis;
        }

    }

    /**
     * Besides the superclass check, reports a change for every file the version test marks as
     * older. That test is the same one updateDim uses to reshape the list and updateEigenvalue
     * uses to convert eigenvalues.
     */
    public boolean numberOfDimsHaveChanged(XFemImporter importer) {
        if (super.numberOfDimsHaveChanged(importer)) {
            return true;
        } else {
            FlVersion version = importer.getMivalioVersion();
            return version != null && (version.isMivalio32OrOlder() || version.isMivalio33() && version.build() < 314);
        }
    }
}
