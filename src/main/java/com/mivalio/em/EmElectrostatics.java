/*
 * Defines the electrostatics application mode, with the electric potential V as its dependent
 * variable and the vacuum permittivity as a default constant. It sets up the solver for each kind
 * of geometric entity: equations, dialog tabs and descriptions are chosen by comparing an entity
 * dimension with the mode's spatial dimension count. For each model it supplies variable data,
 * computed force and torque elements, particle forces and a cached port object. It also builds the
 * model navigator entries for the ACDC and MEMS modules. One of these entries is a virtual-work
 * multiphysics node that joins a geometry mode, a sensitivity mode and this mode.
 */
package com.mivalio.em;

import com.mivalio.api.ElectrostaticsBndTab;
import com.mivalio.api.ElectrostaticsEdgTab;
import com.mivalio.api.ElectrostaticsEquTab;
import com.mivalio.api.ElectrostaticsPntTab;
import com.mivalio.api.Electrostatics_Bnd;
import com.mivalio.api.Electrostatics_BndDescr;
import com.mivalio.api.Electrostatics_Edg;
import com.mivalio.api.Electrostatics_Equ;
import com.mivalio.api.Electrostatics_EquDescr;
import com.mivalio.api.Electrostatics_Pnt;
import com.mivalio.api.Electrostatics_Spec;
import com.mivalio.api.Electrostatics_VarData;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.Em_Util;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.MovingMesh;
import com.mivalio.api.NoDescription_EquDescr;
import com.mivalio.api.ParamGeom;
import com.mivalio.api.QuasiStaticsPortTab;
import com.mivalio.api.VirtualWork;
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
import com.mivalio.api.client.SegCompInfo;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.opt.Sensitivity;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class EmElectrostatics extends AcdcApplMode {

    /**
     * Takes the spatial dimension count from the first frame and installs a biasing spec whose
     * maps tag D as a vector, rho as a scalar, epsilonr as a tensor and d as a scalar; the empty
     * map covers every other case.
     */
    public EmElectrostatics(ApplModeArgs args) {
        super(args, args.frames.get(0).getNSDims());
        this.setBiasing(new BiasingSpec(this) {
            public HashMap getDVarMap() {
                HashMap map = new HashMap();
                map.put("D", vectorType);
                return map;
            }

            public HashMap getRhoVarMap() {
                HashMap map = new HashMap();
                map.put("rho", scalarType);
                return map;
            }

            public HashMap getEpsilonVarMap() {
                HashMap map = new HashMap();
                map.put("epsilonr", tensorType);
                map.put("d", scalarType);
                return map;
            }

            public HashMap getEmptyVarMap() {
                return new HashMap();
            }
        });
    }

    /**
     * Reads the dimension count from the sdimtype index and sets no biasing spec, unlike the other
     * constructor.
     */
    public EmElectrostatics(EmptyApplModeArgs args) {
        super(args, SDim.getNSDim(args.sdimtype));
    }

    public String getName() {
        return "Electrostatics";
    }

    public ElemInfo elemInfo() {
        return new FlPDE_ElemInfo();
    }

    public String defaultAbbrev() {
        return "emes";
    }

    public String[] getModules() {
        return new String[]{"ACDC", "MEMS"};
    }

    /**
     * For one dimension it returns an empty array. Otherwise it adds, in order, the ACDC group,
     * the ACDC node, the MEMS node, the MEMS group and then the multiphysics nodes. The two
     * application nodes share one GuiDefaults object. Their icon is null in 3D, the axisymmetric
     * image for "axi2d" and the planar image for any other type.
     */
    public ModNavNode[] getModNavNodes(int dims, String sdimType) {
        if (dims > 1) {
            ArrayList nodes = new ArrayList();
            GuiDefaults defaults = new GuiDefaults();
            this.setSolverDefaults(defaults, "stationary", dims);
            nodes.add(new GroupNode("electrostatics_all", "acdcmodule", "Statics_Electric", null, "elstat_all_descr", 9));
            NewApplNode acdcNode = new NewApplNode(this.defaultApplProp(), "electrostatics", "electrostatics_all", dims == 3 ? null : (sdimType.equals("axi2d") ? "modnav_electrostat_axi.png" : "modnav_electrostatics.png"), "elstat_descr", 4);
            acdcNode.setGuiDefaults(defaults);
            nodes.add(acdcNode);
            NewApplNode memsNode = new NewApplNode(this.defaultApplProp(), "memselectrostatics", "mems_electromagnetics", dims == 3 ? null : (sdimType.equals("axi2d") ? "modnav_electrostat_axi.png" : "modnav_electrostatics.png"), "elstat_descr", 2);
            memsNode.setGuiDefaults(defaults);
            nodes.add(memsNode);
            nodes.add(new GroupNode("mems_electromagnetics", "memsmodule", "Electrostatics", null, "mems_electromagnetics_descr", 18));
            this.addMultiphysicsNodes(sdimType, nodes);
            ModNavNode[] result = new ModNavNode[nodes.size()];
            nodes.toArray(result);
            return result;
        } else {
            return new ModNavNode[0];
        }
    }

    /**
     * Only 3D gets explicit linear solver settings, a cg solver with amg; other dimensions keep
     * whatever GuiDefaults already holds.
     */
    public void setSolverDefaults(GuiDefaults defaults, String solver, int dims) {
        defaults.setSolver(solver);
        if (dims == 3) {
            defaults.setLinSolDefaults("cg", "amg", "auto");
        }

    }

    public String[] defaultDim(int dims) {
        return new String[]{"V"};
    }

    public ApplProp[] defaultApplProp() {
        // Offers four input choices with "V" (Forced_voltage) as the default, and isVisible
        // returning false hides this property from the user.
        ApplProp inputProp = new ApplProp("input", "Input_property", new String[]{"We", "V", "Q", "nD"}, new String[]{"Energy_method", "Forced_voltage", "Fixed_charge", "Fixed_charge_density"}, "V") {
            public boolean isVisible() {
                return false;
            }
        };
        return new ApplProp[]{inputProp};
    }

    public Variables defaultVar() {
        Variables variables = new Variables();
        // The value is the SI vacuum permittivity in farads per metre, and the dimension tag lets
        // unit handling treat it as a permittivity.
        variables.set("epsilon0", "8.854187817e-12", "Permittivity_of_vacuum");
        variables.setDimension("epsilon0", "permittivity");
        return variables;
    }

    /**
     * Each slot index is the dimension of an entity type: nsDims is the domain, nsDims-1 the
     * boundary and 0 the point. For example nsDims 2 gives [Pnt, Bnd, Equ]. nsDims 3 gives [Pnt,
     * Edg, Bnd, Equ], with the edge in slot 1.
     */
    public ApplEqu[] applEqu(AppSpec spec) {
        int nsDims = this.getNSDims();
        ApplEqu[] equs = new ApplEqu[nsDims + 1];
        equs[nsDims] = new Electrostatics_Equ(this, spec);
        equs[nsDims - 1] = new Electrostatics_Bnd(this, spec);
        if (nsDims == 3) {
            equs[1] = new Electrostatics_Edg(this, spec);
        }

        equs[0] = new Electrostatics_Pnt(this, spec);
        return equs;
    }

    public AppSpec appSpec() {
        return new Electrostatics_Spec(this, this.getNSDims(), this.getCoeffDims(this.getNSDims()), this.isModule());
    }

    /**
     * A domain with the module gets five tabs: equation, infinite-element scaling, Maxwell stress,
     * init and element. For 5 tabs, length-3 points to slot 2. Without the module there are three
     * tabs, and the init and element tabs move to slots 1 and 2. An edge tab appears only for dim
     * 1 in 3D; every remaining dim falls to the point tab.
     */
    public EquDlgTab[] getEquTabs(int dim, EquDlg dlg) {
        int nsDims = this.getNSDims();
        String[] depVars = this.getDim();
        EquTab[] tabs;
        if (dim == nsDims) {
            tabs = new EquTab[this.isModule() ? 5 : 3];
            tabs[0] = new ElectrostaticsEquTab(dlg, this);
            if (this.isModule()) {
                tabs[1] = new ScalingTab(dlg, this, "map_tab", "Infinite_element", "", "Infinite_element");
                // Indexing from the end keeps the stress tab just before the init and element tabs
                // whatever the array length.
                tabs[tabs.length - 3] = new MaxwellStressTensorTab(dlg, this);
            }

            tabs[tabs.length - 2] = new InitEquTab(dlg, this, depVars);
            tabs[tabs.length - 1] = new ElemEquTab(dlg, this, nsDims);
        } else if (dim == nsDims - 1) {
            tabs = new EquTab[this.isModule() ? 2 : 1];
            tabs[0] = new ElectrostaticsBndTab(dlg, this);
            if (this.isModule()) {
                tabs[1] = new QuasiStaticsPortTab(dlg, this);
            }
        } else if (nsDims == 3 && dim == 1) {
            tabs = new EquTab[1];
            tabs[0] = new ElectrostaticsEdgTab(dlg, this);
        } else {
            tabs = new EquTab[1];
            tabs[0] = new ElectrostaticsPntTab(dlg, this);
        }

        return tabs;
    }

    /**
     * Only domains and boundaries carry a real description; edges and points get the empty
     * description object.
     */
    public EquDescription getEquDescription(int dim, EquDlg dlg) {
        int nsDims = this.getNSDims();
        if (nsDims == dim) {
            return new Electrostatics_EquDescr(this, dlg);
        } else if (dim == nsDims - 1) {
            return new Electrostatics_BndDescr(this, dlg);
        } else {
            return new NoDescription_EquDescr();
        }
    }

    public VarData varData(Fem fem, int[] indices, boolean flag) throws FlException {
        return new Electrostatics_VarData(fem, this, flag);
    }

    /**
     * The dVol coupling is added only when the domain equation covers at least one index. Force
     * variables are always added. Torque variables are skipped for axisymmetric geometry. The
     * superclass elements are appended last, so they follow this mode's own elements in the
     * result.
     */
    public Elem[] elemCompute(Fem fem, int[] indices) throws FlException {
        ArrayList elemList = new ArrayList();
        int[] domainInd = fem.getEqu(this.getNSDims()).getInd();
        if (domainInd.length > 0) {
            elemList.add(Em_Util.getPointCoeffCplVariable(fem, this, "dVol"));
        }

        elemList.add(MaxwellStressTensor.forceVariables(fem, this, "", "1"));
        if (!this.getSDim().isAxisymmetric()) {
            elemList.add(MaxwellStressTensor.torqueVariables(fem, this, "", "1"));
        }

        Elem[] superElems = super.elemCompute(fem, indices);

        for (int i = 0; i < superElems.length; ++i) {
            elemList.add(superElems[i]);
        }

        Elem[] result = new Elem[elemList.size()];
        elemList.toArray(result);
        return result;
    }

    /**
     * The field array is indexed by global axis, not by coordinate order. Each in-plane slot gets
     * the assigned name of E plus a coordinate, for example Ex and Ey for coordinates x and y. The
     * out-of-plane slot holds "0" except in 3D, where it gets the third component.
     */
    public ParticleForce[] getParticleForces() {
        int nsDims = this.getSDim().getNSDims();
        String[] coords = this.getSDim().sDimCompute();
        String[] field = new String[3];
        int[] inPlane = this.getSDim().inPlaneIndices();
        int outOfPlane = this.getSDim().outOfPlaneIndex();
        field[inPlane[0]] = this.getAssign("E" + coords[0]);
        field[inPlane[1]] = this.getAssign("E" + coords[1]);
        field[outOfPlane] = "0";
        if (nsDims == 3) {
            field[outOfPlane] = this.getAssign("E" + coords[2]);
        }

        return new ParticleForce[]{new ParticleForceEm(this, field, (String[])null)};
    }

    // Adds the virtual work multiphysics node: parameterized geometry in 2D, moving mesh in 3D.
    protected void addMultiphysicsNodes(String sdimType, ArrayList nodes) {
        // The index is the position of sdimType in the short type list and is passed on as the
        // sdimtype of the helper modes. Only "2D", "axi2d" and "3D" produce a node; any other type
        // adds nothing.
        int sdimIndex = FlStringUtil.indexOf(SDim.sDimTypesShort, sdimType);
        EmptyApplModeArgs args = new EmptyApplModeArgs();
        args.sdimtype = sdimIndex;
        boolean is2D = sdimType.equals("2D") || sdimType.equals("axi2d");
        boolean is3D = sdimType.equals("3D");
        if (is2D || is3D) {
            ApplMode geomMode = is2D ? new ParamGeom(args) : new MovingMesh(args);
            ApplProp[] geomProps;
            if (is2D) {
                geomProps = ((ParamGeom)geomMode).defaultApplProp();
            } else {
                MovingMesh movingMesh = (MovingMesh)geomMode;
                // The 3D moving mesh takes its properties from applPropNoWeakConstr with the
                // settings static, laplace and non-ideal, instead of from its defaults.
                geomProps = movingMesh.applPropNoWeakConstr("static", "laplace", "non-ideal");
            }

            Sensitivity sensitivity = new Sensitivity(args);
            ApplProp[] sensitivityProps = sensitivity.defaultApplProp();
            VirtualWork work = new VirtualWork(sensitivity, geomMode, this, sdimType);
            // The property arrays follow VirtualWork's mode order: geometry mode, sensitivity mode,
            // this mode; only the third entry is tied to the ACDC module.
            MultiphysicsNode node = new MultiphysicsNode(work, new String[]{null, null, "ACDC"}, new ApplProp[][]{geomProps, sensitivityProps, this.defaultApplProp()}, "virtualworkelstat", "acdc_virtualworkgroup", "Virtual_Work_for_Electrostatics", null, is2D ? "virtualworkelstat_2D_descr" : "virtualworkelstat_3D_descr", 0);
            String abbrev = "virtemes";
            // Segregated component info is attached only in 3D with useSeg set. The same flag
            // picks "stationaryseg" over "stationary" for the solver defaults below, so the two
            // settings stay consistent.
            if (is3D && useSeg) {
                node.setSegCompInfo(new SegCompInfo(new int[][]{{1, 2, 3}, {0}}, abbrev));
            }

            GuiDefaults defaults = new GuiDefaults();
            work.setSolverDefaults(defaults, useSeg ? "stationaryseg" : "stationary", abbrev);
            node.setGuiDefaults(defaults);
            nodes.add(node);
        }

    }

    /**
     * Builds the capacitance matrix variables on the first call and caches them in portInfo. Later
     * calls return the cached object without using the fem they are given.
     */
    public PortEquation setPortInfo(Fem fem) {
        if (this.portInfo == null) {
            return this.portInfo = new CapacitanceMatrixVars(fem, this);
        } else {
            return this.portInfo;
        }
    }
}
