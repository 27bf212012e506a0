/*
 * Defines an application mode whose single dependent variable is p, posed in coefficient form and
 * output in general form, for domains and their boundaries. It supplies a stationary/transient
 * analysis property that picks the solver, model-navigator entries for 2D and up, a spec with
 * boundary condition types, and equation objects, tabs and descriptions chosen by whether the
 * requested level is the domain or the boundary. appl2Fem snapshots clones of the model's
 * application modes before conversion, and getAppl hands that snapshot back.
 */
package com.mivalio.cfd;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;

import java.util.HashSet;

public class DarcysLaw extends CfdApplMode {
    /**
     * Clones taken in appl2Fem; null until it has run.
     */
    private ApplMode[] appls;

    public DarcysLaw(EmptyApplModeArgs ctx) {
        super(ctx);
    }

    public DarcysLaw(ApplModeArgs ctx) {
        super(ctx, ctx.frames.get(0).getNSDims());
    }

    @Override
    public String getName() {
        return "Darcys_Law";
    }

    @Override
    public String getForm() {
        return "coefficient";
    }

    @Override
    public String getOutForm() {
        return "general";
    }

    @Override
    public int[] getEDims() {
        // Only boundaries and domains carry equations, e.g. {1,2} for a 2D model.
        int sdim = getNSDims();
        return new int[]{sdim - 1, sdim};
    }

    @Override
    public ElemInfo elemInfo() {
        return new FlPDE_ElemInfo();
    }

    @Override
    public String defaultAbbrev() {
        return "chdl";
    }

    @Override
    public String[] defaultDim(int valence) {
        return new String[]{"p"};
    }

    @Override
    public ApplProp[] defaultApplProp() {
        // New modes default to transient analysis.
        return ApplProp("time");
    }

    public ApplProp[] ApplProp(String deflt) {
        // A new property object is built on every call, with deflt as its initial value; its
        // solver settings follow the current value, nonlin for static and time otherwise.
        ApplProp ap = new ApplProp("analysis", "Analysis_type", new String[]{"static", "time"}, new String[]{"Stationary", "Transient"}, deflt) {
            @Override
            public GuiDefaults getSolverSettings(ApplMode appl) {
                GuiDefaults guidefaults = new GuiDefaults();
                if (get().equals("static")) {
                    guidefaults.setSolver("nonlin");
                } else {
                    guidefaults.setSolver("time");
                }
                return guidefaults;
            }
        };
        return new ApplProp[]{ap};
    }

    public ApplProp getAnalysisProp() {
        return getProp("analysis");
    }

    @Override
    public ModNavNode[] getModNavNodes(int sdim, String symm) {
        // Navigator nodes exist only for 2D and higher; 1D gets an empty array.
        if (sdim > 1) {
            String modestr = new StringBuffer().append(String.valueOf(sdim)).append("D").toString();
            String anode = "";
            // Axisymmetric geometry adds a label suffix and makes the icon key modnav_dlaxi
            // instead of modnav_dl.
            if (symm.startsWith("axi")) {
                modestr = new StringBuffer().append(modestr).append(" ").append(FlLocale.getString("axial_symmetry")).toString();
                anode = "axi";
            }
            String ssanode = FlLocale.getString(new StringBuffer().append("tssastr_xD#").append(modestr).append(".").toString());
            String sanode = FlLocale.getString(new StringBuffer().append("tastr_xD#").append(modestr).append(".").toString());
            String tanode = FlLocale.getString(new StringBuffer().append("transstr_xD#").append(modestr).append(".").toString());
            GuiDefaults gssa = new GuiDefaults();
            setSolverDefaults(gssa, "nonlin", sdim);
            // nssa is the parent entry under porousmediaflow, and nsa and nta name darcyslaw as
            // their parent; the stationary parent and child share one GuiDefaults object, so a
            // change to it affects both.
            NewApplNode nssa = new NewApplNode(ApplProp("static"), "darcyslaw", "porousmediaflow", "Darcys_Law", new StringBuffer().append("modnav_dl").append(anode).toString(), new StringBuffer().append("#").append(FlLocale.getString("DarcysLaw_descr")).append(ssanode).toString());
            NewApplNode nsa = new NewApplNode(ApplProp("static"), "darcyslawstat", "darcyslaw", "Steady-state_analysis", null, new StringBuffer().append("#").append(FlLocale.getString("DarcysLaw_descr")).append(sanode).toString());
            GuiDefaults gta = new GuiDefaults();
            setSolverDefaults(gta, "time", sdim);
            NewApplNode nta = new NewApplNode(ApplProp("time"), "darcyslawtime", "darcyslaw", "Transient_analysis", null, new StringBuffer().append("#").append(FlLocale.getString("DarcysLaw_descr")).append(tanode).toString());
            nssa.setGuiDefaults(gssa);
            nsa.setGuiDefaults(gssa);
            nta.setGuiDefaults(gta);
            return new ModNavNode[]{nssa, nsa, nta};
        }
        return new ModNavNode[0];
    }

    @Override
    public ApplEqu[] applEqu(AppSpec appl) {
        // Boundary equation at index 0, domain equation at index 1.
        ApplEqu[] equs = new ApplEqu[2];
        equs[1] = new DarcysLaw_Equ(this, appl);
        equs[0] = new DarcysLaw_Bnd(this, appl);
        return equs;
    }

    @Override
    public AppSpec appSpec() {
        int sdim = getSDimMax();
        int ndim = getDim().length;
        CfdSpec spec = new CfdSpec(sdim, ndim) {
            @Override
            public String[] oldCoefficients(ApplMode appl, int sdim2) {
                // At the boundary level, one below the maximum, p is listed as an old coefficient;
                // other levels list none.
                if (sdim2 == appl.getSDimMax() - 1) {
                    return new String[]{"p"};
                }
                return new String[0];
            }

            @Override
            public String[] getDomainDiffValues(ApplMode appl, int sdim2) {
                if (sdim2 == appl.getNSDims() - 1) {
                    return new String[]{"type"};
                }
                return new String[0];
            }

            @Override
            public String[][] getValidValues(ApplMode appl, int sdim2, String value, int ntypes) {
                // With ntypes 0 the choices are pressure, inflow/outflow and insulation, plus
                // axial symmetry in axisymmetric geometry; with ntypes 3 or 50 only pressure and
                // continuity are offered. Any other ntypes or value returns null.
                if (value.equals("type")) {
                    switch (ntypes) {
                        case 0:
                            FlStringList valueList = new FlStringList(new String[]{"P", "N", "N0"});
                            FlStringList descrList = new FlStringList(new String[]{"Pressure_condition", "Inflow/Outflow", "Insulation/Symmetry"});
                            if (appl.getSDim().isAxisymmetric()) {
                                valueList.add("ax");
                                descrList.add("Axial_symmetry");
                            }
                            return new String[][]{valueList.toArray(), descrList.toArray()};
                        case 3:
                        case 50:
                            return new String[][]{new String[]{"P", "cont"}, new String[]{"Pressure_condition", "Continuity"}};
                    }
                }
                return null;
            }
        };
        spec.addTransientPorousCoeffs(this, sdim, ndim);
        return spec;
    }

    @Override
    public EquDlgTab[] getEquTabs(int sdim, EquDlg dlg) {
        EquDlgTab[] tabs;
        int nsdim = getNSDims();
        String[] dim = getDim();
        // The domain level gets the coefficient tab, InitEquTab and ElemEquTab; every other level
        // gets only the boundary tab.
        if (sdim == nsdim) {
            tabs = new EquTab[]{new DarcysLaw_EquTab(dlg, this), new InitEquTab(dlg, this, dim), new ElemEquTab(dlg, this, nsdim)};
        } else {
            tabs = new EquTab[]{new DarcysLaw_BndTab(dlg, this)};
        }
        return tabs;
    }

    @Override
    public EquDescription getEquDescription(int sdim, EquDlg dlg) {
        EquDescription eqd;
        // Same domain/boundary split as the tabs.
        if (getNSDims() == sdim) {
            eqd = new DarcysLaw_EquDescr(this, dlg);
        } else {
            eqd = new DarcysLaw_BndDescr(this, dlg);
        }
        return eqd;
    }

    @Override
    public VarData varData(Fem fem, int[] selection, boolean showResultVar) {
        return new TurbulenceVarData(fem, this, showResultVar);
    }

    @Override
    public int getPreferredDimension(String[] names, HashSet set) {
        // Returns the index of the first name equal to "pressure gradient"; 0 when none matches or
        // names is empty.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("pressure gradient")) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Fem appl2Fem(Fem fem, int[] sel) throws FlException {
        // Clones each existing application mode before the superclass conversion runs, so getAppl
        // returns copies taken before that conversion.
        ApplMode[] oldModels = fem.getAppl();
        this.appls = new ApplMode[oldModels.length];
        for (int i = 0; i < oldModels.length; i++) {
            this.appls[i] = (ApplMode) oldModels[i].clone();
        }
        return super.appl2Fem(fem, sel);
    }

    @Override
    public ApplMode[] getAppl() {
        // Returns the snapshot from the latest appl2Fem call, or null if none has run.
        return this.appls;
    }
}
