/*
 * Defines a pressure-acoustics application mode. It supplies the mode's selectable properties, GUI
 * navigation nodes with solver defaults, dialog tabs, default variables and equation objects, and
 * at solve time it builds extra coupling and element objects. The "analysis" property (harmonic,
 * eigen, mode, wave) drives most branches: it decides which variables defaultVar defines, which
 * tabs appear, whether farField returns a builder, and whether elemCompute produces any elements.
 * The "UW" property exists only on non-axisymmetric geometry and switches harmonic analysis to
 * ultra-weak elements. With it on, propDefault and disableProp steer the element choice,
 * elemCompute adds ElemUWHelm elements, globalCompute rewrites boundary weak terms, and
 * scalarUpdate rewrites shape functions when nwave changes.
 */
package com.mivalio.aco;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.ElemUWHelm;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.ExtrElemCpl;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.api.server.ShapeFcn;
import com.mivalio.api.server.ShapeMeshCase;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.em.FarFieldElemBuilder;
import com.mivalio.em.FarFieldTab;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Each constructor passes the arguments and a space-dimension count to AcoApplMode. Most methods
 * below branch on getSDimMax, getNSDims and the axisymmetry of getSDim.
 */
public class AcoPressure extends AcoApplMode
{
    public AcoPressure(ApplModeArgs args)
    {
        // The dimension count is taken from the first frame, so args.frames must hold at least one
        // frame.
        super(args, args.frames.get(0).getNSDims());
    }

    public AcoPressure(EmptyApplModeArgs args)
    {
        // With no frames available, the dimension count is looked up from the geometry type
        // carried in the arguments.
        super(args, SDim.getNSDim(args.sdimtype));
    }

    public AcoPressure(ApplModeArgs args, int nsDim)
    {
        super(args, nsDim);
    }

    public AcoPressure(EmptyApplModeArgs args, int nsDim)
    {
        super(args, nsDim);
    }

    public String getName()
    {
        return "Pressure_Acoustics";
    }

    public String getForm()
    {
        return "coefficient";
    }

    /**
     * Lists every entity dimension from points up to domains. For example, sDimMax 3 gives {0, 1,
     * 2, 3}.
     */
    public int[] getEDims()
    {
        int sDimMax = getSDimMax();
        int[] is = new int[sDimMax + 1];
        for (int i = 0; i < sDimMax + 1; i++)
        {
            is[i] = i;
        }

        return is;
    }

    /**
     * Harmonic and transient analyses open dialogs for every entity dimension. Eigen and mode
     * analyses open them only for domains and boundaries, so sDimMax 2 gives {2, 1} and sDimMax 3
     * gives {3, 2}.
     */
    public int[] getEquDlgDims()
    {
        int sDimMax = getSDimMax();
        boolean isHarmonic = getAnalysisProp().equals("harmonic");
        boolean isWave = getAnalysisProp().equals("wave");
        int[] is;
        if (isHarmonic || isWave)
        {
            is = new int[sDimMax + 1];
            for (int i = 0; i < sDimMax + 1; i++)
            {
                is[i] = i;
            }
        }
        else
        {
            is = new int[] {sDimMax, sDimMax - 1};
        }

        return is;
    }

    public ElemInfo elemInfo()
    {
        return new AcoElemInfo(this);
    }

    public String defaultAbbrev()
    {
        return "acpr";
    }

    /**
     * The argument is ignored. The mode always has one dependent variable, named "p".
     */
    public String[] defaultDim(int i)
    {
        String[] strings = new String[1];
        strings[0] = "p";
        return strings;
    }

    public ApplProp[] defaultApplProp()
    {
        // A new mode starts as a time-harmonic analysis with eigtype "freq".
        return harmonicApplProp();
    }

    protected ApplProp[] buildProps(String analysis, String eigType)
    {
        // Fills in the remaining defaults: scatter set to "p" and UW set to "off".
        return buildProps(analysis, "off", eigType, "p", "off");
    }

    /**
     * Builds the property list in a fixed order: analysis, eigtype, scatter, then UW when the
     * geometry is not axisymmetric. The analysis property must stay at index 0, because the
     * disableProp calls below fetch it by that index.
     */
    protected ApplProp[] buildProps
        (final String analysis, final String option, String eigType, String scatter,
         String uw)
    {
        ArrayList arrayList = new ArrayList();
        // Only 2D planar or 1D axisymmetric geometry offers the "mode" analysis. Every other
        // geometry offers only harmonic, eigen and wave.
        if (getSDimMax() == 2 && !getSDim().isAxisymmetric()
            || getSDimMax() == 1 && getSDim().isAxisymmetric())
            arrayList.add(new AnalysisTypeProp(analysis,
                                               new String[]
                                               {"harmonic", "eigen", "mode",
                                                "wave"},
                                               new String[]
                                               {"Time-harmonic",
                                                "Eigenfrequency",
                                                "Modal_analysis",
                                                "Transient"}));
        else
            arrayList.add(new AnalysisTypeProp(analysis,
                                               new String[]
                                               {"harmonic", "eigen", "wave"},
                                               new String[]
                                               {"Time-harmonic",
                                                "Eigenfrequency", "Transient"}));
        // Offers all five eigenvalue interpretations here. disableProp later hides the ones that
        // do not fit the chosen analysis.
        arrayList.add(new EigTypeProp
            (new String[] {"lambda", "freq", "omega", "propconst", "c"},
             new String[]
             {"Eigenvalue", "Eigenfrequency", "Angular_frequency",
              "Propagation_constant", "Phase_velocity"},
             eigType));
        // After the scatter property is added, each analysis value hides the properties it does
        // not use. Harmonic hides eigtype, eigen and mode hide scatter and UW, and wave hides
        // eigtype and UW.
        arrayList.add(new ScatterSolveProp(scatter));
        ((ApplProp) arrayList.get(0))
            .disableProp("harmonic", new String[] {"eigtype"});
        ((ApplProp) arrayList.get(0))
            .disableProp("eigen", new String[] {"scatter", "UW"});
        ((ApplProp) arrayList.get(0))
            .disableProp("mode", new String[] {"scatter", "UW"});
        ((ApplProp) arrayList.get(0))
            .disableProp("wave", new String[] {"eigtype", "UW"});
        // UW is offered only on non-axisymmetric geometry. Its overrides ask for an element reset
        // and a conflict resolution whenever it changes. Turning it on hides the weak-constraint
        // properties.
        if (!getSDim().isAxisymmetric())
        {
            arrayList.add(new ApplProp
                (("UW"), "Ultra-weak_variational_formulation",
                 new String[] {"on", "off"}, new String[] {"On", "Off"}, uw)
                      {
                         public boolean needElementReset()
                         {
                             return true;
                         }
                          
                         public boolean needResolveConflicts()
                         {
                             return true;
                         }
                      });
            ((ApplProp) arrayList.get(arrayList.size() - 1))
                .disableProp("on", new String[] {"weakconstr", "constrtype"});
        }
        // Copies the raw list into the typed array that callers expect.
        ApplProp[] applProps = new ApplProp[arrayList.size()];
        arrayList.toArray(applProps);
        return applProps;
    }

    public WeakConstrProp getWeakConstrProp()
    {
        // Weak constraints are offered only on boundaries, which sit one dimension below the
        // domains.
        return new AcoWeakConstrProp(new int[] {getSDimMax() - 1}, this);
    }

    /**
     * Returns true when a value of a property should be hidden in the dialog. Mode analysis hides
     * the frequency-based eigtypes, and eigen analysis hides propconst and c. Everything else
     * stays enabled unless the module branch below applies.
     */
    public boolean disableProp(String prop, String value, HashMap hashmap)
    {
        // The map must contain "analysis"; a missing key fails here at toString before any
        // property is checked.
        String analysis = (hashmap.get("analysis").toString());
        if (prop.equals("eigtype"))
        {
            if (FlStringUtil.contains(new String[] {"mode"}, analysis)
                && (value.equals("freq") || value.equals("omega")))
                return true;
            if (FlStringUtil.contains(new String[] {"eigen"}, analysis)
                && (value.equals("propconst") || value.equals("c")))
                return true;
        }
        if (isModule())
        {
            FlStringList uwElems = new FlStringList();
            // The UW element names depend on dimension: one name for 1D, six for 2D (and any
            // dimension below 3 other than 1), and six for 3D.
            if (getSDimMax() == 1)
                uwElems.add("Uwhelm2");
            else if (getSDimMax() < 3)
                uwElems.addAll
                    (new String[]
                     {"Uwhelm15", "Uwhelm20", "Uwhelm25", "Uwhelm30",
                      "Uwhelm35", "Uwhelm40"});
            else
                uwElems.addAll
                    (new String[]
                     {"Uwhelm12", "Uwhelm24", "Uwhelm30", "Uwhelm32",
                      "Uwhelm50", "Uwhelm72"});
            FlStringList lagElems = new FlStringList
                                               (new String[]
                                                {"Lag1", "Lag2", "Lag3", "Lag4",
                                                 "Lag5"});
            // With harmonic analysis and UW on, Lagrange elements are hidden so only UW elements
            // remain. In every other case UW elements are hidden. For example, harmonic, UW off
            // and a 3D model hide "Uwhelm24" but keep "Lag2".
            if (prop.equals("elemdefault"))
            {
                if (analysis.equals("harmonic")
                    && hashmap.get("UW") != null)
                {
                    if (((hashmap.get("UW")).toString().equals("on")))
                        return lagElems.contains(value);
                    return uwElems.contains(value);
                }
                return uwElems.contains(value);
            }
        }
        return false;
    }

    /**
     * Unlike disableProp, the eigtype default reads the mode's own current analysis rather than
     * the map. The result is "freq" for eigen, "propconst" for mode, and null for any property not
     * handled here.
     */
    public String propDefault(String string, HashMap hashmap)
    {
        String formulation = getEquationFormulation();
        if (string.equals("eigtype"))
        {
            if (FlStringUtil.contains(new String[] {"eigen"}, formulation))
                return "freq";
            if (FlStringUtil.contains(new String[] {"mode"}, formulation))
                return "propconst";
        }
        if (string.equals("elemdefault"))
        {
            // The map lacks "UW" for axisymmetric geometry. The UW defaults agree with
            // computeDirections for one wavelength per element.
            if (hashmap.get("analysis").equals("harmonic")
                && hashmap.get("UW") != null && hashmap.get("UW").equals("on"))
            {
                // For a harmonic UW case the result is "Uwhelm24" in 3D, "Uwhelm2" in 1D and
                // "Uwhelm20" otherwise. Every other case gets "Lag2".
                if (getSDimMax() == 3)
                    return "Uwhelm24";
                return getSDimMax() == 1 ? "Uwhelm2" : "Uwhelm20";
            }
            return "Lag2";
        }
        return null;
    }

    public ApplProp[] harmonicApplProp()
    {
        return buildProps("harmonic", "freq");
    }

    /**
     * Harmonic analysis solved for the scattered field: scatter is "ps" instead of "p".
     */
    private ApplProp[] scatteredApplProp()
    {
        return buildProps("harmonic", "off", "freq", "ps", "off");
    }

    public ApplProp[] eigenApplProp()
    {
        return buildProps("eigen", "freq");
    }

    public ApplProp[] transApplProp()
    {
        return buildProps("wave", "freq");
    }

    protected ApplProp[] modeApplProp()
    {
        return buildProps("mode", "propconst");
    }

    /**
     * Harmonic analysis with the ultra-weak formulation switched on.
     */
    private ApplProp[] uwApplProp()
    {
        return buildProps("harmonic", "off", "freq", "p", "on");
    }

    public ApplProp getAnalysisProp()
    {
        return getProp("analysis");
    }

    /**
     * Builds one navigator node per analysis variant and attaches solver defaults to each. The
     * argument i is passed to setSolverDefaults, where the value 3 adds linear-solver settings.
     * The string picks which nodes are returned: "2D" gets all seven, "axi1d" drops UW, "axi2d"
     * drops both mode and UW, and every other value drops mode.
     */
    public ModNavNode[] getModNavNodes(int i, String string)
    {
        GuiDefaults eigenDefaults = new GuiDefaults();
        NewApplNode eigenNode = new NewApplNode
                                     (eigenApplProp(), "pressureAco_eigen",
                                      "pAcoustics", "Eigenfrequency_analysis",
                                      null, "Acoustics_eigen_descr");
        setSolverDefaults(eigenDefaults, "eig", i);
        // The eigen solver searches near lambda = -i*2*pi*100. Since defaultVar sets iomega =
        // -lambda, this shift corresponds to 100 Hz, the same value as the default excitation
        // frequency.
        eigenDefaults.getSolverDefaults().init("eigref", "-i*2*pi*100");
        eigenNode.setGuiDefaults(eigenDefaults);
        GuiDefaults modeDefaults = new GuiDefaults();
        NewApplNode modeNode
            = new NewApplNode
                  (modeApplProp(), "pressureAco_mode", "pAcoustics",
                   "Modal_analysis", null, "Acoustics_mode_descr");
        setSolverDefaults(modeDefaults, "eig", i);
        modeDefaults.getSolverDefaults().init("shift", "1");
        modeNode.setGuiDefaults(modeDefaults);
        NewApplNode harmonicNode
            = new NewApplNode
                  (harmonicApplProp(), "pressureAco_harmonic", "pAcoustics",
                   "Time-harmonic_analysis", null,
                   "Acoustics_harmonic_descr");
        GuiDefaults harmonicDefaults = new GuiDefaults();
        setSolverDefaults(harmonicDefaults, "lin", i);
        harmonicNode.setGuiDefaults(harmonicDefaults);
        NewApplNode scatteredNode
            = new NewApplNode
                  (scatteredApplProp(), "pressureAco_scattered", "pAcoustics",
                   "Time-harmonic_analysis_scattered_wave", null,
                   "Acoustics_harmonic_scattered_descr");
        // The scattered node shares the harmonic node's GuiDefaults object, and so does the module
        // node below. A later change to that object therefore affects all three nodes.
        scatteredNode.setGuiDefaults(harmonicDefaults);
        NewApplNode transNode = new NewApplNode
                                          (transApplProp(),
                                           "pressureAco_trans", "pAcoustics",
                                           "Transient_analysis", null,
                                           "Acoustics_wave_descr");
        GuiDefaults transDefaults = new GuiDefaults();
        setSolverDefaults(transDefaults, "time", i);
        transNode.setGuiDefaults(transDefaults);
        NewApplNode uwNode
            = new NewApplNode
                  (uwApplProp(), "pressureAco_uw", "pAcoustics",
                   "Time-harmonic_analysis_with_UWVF", null,
                   "Acoustics_harmonic_UWVF_descr");
        GuiDefaults uwDefaults = new GuiDefaults();
        // Only the UW node passes true, which adds complex-function support and a block size of
        // 50.
        setSolverDefaults(uwDefaults, "lin", i, true);
        uwNode.setGuiDefaults(uwDefaults);
        NewApplNode moduleNode = new NewApplNode
                                          (harmonicApplProp(), "pAcoustics",
                                           "acomodule", "Pressure_Acoustics",
                                           null, "aco_descr");
        moduleNode.setGuiDefaults(harmonicDefaults);
        if (string.equals("2D"))
            return (new ModNavNode[]
                    {moduleNode, harmonicNode, scatteredNode,
                     eigenNode, modeNode, transNode,
                     uwNode});
        if (string.equals("axi1d"))
            return (new ModNavNode[]
                    {moduleNode, harmonicNode, scatteredNode,
                     eigenNode, modeNode, transNode});
        if (string.equals("axi2d"))
            return (new ModNavNode[]
                    {moduleNode, harmonicNode, scatteredNode,
                     eigenNode, transNode});
        return (new ModNavNode[]
                {moduleNode, harmonicNode, scatteredNode, eigenNode,
                 transNode, uwNode});
    }

    public void setSolverDefaults(GuiDefaults guidefaults, String string,
                                  int i)
    {
        setSolverDefaults(guidefaults, string, i, false);
    }

    /**
     * When i is 3, the method sets linear-solver defaults and, for the "lin" solver, turns
     * "conjugate" off. Every call sets maxorder to 2 and the generalized-alpha ODE solver,
     * whatever the solver type.
     */
    public void setSolverDefaults(GuiDefaults guidefaults, String string,
                                  int i, boolean bool)
    {
        guidefaults.setSolver(string);
        if (bool)
        {
            guidefaults.getSolverDefaults().init("complexfun", "on");
            guidefaults.getSolverDefaults().init("blocksize", "50");
        }
        if (i == 3)
        {
            guidefaults.setLinSolDefaults("spooles", null, "auto");
            if (string.equals("lin"))
                guidefaults.getSolverDefaults().init("conjugate", "off");
        }
        guidefaults.getSolverDefaults().init("maxorder", "2");
        guidefaults.getSolverDefaults().init("odesolver", "genalpha");
    }

    /**
     * Returns display labels and assigned conversion names for the eigenvalue. A full-dimensional
     * model that is neither eigen nor mode gets the plain eigenvalue info. Otherwise eigtype
     * chooses the labels, and any value not matched (including "c") falls through to phase
     * velocity.
     */
    public String[] getLambdaInfo()
    {
        ApplProp eigType = getProp("eigtype");
        ApplProp analysis = getProp("analysis");
        boolean reducedDim = getSDimMax() < getNSDims();
        if (!reducedDim && !analysis.equals("eigen")
            && !analysis.equals("mode"))
            return EigTypeProp.EIGVALUE_LAMBDAINFO;
        if (eigType.equals("lambda"))
            return EigTypeProp.EIGVALUE_LAMBDAINFO;
        if (eigType.equals("freq"))
            return new String[]
                   {"Eigenfrequency", "Eigenfrequency", getAssign("freq"),
                    getAssign("freqinv")};
        if (eigType.equals("propconst"))
            return new String[]
                   {"Eigenvalue", "Propagation_constant", getAssign("kz"),
                    getAssign("kzinv")};
        if (eigType.equals("omega"))
            return new String[]
                   {"Eigenfrequency", "Angular_frequency", getAssign("omega"),
                    getAssign("omegainv")};
        return new String[]
               {"Eigenvalue", "Phase_velocity", getAssign("vp"),
                getAssign("vpinv")};
    }

    /**
     * A far-field builder exists only for harmonic analysis outside 1D. getEquTabs and elemCompute
     * both depend on this null check.
     */
    public FarFieldElemBuilder farField()
    {
        if (getEquationFormulation().equals("harmonic")
            && getSDimMax() != 1)
            return new HelmholtzPressure();
        return null;
    }

    /**
     * The array index is the entity dimension: domains go last and boundaries second to last. For
     * sDimMax 3 the result is {point, edge-as-point, boundary, domain}. For sDimMax 1 it is
     * {boundary, domain}, with no point equation.
     */
    public ApplEqu[] applEqu(AppSpec appspec)
    {
        int i = getSDimMax();
        ApplEqu[] applequs = new ApplEqu[i + 1];
        applequs[applequs.length - 1] = new Acoustics_Equ(this, appspec);
        applequs[applequs.length - 2] = new Acoustics_Bnd(this, appspec);
        if (i > 1)
            applequs[0] = new Acoustics_Pnt(this, appspec, 0);
        if (i > 2)
            applequs[1] = new Acoustics_Pnt(this, appspec, 1);
        return applequs;
    }

    public AppSpec appSpec()
    {
        return new Acoustics_Spec(getSDimMax(), getCoeffDims(getSDimMax()),
                                  this);
    }

    public String getEquationFormulation()
    {
        return getProp("analysis").get();
    }

    /**
     * The number of tabs depends on the entity dimension i. Domains get an equation tab, a PML tab
     * when the analysis is not transient and the model is full-dimensional, an initial-value tab
     * and an element tab. The last two are placed from the end of the array, so they land at 2 and
     * 3 with PML and at 1 and 2 without.
     */
    public EquDlgTab[] getEquTabs(int i, EquDlg equdlg)
    {
        int sDimMax = getSDimMax();
        String[] strings = getDim();
        int hasPML = ((!getEquationFormulation().equals("wave")
                      && sDimMax == getNSDims())
                     ? 1 : 0);
        EquTab[] equtabs;
        if (i == sDimMax)
        {
            equtabs = new EquTab[hasPML != 0 ? 4 : 3];
            equtabs[0] = new AcousticsEquTab(equdlg, this);
            if (hasPML != 0)
                equtabs[1] = new AcousticsPMLTab(equdlg, this);
            equtabs[equtabs.length - 2]
                = (new InitEquTab(equdlg, this, strings)
                   {
                      // Asks for the initial time-derivative field only when the analysis is
                      // transient.
                      protected boolean addDinit(EquDlg equdlg,
                                                 ApplMode applmode)
                      {
                          return ((AcoPressure) applmode).getEquationFormulation
                                     ().equals("wave");
                      }
                   });
            equtabs[equtabs.length - 1]
                = new ElemEquTab(equdlg, this, sDimMax);
        }
        else if (i == sDimMax - 1)
        {
            // A far-field tab is added only when farField returns a builder.
            equtabs = new EquTab[farField() != null ? 2 : 1];
            equtabs[0] = new AcousticsBndTab(equdlg, this);
            if (equtabs.length > 1)
                equtabs[1] = new FarFieldTab(equdlg, i, this);
        }
        else
        {
            equtabs = new EquTab[1];
            equtabs[0] = new AcousticsPntTab(equdlg, this, i);
        }
        return equtabs;
    }

    /**
     * Picks the description by dimension: domains and boundaries get their own descriptions, and
     * every lower dimension falls to the point description.
     */
    public EquDescription getEquDescription(int i, EquDlg equdlg)
    {
        int sDimMax = getSDimMax();
        if (sDimMax == i)
            return new Acoustics_EquDescr(this, equdlg);
        if (sDimMax - 1 == i)
            return new Acoustics_BndDescr(this, equdlg);
        return new Acoustics_PntDescr(this, equdlg, i);
    }

    public Variables defaultVar()
    {
        Variables variables = new Variables();
        String string = getEquationFormulation();
        int i = getSDim().getNSDims();
        String[] strings = getSDim().sDimCompute();
        boolean bool = getSDim().isAxisymmetric();
        // Transient analysis defines none of these frequency-domain variables. Eigen analysis also
        // skips freq, because its frequency comes from the eigenvalue through iomega.
        if (!string.equals("wave"))
        {
            if (!string.equals("eigen"))
            {
                variables.set("freq", "100", "Excitation_frequency");
                variables.setDimension("freq", "frequency");
            }
            // kz is defined for 2D planar or 1D axisymmetric geometry, except in mode analysis,
            // where the wave number is the eigenvalue itself through ikz.
            if ((i == 2 && !bool || i == 1 && bool)
                && !string.equals("mode"))
            {
                variables.set
                    ("kz", "0",
                     (getSDimMax() == 1 ? "Axial_wave_number"
                      : "Out-of-plane_wave_number"));
                variables.setDimension("kz", "1/length");
            }
            if (getSDim().isAxisymmetric())
            {
                variables.set("m", "0", "Circumferential_wave_number");
                variables.setBaseDimPowers("m", UnitSystem.DIMENSIONLESS);
            }
            if (string.equals("eigen"))
            {
                variables.set("iomega", "-lambda",
                              "Imaginary_angular_frequency");
                variables.setDimension("iomega", "rad/s");
            }
            if (string.equals("mode"))
            {
                variables.set("ikz", "-lambda",
                              (getSDimMax() == 1 ? "Imaginary_axial_wave_number"
                               : "Imaginary_out-of-plane_wave_number"));
                variables.setDimension("ikz", "1/length");
            }
        }
        if (isModule())
        {
            // The incident wave travels along the first coordinate, or along the last coordinate
            // from sDimCompute on axisymmetric geometry.
            int axisIndex = bool ? strings.length - 1 : 0;
            if (string.equals("wave"))
            {
                // A Gaussian pulse in time, centred where t equals the coordinate divided by the
                // assigned sound speed, with a width of 0.01 s.
                variables.set
                    ("p_i",
                     ("exp(-1/2*((t-" + strings[axisIndex] + "/"
                      + getAssign("cs")
                      + ")/0.01[s])^2)[Pa]"),
                     "Incident_pressure_wave");
                variables.setDimension("p_i", "pressure");
            }
            if (string.equals("harmonic"))
            {
                // A plane wave exp(-i*k*x) of amplitude 1 Pa along the same coordinate. k0 copies
                // the wave number for far-field use.
                variables.set
                    ("p_i",
                     ("exp(-i*" + getAssign("k") + "*" + strings[axisIndex] + ")[Pa]"),
                     "Incident_pressure_wave");
                variables.setDimension("p_i", "pressure");
                variables.set("k0", getAssign("k"),
                              "Wave_number_in_far-field");
                variables.setDimension("k0", "1/length");
                // nwave starts at 1 wavelength per element. scalarUpdate watches this value to
                // rebuild the UW shape functions.
                if (isUW() && getSDimMax() > 1)
                {
                    variables.set("nwave", "1",
                                  "Number_of_wavelengths_per_mesh_element");
                    variables.setDimension("nwave", "dimensionsless");
                }
            }
        }
        // The reference pressure is defined for every analysis type, module or not.
        variables.set("p_ref", "20e-6", "Pressure_reference");
        variables.setDimension("p_ref", "pressure");
        return variables;
    }

    /**
     * Every non-empty far-field variable name on the boundaries is put into noassign, keyed by
     * itself, before the variables object is built.
     */
    public VarData varData(Fem fem, int[] is, boolean bool)
    {
        Coeff coeff = getEqu(getSDimMax() - 1).get("farfield");
        if (coeff != null)
        {
            for (int i = 0; i < coeff.length(); i++)
            {
                for (int j = 0; j < (coeff.get(i)).length(); j++)
                {
                    String string = (coeff.get(i)).getPlain(j, 0);
                    if (string.length() > 0)
                        noassign.put(string, string);
                }
            }
        }
        return new AcousticPressureVariables(fem, this, bool);
    }

    /**
     * Returns the index of the first entry that matches a known dimension name. "speed gradient"
     * counts only when the assigned cs is in the set, and "frequency" only when it is not. The
     * absorbed-dose integrals return -1, and no match returns 0. For example, {"length",
     * "frequency"} with a set lacking cs returns 1.
     */
    public int getPreferredDimension(String[] strings, HashSet hashset)
    {
        for (int i = 0; i < strings.length; i++)
        {
            if (strings[i].equals("pressure"))
                return i;
            if (strings[i].equals("pressure/time"))
                return i;
            if (strings[i].equals("speed"))
                return i;
            if (strings[i].equals("speed gradient")
                && hashset.contains(getAssign("cs")))
                return i;
            if (strings[i].equals("frequency")
                && !hashset.contains(getAssign("cs")))
                return i;
            if (strings[i].equals("impedance (acoustic)"))
                return i;
            if (strings[i].equals("turbulent kinetic energy"))
                return i;
            if (strings[i].equals("power on edge"))
                return i;
            if (strings[i].equals("absorbed dose_LINEINTEGRAL")
                || strings[i].equals("absorbed dose_SURFINTEGRAL"))
                return -1;
        }
        return 0;
    }

    /**
     * Produces elements only for harmonic analysis with at least one active domain group;
     * otherwise it returns an empty array. It collects extrusion couplings for the material
     * values, far-field elements and, with UW on, ultra-weak Helmholtz elements. Any Throwable is
     * rethrown unchanged through sneakyThrow.
     */
    public Elem[] elemCompute(Fem fem, int[] is)
    {
        try
        {
            if (getAnalysisProp() != null
                && getAnalysisProp().equals("harmonic")
                && fem.getEqu(getNSDims()).getInd().length > 0)
            {
                int i = getNSDims();
                ApplEqu applequ = getEqu(i);
                ApplEqu pntEqu = getEqu(0);
                ApplEqu edgeEqu = getEqu(1);
                String[] strings = fem.getSDim().sDimCompute();
                ExtrElemCpl extrelemcpl = new ExtrElemCpl();
                ExtrElemCpl edgeElemCpl = new ExtrElemCpl();
                Equ equ = new CplEqu(i);
                Equ pntDstEqu = new CplEqu(0);
                Equ edgeDstEqu = new CplEqu(1);
                HashMap hashmap = new HashMap();
                ArrayList arraylist = new ArrayList();
                // For each of rho, cs and delta, the source coefficient on every domain group maps
                // the suffixed name to the assigned name over the coordinates. Each point group,
                // and in 3D each edge group, gets the destination value "1".
                String[] matNames = {"rho", "cs", "delta"};
                for (int k = 0; k < matNames.length; k++)
                {
                    hashmap.put
                        ((matNames[k] + "_" + getAbbrev()), "general");
                    Coeff coeff
                        = new Coeff((matNames[k] + "_" + getAbbrev()),
                                    extrelemcpl.srcCoeffSpec());
                    for (int j = 0; j < applequ.length(); j++)
                        coeff.set
                            (j,
                             new CoeffValue
                                 (new String[][] {
                                     {(matNames[k] + getAssignSuffix())},
                                     {getAssign(matNames[k])}, strings}));
                    equ.set(coeff.getName(), coeff);
                    Coeff dstCoeff
                        = new Coeff((matNames[k] + "_" + getAbbrev()),
                                    extrelemcpl.dstCoeffSpec());
                    for (int j = 0; j < pntEqu.length(); j++)
                        dstCoeff.set
                            (j,
                             new CoeffValue(new String[][] {{"1"}, strings}));
                    pntDstEqu.set(dstCoeff.getName(), dstCoeff);
                    if (i > 2)
                    {
                        Coeff edgeDstCoeff
                            = new Coeff
                                  ((matNames[k] + "_" + getAbbrev()),
                                   extrelemcpl.dstCoeffSpec());
                        for (int j = 0; j < edgeEqu.length();
                             j++)
                            edgeDstCoeff.set
                                (j,
                                 new CoeffValue(new String[][]
                                                {{"1"}, strings}));
                        edgeDstEqu.set(edgeDstCoeff.getName(), edgeDstCoeff);
                    }
                }
                // The coupling equations reuse the application equations' index lists, so they
                // cover the same entity groups.
                equ.setInd(applequ.getInd());
                pntDstEqu.setInd(pntEqu.getInd());
                edgeDstEqu.setInd(edgeEqu.getInd());
                // Point couplings are added only above 1D and edge couplings only in 3D, matching
                // the dimensions where those equations exist in applEqu.
                if (getNSDims() > 1)
                {
                    extrelemcpl.addSource(equ, i);
                    extrelemcpl.addDestination
                        (fem.getGeomNumber(), pntDstEqu, i);
                    extrelemcpl.setTransType(hashmap);
                    arraylist.add(extrelemcpl);
                }
                if (getNSDims() > 2)
                {
                    edgeElemCpl.addSource(equ, i);
                    edgeElemCpl.addDestination
                        (fem.getGeomNumber(), edgeDstEqu, i);
                    edgeElemCpl.setTransType(hashmap);
                    arraylist.add(edgeElemCpl);
                }
                // Gathers each distinct non-empty far-field name over all boundary groups, so the
                // builder runs once per name even when several groups share it.
                FarFieldElemBuilder farFieldCalc = farField();
                if (farFieldCalc != null)
                {
                    ApplEqu bndEqu = getEqu(i - 1);
                    Coeff coeff = bndEqu.get("farfield");
                    if (coeff != null)
                    {
                        FlUniqueStrList fluniquestrlist = new FlUniqueStrList();
                        for (int k = 0; k < coeff.length(); k++)
                        {
                            for (int j = 0;
                                 j < (coeff.get(k)).length(); j++)
                            {
                                String string
                                    = ((coeff.get(k)).getPlain(j, 0));
                                if (string.length() > 0)
                                    fluniquestrlist.add(string);
                            }
                        }
                        for (int k = 0; k < fluniquestrlist.size(); k++)
                        {
                            Elem[] elems
                                = (farFieldCalc.createElems(this,
                                        bndEqu, fluniquestrlist.get(k),
                                        fem));
                            for (int j = 0; j < elems.length; j++)
                                arraylist.add(elems[j]);
                        }
                    }
                }
                if (isUW())
                {
                    // Average number of plane-wave directions over the UW shape functions
                    Coeff coeff = applequ.get("shape");
                    // Only shape names beginning with "shuwhelm" are counted. A shape whose object
                    // cannot be built is skipped by the empty catch and does not add to either
                    // total.
                    int ndirSum = 0;
                    int shapeCount = 0;
                    if (coeff != null)
                    {
                        for (int k = 0; k < applequ.length(); k++)
                        {
                            if (coeff.get(k).length(0) > 0)
                            {
                                String string
                                    = (coeff.get(k).getPlain(0, 0));
                                if ((string.substring(0, 8).equals("shuwhelm")))
                                {
                                    try
                                    {
                                        int ndir
                                            = (((Integer)
                                                ((ShapeFcn.getShapeObj
                                                      (getSDim().sDimCompute(),
                                                       string)).getParamValue
                                                  ("ndir", Integer.TYPE)))
                                                  .intValue());
                                        ndirSum += ndir;
                                        shapeCount++;
                                    }
                                    catch (FlException flexception)
                                    {
                                    }
                                }
                            }
                        }
                    }
                    // Integer division truncates the average. For example, shapes with 20 and 25
                    // directions give 22.
                    String avgNdir
                        = FlStringUtil.valueOf(ndirSum / shapeCount);
                    String[] coords = getSDim().sDimCompute();
                    // The PML coordinate names start as plain coordinates. If any domain group has
                    // a PML type other than "none", every coordinate is replaced by its assigned
                    // PML-prefixed name, and this applies to all groups, not only that one.
                    String[] pmlCoords = coords.clone();
                    Coeff pmlType = applequ.get("PMLtype");
                    for (int k = 0; k < applequ.length(); k++)
                    {
                        String pml
                            = (pmlType == null ? "none"
                               : pmlType.get(k).getPlain(0, 0));
                        if (!pml.equals("none"))
                        {
                            for (int j = 0; j < getNSDims(); j++)
                                pmlCoords[j]
                                    = (getAssign
                                       ("PML" + coords[j]));
                        }
                    }
                    // Boundary usage is derived from the domain usage. The boundary equation
                    // overrides zeroOut with an empty body.
                    boolean[] usage = getEqu(getNSDims()).getUsage();
                    boolean[] bndUsage
                        = (DomainClassifier.domainUsage
                           (fem, new boolean[][] {usage},
                            new boolean[] {true}, getNSDims() - 1, getNSDims())
                           [0]);
                    Equ bndElemEqu = (new Equ(getNSDims() - 1)
                                   {
                                      public void zeroOut(Fem fem, boolean[] bools,
                                                          boolean[] otherBools) {}
                                   });
                    // Each scalar coefficient has two groups: group 0 holds zero and group 1 holds
                    // the real value. The boundary element receives QUW, while the domain element
                    // below receives a Q that is zero in both groups.
                    Coeff rhoCoeff
                        = new Coeff("Rho", new ScalarCoeffSpec());
                    rhoCoeff.set(0, new CoeffValue("0"));
                    rhoCoeff.set(1, new CoeffValue(getAssign("rho")));
                    Coeff kCoeff
                        = new Coeff("K", new ScalarCoeffSpec());
                    kCoeff.set(0, new CoeffValue("0"));
                    kCoeff.set(1, new CoeffValue(getAssign("k")));
                    Coeff qCoeff = new Coeff("Q", new ScalarCoeffSpec());
                    qCoeff.set(0, new CoeffValue("0"));
                    qCoeff.set(1, new CoeffValue(getAssign("QUW")));
                    Coeff zeroQCoeff = new Coeff("Q", new ScalarCoeffSpec());
                    zeroQCoeff.set(0, new CoeffValue("0"));
                    zeroQCoeff.set(1, new CoeffValue("0"));
                    Coeff[] coeffs = new Coeff[i];
                    String[] pmlNames = {"PMLx", "PMLy", "PMLz"};
                    for (int k = 0; k < i; k++)
                    {
                        coeffs[k]
                            = new Coeff(pmlNames[k], new ScalarCoeffSpec());
                        coeffs[k].set(0, new CoeffValue("0"));
                        coeffs[k].set(1, new CoeffValue(pmlCoords[k]));
                    }
                    bndElemEqu.setInd(FlArrayUtil.boolean2Int(bndUsage));
                    Equ domElemEqu = new Equ(getNSDims());
                    domElemEqu.setInd(FlArrayUtil.boolean2Int(usage));
                    // The boundary element gets 0 as its first argument, and the domain element
                    // gets the boundary index count. Both use the truncated average direction
                    // count and the dependent variable name.
                    ElemUWHelm elemuwhelm
                        = new ElemUWHelm(0, avgNdir, getDim()[0]);
                    elemuwhelm.addEqu(bndElemEqu, getSDimMax(), rhoCoeff,
                                      kCoeff, qCoeff, coeffs);
                    elemuwhelm.setSDim(getSDim());
                    arraylist.add(elemuwhelm);
                    ElemUWHelm domHelm
                        = new ElemUWHelm(bndElemEqu.getInd().length, avgNdir,
                                         getDim()[0]);
                    domHelm.addEqu(domElemEqu, getSDimMax(), rhoCoeff,
                                          kCoeff, zeroQCoeff, coeffs);
                    domHelm.setSDim(getSDim());
                    arraylist.add(domHelm);
                }
                Elem[] elems = new Elem[arraylist.size()];
                arraylist.toArray(elems);
                return elems;
            }
            return new Elem[0];
        }
        catch (Throwable thrown)
        {
            // The generic helper lets checked exceptions leave a method that declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs only for module, harmonic, non-border cases. With UW on, each boundary group's weak
     * entry at position i is replaced by the UW term, and QUW and gUW are set to "0" where the
     * equation defines them.
     */
    public void globalCompute(Fem fem, int[] is)
    {
        if (isModule()
            && getEquationFormulation().equals("harmonic")
            && !getBorder())
        {
            // The entry of is for the boundary dimension selects which component of the weak
            // expression each group overwrites.
            int i = is[getSDimMax() - 1];
            ApplEqu applequ = getEqu(getSDimMax());
            FemEqu femequ = fem.getEqu(getSDimMax() - 1);
            ApplEqu bndEqu = getEqu(getSDimMax() - 1);
            Equ equ = femequ.getVar();
            Coeff coeff = femequ.get("weak");
            Coeff pmlType = applequ.get("PMLtype");
            String scatter
                = (getProp("scatter") != null
                   ? getProp("scatter").get() : "");
            String depVar = getDim()[0];
            String radialAxis = getSDim().getRadialAxis();
            for (int k = 0; k < applequ.length(); k++)
            {
                String pml
                    = (pmlType == null ? "none"
                       : pmlType.get(k).getPlain(0, 0));
                if (!pml.equals("none")
                    && !getEquationFormulation().equals("time"))
                {
                    String detJ = getAssign("detJbnd");
                    break;
                }
            }
            // The groups include those on borders, so every boundary group that shares the weak
            // coefficient gets rewritten.
            int[] groups = (FlApiUtil.indGroupsWithBorders(fem, this, femequ));
            String uwWeak = ((Acoustics_Bnd) bndEqu).buildUwTerm();
            for (int k = 0; k < groups.length; k++)
            {
                if (isUW())
                {
                    String defaultWeak
                        = coeff.getDefault().getPlain(0, 0);
                    coeff.get(groups[k]).set(i, uwWeak);
                    String gValue = "0";
                    String qValue = "0";
                    if (equ.get(getAssign("QUW")) != null)
                    {
                        (equ.get(getAssign("QUW"))).set
                            (groups[k], new CoeffValue(qValue));
                        (equ.get(getAssign("gUW"))).set
                            (groups[k], new CoeffValue(gValue));
                    }
                }
            }
        }
    }

    /**
     * All three conditions are needed: the UW property is absent on axisymmetric geometry, and the
     * UW setting has no effect outside harmonic analysis.
     */
    public boolean isUW()
    {
        return (getProp("UW") != null && getProp("UW").equals("on")
                && getAnalysisProp().equals("harmonic"));
    }

    /**
     * Builds damping plus a symmetry-plane and symmetry-type property for each coordinate. On
     * axisymmetric geometry the loop starts at index 1 and skips the first coordinate.
     */
    public ApplProp[] oldApplProp()
    {
        int i = getSDim().isAxisymmetric() ? 1 : 0;
        String[] strings = getSDim().defaultSDim().sDimCompute();
        ArrayList arraylist = new ArrayList();
        arraylist.add(new ApplProp("damping", "Damping",
                                   new String[] {"on", "off"},
                                   new String[] {"On", "Off"}, "off"));
        for (int k = i; k < getSDimMax(); k++)
        {
            arraylist.add
                (new ApplProp
                     (("symPlane" + strings[k]),
                      ("Symmetry_planex#" + strings[k]),
                      new String[] {"off", "on"}, new String[] {"Off", "On"},
                      "off"));
            arraylist.add
                (new ApplProp
                     (("farfieldList" + strings[k]),
                      "Symmetry_type_for#" + strings[k],
                      new String[] {"sym", "anti"},
                      new String[] {"Symmetry", "Antisymmetry"}, "sym"));
        }
        ApplProp[] applprops = new ApplProp[arraylist.size()];
        arraylist.toArray(applprops);
        return applprops;
    }

    /**
     * Removes each property from the set built in oldApplProp that the imported list does not
     * name. It loops over the same coordinate range, so the names match.
     */
    protected void updateProperties(XFemImporter xfemimporter,
                                    FlStringList flstringlist)
    {
        if (!flstringlist.contains("damping"))
            removeProp("damping");
        int i = getSDim().isAxisymmetric() ? 1 : 0;
        String[] strings = getSDim().defaultSDim().sDimCompute();
        for (int k = i; k < getSDimMax(); k++)
        {
            if (!flstringlist.contains("symPlane" + strings[k]))
                removeProp("symPlane" + strings[k]);
            if (!flstringlist.contains("farfieldList" + strings[k]))
                removeProp("farfieldList" + strings[k]);
        }
    }

    /**
     * Copies the scalar coupling's sources into the boundary far-field coefficient, then clears
     * the coupling. Symmetry settings are read only from boundary group 0 and copied into every
     * filled row. The loops assume the "symmetry", "symtype", "farfield" and "fartype"
     * coefficients exist.
     */
    protected void updateElemCpl()
    {
        ScalarElemCpl scalarelemcpl = getScalarElemCpl();
        int i = getSDimMax();
        int start = getSDim().isAxisymmetric() ? 1 : 0;
        Equ equ = getEqu(i - 1);
        String[] strings = getSDim().sDimCompute();
        String[] symmetry = new String[i];
        String[] symType = new String[i];
        for (int k = start; k < i; k++)
        {
            symmetry[k]
                = (equ.get("symmetry" + strings[k]).get(0).getPlain(0, 0));
            symType[k]
                = (equ.get("symtype" + strings[k]).get(0).getPlain(0, 0));
        }
        String string = "";
        // Builds the normal-derivative expression. For example, in 2D with coordinates x and y it
        // becomes "px*" plus the assigned nx name, "+", then "py*" plus the assigned ny name.
        for (int k = 0; k < i; k++)
            string
                += (((k > 0 ? "+" : "") + getDim()[0])
                    + strings[k] + "*"
                    + getAssign("n" + strings[k]));
        Equ source = scalarelemcpl.getSource(i - 1);
        if (source != null)
        {
            int[] srcInd = source.getInd();
            int[] dstInd = equ.getInd();
            // The merged result is used as the shared index list, then as the reordering for the
            // source, then as the reordering for the boundary equation. This keeps group k aligned
            // in both equations before the copy loop.
            int[][] merged = Equ.mergeInds(new int[][] {srcInd, dstInd});
            source.reorder(merged[1]);
            equ.reorder(merged[2]);
            source.setInd(merged[0]);
            equ.setInd(merged[0]);
            String[] names = source.getNames();
            for (int k = 0; k < source.length(); k++)
            {
                int n = 0;
                CoeffValue coeffvalue = equ.get("farfield").get(k);
                // Only source coefficients whose row 1 is "1" are copied. Each one fills the next
                // row n with its name, the dependent variable, the normal-derivative expression
                // and its row 3.
                for (int j = 0; j < names.length; j++)
                {
                    if (source.get(names[j]).get(k)
                            .getPlain(1, 0).equals("1"))
                    {
                        CoeffValue srcValue
                            = source.get(names[j]).get(k);
                        coeffvalue.set(n, 0, srcValue.getPlain(0, 0));
                        coeffvalue.set(n, 1, getDim()[0]);
                        coeffvalue.set(n, 2, string.trim());
                        coeffvalue.set(n, 3, srcValue.getPlain(3, 0));
                        for (int m = start; m < i; m++)
                        {
                            (equ.get("symmetry" + strings[m]).get(k))
                                .set(n, symmetry[m]);
                            (equ.get("symtype" + strings[m]).get(k))
                                .set(n, symType[m]);
                            (equ.get("fartype").get(k)).set(n, "inf");
                        }
                        n++;
                    }
                }
            }
        }
        // The coupling is cleared once it has been folded into the boundary coefficients, so this
        // copy does not repeat.
        setElemCpl(null);
    }

    public void scalarUpdate(Variables variables, Variables previous)
    {
        // An empty previous set is replaced by the defaults, so the first edit of nwave is
        // compared against the default "1".
        if (previous.size() == 0)
            previous = defaultVar();
        if (isUW() && getSDimMax() > 1)
        {
            String string = variables.getVectorValue("nwave")[0];
            // The shapes are rebuilt only when nwave actually changes. Every UW shape in every
            // mesh case gets the new direction count, and elemdefault becomes "Uwhelm" followed by
            // that count.
            if (previous.getVectorValue("nwave") != null
                && !(previous.getVectorValue("nwave"))[0].equals(string))
            {
                ShapeMeshCase shapemeshcase = getShapeMeshCase();
                int i = shapemeshcase.getNCases();
                int ndir = computeDirections(string);
                for (int k = 0; k < i; k++)
                {
                    String[] strings
                        = ((String[]) shapemeshcase.getCase(k));
                    // If any shape in a case fails to parse, the whole case is left unchanged,
                    // because the failure happens before set is called.
                    try
                    {
                        String[] updated = new String[strings.length];
                        for (int j = 0; j < strings.length; j++)
                        {
                            ShapeFcn shapefcn
                                = (ShapeFcn.getShapeObj
                                      (getSDim().sDimCompute(), strings[j]));
                            if ((shapefcn.getElemName()).equals("shuwhelm"))
                                shapefcn.setParam("ndir", ndir);
                            updated[j] = shapefcn.toMatlab();
                        }
                        shapemeshcase.set(k, updated);
                    }
                    catch (FlException flexception)
                    {
                    }
                }
                (getProp("elemdefault")).set
                    ("Uwhelm" + ndir);
            }
        }
    }

    // Number of plane-wave directions for the given number of wavelengths per element
    private int computeDirections(String string)
    {
        // 1D always uses two directions. Text that cannot be parsed counts as one wavelength per
        // element.
        if (getNSDims() == 1)
            return 2;
        double d;
        try
        {
            d = CoreUtil.parseDouble(string);
        }
        catch (Exception exception)
        {
            d = 1.0;
        }
        // kh is 2*pi times the wavelengths per element. The estimate adds 1.8*(ln
        // 100)^(2/3)*kh^(1/3). For d = 1 this gives about 6.283 + 1.8*2.768*1.845, which is about
        // 15.48.
        double kh = 6.283185307179586 * d;
        double ndirEstimate
            = (kh
               + 1.8 * Math.pow(-Math.log(0.01), 0.6666666666666666)
                     * Math.pow(kh, 0.3333333333333333));
        int i;
        // 2D rounds the estimate up to a multiple of 5, so 15.48 becomes 20. 3D takes the smallest
        // of 6, 12, 24, 30, 32, 50 and 72 that exceeds the estimate, otherwise 72, so 15.48
        // becomes 24. These match the UW defaults in propDefault.
        if (getNSDims() < 3)
            i = ((int) Math.ceil((float) (ndirEstimate / 5.0))) * 5;
        else if (ndirEstimate < 7.0)
            i = 6;
        else if (ndirEstimate < 13.0)
            i = 12;
        else if (ndirEstimate < 24.0)
            i = 24;
        else if (ndirEstimate < 30.0)
            i = 30;
        else if (ndirEstimate < 32.0)
            i = 32;
        else if (ndirEstimate < 50.0)
            i = 50;
        else
            i = 72;
        return i;
    }

    /**
     * At the call site T is inferred as an unchecked type, so the cast lets any Throwable pass
     * unchanged. Its return type lets callers write "throw sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
