/*
 * Sets up a magnetostatics application mode with no currents, which solves for a scalar magnetic
 * potential. The "solvefor" property chooses the total form ("Vm") or the reduced form ("VmR").
 * The class answers framework queries per entity dimension: equations, dialog tabs and
 * descriptions go to the domain (edim == nsDims), the boundary (nsDims - 1) or points (anything
 * else). Model-navigator entries are built only for 3D. The reduced form has two extra steps:
 * defaultVar adds external-field variables, and globalCompute appends extra weak terms to some
 * boundaries after the equation coefficients exist.
 */
package com.mivalio.em;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.MovingMesh;
import com.mivalio.api.RotatingMachinery;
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
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.opt.Sensitivity;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;

public class MagnetostaticsNoCurrents extends AcdcApplMode {
    /**
     * The shown methods compare against the string literals "Vm" and "VmR" directly rather than
     * these constants.
     */
    public static final String VM_TOT = "Vm";
    public static final String VM_RED = "VmR";
    /**
     * Only stored and read back through setConstraints and hasConstraints here.
     */
    public boolean constraints;

    public MagnetostaticsNoCurrents(ApplModeArgs args) {
        // The space dimension count comes from the first frame, so args.frames must not be empty.
        super(args, args.frames.get(0).getNSDims());
    }

    public MagnetostaticsNoCurrents(EmptyApplModeArgs args) {
        super(args, SDim.getNSDim(args.sdimtype));
    }

    public String getName() {
        return "Magnetostatics_No_Currents";
    }

    public boolean hasConstraints() {
        return this.constraints;
    }

    public boolean isReduced() {
        return this.getProp("solvefor").equals("VmR");
    }

    public void setConstraints(boolean constraints) {
        this.constraints = constraints;
    }

    public int[] getEDims() {
        int nsDims = this.getNSDims();
        // In 3D this gives {0, 2, 3}: points, faces and domains, with no edge level, so later
        // arrays indexed in this order are not indexed by dimension.
        int[] eDims = new int[]{0, nsDims - 1, nsDims};
        return eDims;
    }

    public ElemInfo elemInfo() {
        return new FlPDE_ElemInfo();
    }

    public String defaultAbbrev() {
        return "emnc";
    }

    public ModNavNode[] getModNavNodes(int nsDims, String sDimType) {
        ModNavNode[] result;
        // Below 3D an empty array is returned, so no navigator entries are offered.
        if (nsDims == 3) {
            ArrayList nodes = new ArrayList();
            GuiDefaults defaults = new GuiDefaults();
            // The same defaults object is shared by the three nodes below.
            this.configureDefaults(defaults, "lin");
            nodes.add(new GroupNode("magnetostat", "acdcmodule", "Statics_Magnetic", null, "magnetostat_descr", 8));
            NewApplNode node = new NewApplNode(this.defaultApplProp(), "magnetostatics_nocurr", "magnetostat", null, "nocurr_descr", 1);
            node.setGuiDefaults(defaults);
            nodes.add(node);
            // The total and reduced entries hang under the "magnetostatics_nocurr" node added just
            // above and differ only in their solvefor property.
            node = new NewApplNode(this.defaultApplProp(), "magnetostatics_nocurr_total", "magnetostatics_nocurr", "Total_potential", null, "nocurr_total_descr", 1);
            node.setGuiDefaults(defaults);
            nodes.add(node);
            node = new NewApplNode(this.reducedApplProp(), "magnetostatics_nocurr_reduced", "magnetostatics_nocurr", "Reduced_potential", null, "nocurr_reduced_descr", 1);
            node.setGuiDefaults(defaults);
            nodes.add(node);
            this.addRotatingAndVirtualWorkNodes(sDimType, nodes);
            result = new ModNavNode[nodes.size()];
            nodes.toArray(result);
        } else {
            result = new ModNavNode[0];
        }

        return result;
    }

    /**
     * Appends two groups to nodes. The first is rotating machinery, coupling this mode with a
     * moving mesh. The second is virtual work, coupling a moving mesh, a sensitivity mode and this
     * mode. Each pairs the coupled modes positionally with their property arrays and module tags.
     */
    protected void addRotatingAndVirtualWorkNodes(String sDimType, ArrayList nodes) {
        int sDimIndex = FlStringUtil.indexOf(SDim.sDimTypesShort, sDimType);
        EmptyApplModeArgs args = new EmptyApplModeArgs();
        args.sdimtype = sDimIndex;
        MovingMesh movingMesh = new MovingMesh(args);
        ApplProp[] meshProps = movingMesh.applPropNoWeakConstr("static", "laplace", "non-ideal");
        nodes.add(new GroupNode("acdc_rotatingmachinegroup", "acdcmodule", "Rotating_Machinery", null, "rotatinmachinegroup_descr", -1));
        GuiDefaults rotatingDefaults = new GuiDefaults();
        this.configureDefaults(rotatingDefaults, "stationary");
        RotatingMachinery rotatingMachinery = new RotatingMachinery(this, movingMesh, sDimType);
        // Entry i of the tag array and the property array belongs to the same coupled mode: this
        // mode is tagged "ACDC" and the mesh has no tag.
        MultiphysicsNode rotatingNode = new MultiphysicsNode(rotatingMachinery, new String[]{"ACDC", null}, new ApplProp[][]{this.defaultApplProp(), meshProps}, "rotatingperp", "acdc_rotatingmachinegroup", "Rotating_Magnetostatics_No_Currents", null, "rotatingnocurr_descr", 0);
        rotatingMachinery.setSolverDefaults(rotatingDefaults, "stationary", null);
        rotatingNode.setGuiDefaults(rotatingDefaults);
        nodes.add(rotatingNode);
        // A fresh moving mesh is built so the virtual-work node does not share the instance held
        // by the rotating-machinery coupling.
        movingMesh = new MovingMesh(args);
        meshProps = movingMesh.applPropNoWeakConstr("static", "laplace", "non-ideal");
        Sensitivity sensitivity = new Sensitivity(args);
        ApplProp[] sensitivityProps = sensitivity.defaultApplProp();
        nodes.add(new GroupNode("acdc_virtualworkgroup", "acdcmodule", "Virtual_Work", null, "virtualworkgroup_descr", -1));
        VirtualWork virtualWork = new VirtualWork(sensitivity, movingMesh, this, sDimType);
        MultiphysicsNode virtualWorkNode = new MultiphysicsNode(virtualWork, new String[]{null, null, "ACDC"}, new ApplProp[][]{meshProps, sensitivityProps, this.defaultApplProp()}, "virtualworknocurr", "acdc_virtualworkgroup", "Virtual_Work_for_Magnetostatics_No_Currents", null, "virtualworknocurr_descr", 0);
        String segName = "virtemnc";
        // With the segregated option, the solver default switches to "stationaryseg" under the
        // same segment name.
        if (useSeg) {
            virtualWorkNode.setSegCompInfo(new SegCompInfo(new int[][]{{1, 2, 3}, {0}}, segName));
        }

        GuiDefaults virtualWorkDefaults = new GuiDefaults();
        virtualWork.setSolverDefaults(virtualWorkDefaults, useSeg ? "stationaryseg" : "stationary", segName);
        virtualWorkNode.setGuiDefaults(virtualWorkDefaults);
        nodes.add(virtualWorkNode);
    }

    private void configureDefaults(GuiDefaults defaults, String solver) {
        defaults.setSolver(solver);
        defaults.setLinSolDefaults("cg", "amg", null);
    }

    /**
     * One dependent variable at every entity dimension.
     */
    public String[] defaultDim(int edim) {
        return new String[]{"Vm"};
    }

    public Variables defaultVar() {
        String formulation = this.getEquationFormulation();
        String[] coords = this.getSDim().sDimCompute();
        Variables variables = new Variables();
        variables.set("mu0", "4*pi*1e-7", "Permeability_of_vacuum");
        variables.setDimension("mu0", "electric permeability");
        // Only the reduced form gets external-field variables, and coords[0..2] are indexed, so
        // three coordinate names are expected.
        if (formulation.equals("VmR")) {
            variables.set("extH0" + coords[0], "0", "External_magnetic_field_x#" + coords[0]);
            variables.setDimension("extH0" + coords[0], "magnetic field");
            variables.set("extH0" + coords[1], "0", "External_magnetic_field_x#" + coords[1]);
            variables.setDimension("extH0" + coords[1], "magnetic field");
            // The z default divides by the assigned name of mu0 defined above, giving the
            // expression -5e-5[T]/<mu0 name>.
            variables.set("extH0" + coords[2], "-5e-5[T]/" + this.getAssign("mu0"), "External_magnetic_field_x#" + coords[2]);
            variables.setDimension("extH0" + coords[2], "magnetic field");
        }

        return variables;
    }

    public String getEquationFormulation() {
        return this.getProp("solvefor").get();
    }

    public ApplEqu[] applEqu(AppSpec spec) {
        // Slots follow getEDims order: point, boundary, domain.
        ApplEqu[] equs = new ApplEqu[3];
        equs[2] = new MagnetostaticsNoCurrents_Equ(this, spec);
        equs[1] = new MagnetostaticsNoCurrents_Bnd(this, spec);
        equs[0] = new MagnetostaticsNoCurrents_Pnt(this, spec);
        return equs;
    }

    public AppSpec appSpec() {
        return new MagnetostaticsNoCurrents_Spec(this.getNSDims(), this.getCoeffDims(this.getNSDims()));
    }

    public EquDlgTab[] getEquTabs(int edim, EquDlg dlg) {
        int nsDims = this.getNSDims();
        String[] dim = this.getDim();
        EquTab[] tabs;
        if (edim == nsDims) {
            // The three nulls reserve the last slots, which are filled by counting back from the
            // end, so appending earlier tabs keeps the stress, init and element tabs last.
            tabs = new EquTab[]{new MagnetostaticsNoCurrentsEquTab(dlg, this), new ScalingTab(dlg, this, "map_tab", "Infinite_element", "", "Infinite_element"), null, null, null};
            tabs[tabs.length - 3] = new MaxwellStressTensorTab(dlg, this);
            tabs[tabs.length - 2] = new InitEquTab(dlg, this, dim);
            tabs[tabs.length - 1] = new ElemEquTab(dlg, this, nsDims);
        } else if (edim == nsDims - 1) {
            tabs = new EquTab[]{new MagnetostaticsNoCurrentsBndTab(dlg, this)};
        } else {
            tabs = new EquTab[]{new MagnetostaticsNoCurrentsPntTab(dlg, this)};
        }

        return tabs;
    }

    public EquDescription getEquDescription(int edim, EquDlg dlg) {
        int nsDims = this.getNSDims();
        if (nsDims == edim) {
            return new MagnetostaticsNoCurrents_EquDescr(this, dlg);
        } else {
            return (edim == nsDims - 1 ? new MagnetostaticsNoCurrents_BndDescr(this, dlg) : new MagnetostaticsNoCurrents_PntDescr(this, dlg));
        }
    }

    public VarData varData(Fem fem, int[] indices, boolean flag) throws FlException {
        return new MagneticFieldVariables(fem, this, flag);
    }

    public Elem[] elemCompute(Fem fem, int[] indices) throws FlException {
        ArrayList elemList = new ArrayList();
        // Force and torque elements come first, followed by the inherited elements in their
        // original order.
        elemList.add(MaxwellStressTensor.forceVariables(fem, this, "", "1"));
        elemList.add(MaxwellStressTensor.torqueVariables(fem, this, "", "1"));
        Elem[] elems = super.elemCompute(fem, indices);

        for(int k = 0; k < elems.length; ++k) {
            elemList.add(elems[k]);
        }

        elems = new Elem[elemList.size()];
        elemList.toArray(elems);
        return elems;
    }

    public ParticleForce[] getParticleForces() {
        String[] coords = this.getSDim().sDimCompute();
        // Each name is the assigned name for that flux density component, so it matches this
        // mode's variables.
        String bx = this.getAssign("B" + coords[0]);
        String by = this.getAssign("B" + coords[1]);
        String bz = this.getAssign("B" + coords[2]);
        String[] fieldNames = new String[]{bx, by, bz};
        ParticleForce[] forces = new ParticleForce[]{new ParticleForceEm(this, null, fieldNames)};
        return forces;
    }

    /**
     * Runs only for the reduced form. It regroups the boundary equation so boundaries picked by
     * DomainClassifier from the domain equation's usage can be addressed on their own. It then
     * appends a source term to each of this mode's rows in the weak coefficient of those groups.
     */
    public void globalCompute(Fem fem, int[] offsets) {
        if (this.getEquationFormulation().equals("VmR")) {
            // Offset of this mode's first dependent variable among the boundary-level rows of the
            // full model.
            int offset = offsets[this.getSDimMax() - 1];
            String[] dimNames = this.getEqu(this.getSDimMax() - 1).dimCompute();
            FemEqu bndEqu = fem.getEqu(this.getSDimMax() - 1);
            boolean[] usage = this.getEqu(this.getSDimMax()).getUsage();
            boolean[] selected = DomainClassifier.domainUsage(fem, new boolean[][]{usage}, new boolean[]{true}, this.getNSDims() - 1, this.getNSDims())[0];
            int[] selectedInds = FlArrayUtil.boolean2Int(selected);
            // The boundary's current group index and the selection are merged into new groups;
            // setInd and reorder then keep the coefficient entries aligned with the new numbering.
            int[][] merged = Equ.mergeInds(new int[][]{bndEqu.getInd(), selectedInds});
            bndEqu.setInd(merged[0]);
            bndEqu.reorder(merged[1]);
            Coeff weak = bndEqu.get("weak");

            // Append the Qsj terms to the weak coefficient of the classified boundaries
            for(int k = 0; k < weak.length(); ++k) {
                // Group k is judged by its first boundary; groups with no boundary are skipped.
                int[] found = FlArrayUtil.find(bndEqu.getInd(), k);
                if (found.length > 0 && selected[found[0]]) {
                    for(int d = 0; d < dimNames.length; ++d) {
                        // For d = 0 with a weak entry of "0", this yields "0+<Qsj1 name>*test(<dim
                        // 0>)", concatenated onto the existing expression.
                        weak.get(k).set(offset + d, 0, weak.get(k).getPlain(offset + d, 0) + "+" + this.getAssign("Qsj" + (d + 1)) + "*test(" + dimNames[d] + ")");
                    }
                }
            }

        }
    }

    /**
     * The default properties select the total potential.
     */
    public ApplProp[] defaultApplProp() {
        return this.makeApplProp("Vm");
    }

    private ApplProp[] reducedApplProp() {
        return this.makeApplProp("VmR");
    }

    /**
     * Returns a one-element array holding only the solvefor property.
     */
    private ApplProp[] makeApplProp(String solveFor) {
        SolveForPotentialProp solveForProp = new SolveForPotentialProp(solveFor);
        return new ApplProp[]{solveForProp};
    }
}
