/*
 * Builds every named expression variable of a Navier-Stokes interface as a string and registers it
 * with the inherited addVar, addCoeffVar and addVector calls. The constructor reads the domain
 * equation groups and the boundary equation groups, works out whether a heat interface is coupled,
 * and then emits derived flow fields, wall forces, viscosity laws, turbulence closure terms,
 * two-phase fields, stabilization time scales and special wall conditions, in that order. Later
 * strings often read earlier variables through navierStokes.getAssign, so the registration order
 * and the names must stay consistent with each other. The plot and dimension methods list names
 * that the constructor defines. All of them depend on the three fields that the constructor sets
 * before anything else.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VariableExpressionArray;
import com.mivalio.api.server.Variables;
import com.mivalio.chem.RelVariableData;
import com.mivalio.heat.GeneralHeat;
import com.mivalio.mems.LevelSetUtil;
import com.mivalio.mems.PhaseFieldUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import lombok.SneakyThrows;

/**
 * Builds the named expression variables of the Navier-Stokes interface: derived fields, equation
 * residuals, stabilization time scales, turbulence closure terms, two-phase fields and special
 * wall conditions. Every quantity is emitted as an expression string, and variables refer to each
 * other by assigned name through getAssign. Renaming one variable therefore means renaming it in
 * every string that reads it.
 */
public class NavierStokes_VarData extends RelVariableData {
    /**
     * Interface whose properties, equation groups and assigned names are read by every method. It
     * is set right after the base constructor and is never replaced.
     */
    private NavierStokes navierStokes;

    /**
     * Highest space dimension of the interface. Domain variables are registered at this level,
     * boundary variables at sDimMax-1, and most per-component loops run to this bound.
     */
    private int sDimMax;

    /**
     * True only when the "swirl" property equals "On". It adds a third, out-of-plane velocity
     * component, which lengthens the force arrays and vorticity, and it decides which names the
     * plot methods list.
     */
    private boolean swirl;

    /**
     * Defines all variables at construction. In init_time analysis only the level-set or
     * phase-field variables are added before the early return. Throws FlException when a
     * nonisothermal group gives an empty, invalid or inconsistent temperature variable name.
     */
    public NavierStokes_VarData(Fem fem, NavierStokes navierStokes, boolean deform) throws FlException {
        // The base class is constructed first. getEqu, addVar, addCoeffVar, setDimension and
        // removeCoeffVar used below are inherited from it, not declared here.
        super(fem, navierStokes, deform);
        this.navierStokes = navierStokes;
        this.sDimMax = navierStokes.getSDimMax();
        // A missing "swirl" property is treated as "Off", so swirl is false.
        this.swirl = (navierStokes.getProp("swirl") != null ? navierStokes.getProp("swirl").get() : "Off")
                .equals("On");
        // Weak compressibility defaults to false when the property is absent. It gates heat
        // coupling, the betaT coefficient and the density-gradient terms of the continuity
        // residual.
        boolean weakCompressibility = (navierStokes.getProp("weakcompflow") != null) ?
                navierStokes.getProp("weakcompflow").equals("On") :
                false;
        // A frame that differs from the reference tag of fem makes every speed in U_<frame>, taum,
        // tauc and the continuity stabilization relative to the mesh velocity, written as the
        // coordinate name followed by "t".
        boolean isMovingFrame = !navierStokes.getProp("frame").get().equals(fem
                .getReferenceTag());
        // eqgs holds the domain-level groups. names are its dependent variable names, and they are
        // indexed later through uid and through m in the GLS loop.
        ApplEqu eqgs = this.getEqu(this.sDimMax);
        String[] names = eqgs.dimCompute();
        // GLS becomes true when any one group has streamline diffusion on with type "(gls)". CD
        // becomes true when any group has crosswind diffusion on. A single group is enough to set
        // either flag for the whole interface.
        boolean GLS = false;
        boolean CD = false;
        for (int ind = 0; ind < eqgs.length(); ind++) {
            if (eqgs.get("sdon").get(ind).get().equals("(1)") &&
                    eqgs.get("sdtype").get(ind).get().equals("(gls)")) {
                GLS = true;
            }
            if (eqgs.get("cdon").get(ind).get().equals("(1)"))
                CD = true;
        }
        // These four stay at their defaults unless the else branch below finds a matching heat
        // interface. Later code reads Tvarname, hca and heqgs only under isHeatCoupled.
        ApplMode hca = null;
        boolean isHeatCoupled = false;
        boolean bGeneralHeat = false;
        String Tvarname = null, TvarnameFirst = null;
        // brinkman is null when the groups carry no "brinkmaneqns" coefficient. Each Brinkman
        // check below tests for null before reading it.
        Coeff brinkman = eqgs.get("brinkmaneqns");
        // Heat coupling is considered only when some group uses GLS or crosswind stabilization,
        // the interface is not MEMS and weak compressibility is on. In every other case the
        // temperature name is never read and hca stays null.
        if (!(GLS || CD) || navierStokes.isMems() || !weakCompressibility) {
            isHeatCoupled = false;
        } else {
            boolean hastemperature = false;
            // Scans all groups. Only groups whose Tflowtype is "nonisoT" supply a temperature
            // name, and the null check skips the scan for interfaces without Tflowtype.
            for (int ind = 0; ind < eqgs.length(); ind++) {
                if (eqgs.get("Tflowtype") != null &&
                        eqgs.get("Tflowtype").get(ind).getPlain().equals("nonisoT")) {
                    // The temperature name is read per group. TvarnameFirst records the first
                    // nonisothermal group's value, which every later group is compared against.
                    Tvarname = eqgs.get("rhofcnTname").get(ind).getPlain();
                    if (!hastemperature)
                        TvarnameFirst = Tvarname;
                    hastemperature = true;
                    // The error key is chosen in a fixed order: an empty name is reported first,
                    // then a name that differs from the first nonisothermal group, then a
                    // syntactically invalid name. The group index is turned into domain numbers
                    // before the exception is thrown.
                    if (!FlStringUtil.isVariableName(Tvarname) ||
                            !Tvarname.equals(TvarnameFirst)) {
                        String mwerrKey = null;
                        if (Tvarname.length() == 0)
                            mwerrKey = "The_temperature_field_is_empty._Enter_the_name_of_the_temperature_variable.";
                        else if (!Tvarname.equals(TvarnameFirst))
                            mwerrKey = "The_temperature_field_must_have_equal_value_in_all_subdomains.";
                        else
                            mwerrKey = "The_temperature_variable_name_field_contains_an_invalid_variable_name.";
                        // The exception carries the domain level and the failing group index as
                        // parameters, so the message can name the location.
                        FlException fle = new FlException(mwerrKey);
                        fle.addParameterPair("Domain_level", Integer.toString(navierStokes
                                .getSDimMax()));
                        fle.addParameterPair("Ind_group", Integer.toString(ind));
                        FlApiUtil.replaceIndGroupByDomains(fle, eqgs.getInd());
                        throw fle;
                    }
                }
            }
            if (hastemperature) {
                // The loop above forces every nonisothermal group to use the same name, so the
                // name of the first nonisothermal group is used.
                Tvarname = TvarnameFirst;
                //Is there fluid physics 'heat' subdomains?
                for (int applindex = 0; applindex < navierStokes.getAppl().length; applindex++) {
                    String[] dimensions = navierStokes.getAppl()[applindex].getDim();
                    // Finds the application whose dependent variables include the temperature
                    // name. When several match, the last one in getAppl order wins.
                    for (int dim = 0; dim < dimensions.length; dim++)
                        if (dimensions[dim].equals(Tvarname))
                            hca = navierStokes.getAppl()[applindex];
                }
                if (hca != null) {
                    isHeatCoupled = true;
                    if (hca instanceof GeneralHeat)
                        bGeneralHeat = true;
                } else
                    isHeatCoupled = false;
            } else
                isHeatCoupled = false;
        }

        ApplEqu heqgs = null;
        boolean[] hdlgs_i = null;
        if (isHeatCoupled) {
            // Heat groups are read at the same space dimension as the flow groups so that the
            // merged indexing below compares like with like.
            heqgs = hca.getEqu(this.navierStokes.getSDimMax());
            int[] hinds = heqgs.getInd();
            int[] inds = eqgs.getInd();
            // Merges the heat and flow group index sets. nds[0] is the merged indexing, and nds[1]
            // and nds[2] reorder the heat and the flow groups into it. After the two reorders and
            // setInd calls, group i of heqgs and group i of eqgs cover the same domains. The later
            // loops rely on that when they read heqgs with a flow group index.
            int[][] nds = Equ.mergeInds(new int[][] { hinds, inds });
            heqgs.reorder(nds[1]);
            eqgs.reorder(nds[2]);
            heqgs.setInd(nds[0]);
            eqgs.setInd(nds[0]);
            // One flag per merged flow group. It is false by default, so flow groups without a
            // heat counterpart never get heat-coupled terms.
            hdlgs_i = new boolean[eqgs.length()];
            boolean[] dlgs = heqgs.getDlgUsage();
            // Copies the heat interface's per-group usage flags into the merged indexing. Groups
            // the heat interface does not flag stay false, and hdlgs_i later gates every
            // heat-coupled term per group.
            for (int i = 0; i < dlgs.length; i++)
                hdlgs_i[nds[0][i]] = dlgs[i];
            // Records the coupled heat interface on navierStokes before the variables that read
            // its assigned names are built.
            this.navierStokes.setHeatAppl(hca);
        }
        CfdDimInfo dimInfo = this.navierStokes.getDimInfo();
        // Velocity names and the pressure name come from dimInfo lookups. The pressure name is the
        // first entry of its list.
        String[] velNames = dimInfo.getDimNames(this.navierStokes, 0);
        String pName = dimInfo.getDimNames(this.navierStokes, 1)[0];
        // defSDim holds the default coordinate names and sDim the current ones. Default names
        // build the F_ and E_ field names, and current names build every derivative suffix.
        String[] defSDim = this.navierStokes.getSDim().defaultSDim().sDimCompute();
        String[] sDim = this.navierStokes.getSDim().sDimCompute();

        // With swirl the out-of-plane coordinate is appended as a third argument, so index 2 of
        // swirlArgs exists only with swirl or in 3D. Code that reads swirlArgs[2] is guarded by
        // one of these two conditions.
        String[] swirlArgs = sDim;
        String[] swirlDefArgs = defSDim;
        if (this.swirl) {
            swirlArgs = new String[] { sDim[0], sDim[1], this.navierStokes.getSDim().getOutOfPlane() };
            swirlDefArgs = new String[] { defSDim[0], defSDim[1], this.navierStokes.getSDim().defaultSDim().getOutOfPlane() };
        }
        // rAxis multiplies residuals, convective fields, Dm, da and weak terms, so each of them
        // carries whatever radial weight getRadialAxis returns.
        String rAxis = this.navierStokes.getSDim().getRadialAxis();
        // seqgs holds the boundary groups, and ssize sizes every boundary expression array built
        // near the end.
        ApplEqu seqgs = getEqu(this.sDimMax - 1);
        int eqsize = eqgs.length();
        int ssize = seqgs.length();
        // depVarsDims lists the dependent variables in dimCompute order. The two-phase helpers
        // read the level-set or phase-field names from its tail.
        String[] depVarsDims = eqgs.dimCompute();
        // init_time analysis only sets up the two-phase interface fields. None of the flow,
        // turbulence or stabilization variables below are defined in that case.
        if (this.navierStokes.getAnalysisProp().equals("init_time")) {
            // "cons" and "noncons" select the level-set formulation. Any other twophase value,
            // including "Off", takes the phase-field branch during initialization.
            if (this.navierStokes.getTwophase().equals("cons") || this.navierStokes.getTwophase().equals("noncons")) {
                addLevelSetVars(fem, swirlArgs, depVarsDims, eqgs);
            } else {
                addPhaseFieldVars(swirlArgs, depVarsDims, eqgs);
            }
            return;
        }
        // Velocity magnitude string, e.g. velNames {u,v} gives "sqrt(+u^2+v^2)". The leading "+"
        // inside the parenthesis is accepted as a unary plus.
        String root = "sqrt(";
        int l;
        // l is declared outside the loop and is not read afterwards.
        for (l = 0; l < velNames.length; l++)
            root = root + "+" + velNames[l] + "^2";
        root = root + ")";
        String[] vorticity = null;
        if (this.swirl) {
            vorticity = new String[3];
            // With swirl all three components are defined. The middle one carries the extra w/r
            // term from the cylindrical coordinates, written as velNames[2] divided by the radial
            // coordinate.
            vorticity[0] = "-" + velNames[2] + swirlArgs[1];
            vorticity[1] = velNames[2] + swirlArgs[0] + "+" + velNames[2] + "/" + swirlArgs[0];
            vorticity[2] = velNames[0] + swirlArgs[1] + "-" + velNames[1] + swirlArgs[0];
        } else if (this.navierStokes.getSDim().isAxisymmetric()) {
            // The axisymmetric scalar vorticity reverses the planar sign order. For example
            // velNames {u,w} and swirlArgs {r,z} give "uz-wr".
            vorticity = new String[1];
            vorticity[0] = velNames[0] + swirlArgs[1] + "-" + velNames[1] + swirlArgs[0];
        } else if (this.sDimMax == 2) {
            vorticity = new String[1];
            // Planar 2D scalar vorticity, e.g. velNames {u,v} and swirlArgs {x,y} give "vx-uy".
            vorticity[0] = velNames[1] + swirlArgs[0] + "-" + velNames[0] + swirlArgs[1];
        } else {
            vorticity = new String[3];
            vorticity[0] = velNames[2] + swirlArgs[1] + "-" + velNames[1] + swirlArgs[2];
            vorticity[1] = velNames[0] + swirlArgs[2] + "-" + velNames[2] + swirlArgs[0];
            vorticity[2] = velNames[1] + swirlArgs[0] + "-" + velNames[0] + swirlArgs[1];
        }
        // rootAss builds the magnitude from the assigned Vx names rather than from the raw
        // components. It is registered only in the branch below where those components are
        // defined.
        String rootAss = "sqrt(";
        for (int dim = 0; dim < velNames.length; dim++)
            rootAss = rootAss + "+" + this.navierStokes.getAssign("V" + swirlArgs[dim]) + "^2";
        rootAss = rootAss + ")";
        // eta is the assigned name of the viscosity, so the string follows whatever definition is
        // registered last, including the two-phase replacement.
        String eta = this.navierStokes.getAssign("eta");
        // For k-epsilon and k-omega models the turbulent viscosity etaT is added to eta. Every
        // later use of eta in this constructor, including wall forces and Dm, therefore uses the
        // effective viscosity.
        if (this.navierStokes.getTurbulenceModel().equals("k-epsilon") ||
                this.navierStokes.getTurbulenceModel().startsWith("k-omega"))
            eta = "(" + eta + "+" + this.navierStokes.getAssign("etaT") + ")";
        // Corner smoothing defines unit normals from the smoothing variables. Each component is
        // divided by the vector length, e.g. (3,4) gives (0.6,0.8). The loop bounds use sDimMax,
        // so smoothDimVel must hold at least sDimMax names.
        if (this.navierStokes.getCornerSmoothing().equals("On")) {
            // The smoothing variables are read as the raw normal field and normalized in place, so
            // smoothDimVel is overwritten before the normals are registered.
            String[] smoothDimVel = dimInfo.getDimNames(this.navierStokes, 6);
            String rootSmoothVel = "sqrt(";
            int m;
            for (m = 0; m < this.sDimMax; m++)
                rootSmoothVel = rootSmoothVel + "+" + smoothDimVel[m] + "^2";
            rootSmoothVel = rootSmoothVel + ")";
            for (m = 0; m < this.sDimMax; m++)
                smoothDimVel[m] = "nojac(" + smoothDimVel[m] + "/" + rootSmoothVel + ")";
            for (m = 0; m < smoothDimVel.length; m++) {
                // The normals are registered at boundary level under names such as "nxww", which
                // the kw strings below read through getAssign.
                addVar("n" + swirlArgs[m] + "ww", this.sDimMax - 1,
                        "Corner_smoothing_normal_x#" + swirlArgs[m],
                        new String[] { smoothDimVel[m] });
                setDimension("n" + swirlArgs[m] + "ww", this.sDimMax - 1,
                        "dimensionsless");
            }
        }
        // ktemp holds the viscous force per area, ktemp2 the total force per area and kw the
        // corner-smoothed viscous force. They have one entry per velocity component, which means
        // sDimMax plus one with swirl. The strings are built by appending terms to each element.
        String[] ktemp = FlApiUtil.emptyStringArray(this.sDimMax + (this.swirl ? 1 : 0));
        // ktemp2 gets the same length as ktemp, so the swirl component also receives a total force
        // entry.
        String[] ktemp2 = FlApiUtil.emptyStringArray(ktemp.length);
        String[] kw = FlApiUtil.emptyStringArray(this.sDimMax + (this.swirl ? 1 : 0));
        // Bulk viscosity correction "(2*eta/3-kappadv)*(divU)". kappadv enters only when no
        // turbulence model is active, and the whole term is used only with weak compressibility.
        String compCoeff = "(2*" + eta + "/3";
        if (this.navierStokes.getTurbulenceModel().equals("None"))
            compCoeff = compCoeff + "-" + this.navierStokes.getAssign("kappadv");
        // compPart is appended to the diagonal entries only when getWeakCompFlow is "On", so it
        // has no effect on incompressible flow.
        String compPart = compCoeff + ")*(" + this.navierStokes.getAssign("divU") + ")";
        int idim;
        for (idim = 0; idim < this.sDimMax; idim++) {
            for (int j = 0; j < this.sDimMax; j++) {
                if (idim == j) {
                    // The diagonal term puts the pressure into the total force only. For idim 0
                    // ktemp2 starts as "-<nx>*p", and line 234 then appends the full viscous part.
                    ktemp2[idim] = ktemp2[idim] + "-" + this.navierStokes.getAssign("n" + swirlArgs[idim]) + "*" + pName;
                    // The diagonal entry of n·tau is 2*eta*du_i/dx_i, minus the compressibility
                    // part when it is on. Off-diagonal entries use eta*(du_i/dx_j+du_j/dx_i).
                    ktemp[idim] = ktemp[idim] + "+" + this.navierStokes.getAssign("n" + swirlArgs[idim])
                            + "*(2*" + eta + "*" + velNames[idim] + swirlArgs[idim];
                    kw[idim] = kw[idim] + "+" + this.navierStokes.getAssign("n" + swirlArgs[idim] + "ww")
                            + "*(2*" + eta + "*" + velNames[idim] + swirlArgs[idim];
                    if (this.navierStokes.getWeakCompFlow().equals("On")) {
                        ktemp[idim] = ktemp[idim] + "-" + compPart + ")";
                        kw[idim] = kw[idim] + "-" + compPart + ")";
                    } else {
                        ktemp[idim] = ktemp[idim] + ")";
                        kw[idim] = kw[idim] + ")";
                    }
                    // Skips the off-diagonal append for the diagonal index, so each j contributes
                    // exactly one term.
                    continue;
                }
                // Off-diagonal viscous term. For example idim 0 and j 1 with velNames {u,v} and
                // swirlArgs {x,y} append "+<ny>*eta*(uy+vx)", where <ny> is the assigned normal
                // name.
                ktemp[idim] = ktemp[idim] + "+" + this.navierStokes.getAssign("n" + swirlArgs[j])
                        + "*" + eta + "*(" + velNames[idim] + swirlArgs[j] + "+" + velNames[j] + swirlArgs[idim] + ")";
                kw[idim] = kw[idim] + "+" + this.navierStokes.getAssign("n" + swirlArgs[j] + "ww")
                        + "*" + eta + "*(" + velNames[idim] + swirlArgs[j] + "+" + velNames[j] + swirlArgs[idim] + ")";
            }
            // Total force is the pressure part followed by the viscous part, e.g.
            // "-<nx>*p+<nx>*(2*eta*ux)+<ny>*eta*(uy+vx)" for idim 0 in planar 2D.
            ktemp2[idim] = ktemp2[idim] + ktemp[idim];
        }
        int i;
        // The swirl component (index 2) only has gradients in the two in-plane directions, plus
        // the -eta*w/r term on the radial normal.
        if (this.swirl) {
            // idim is set to the swirl slot explicitly because the loop above left it at sDimMax,
            // which is 2 in this geometry.
            idim = 2;
            for (int j = 0; j < this.sDimMax; j++) {
                ktemp[idim] = ktemp[idim] + "+" + this.navierStokes.getAssign("n" + swirlArgs[j])
                        + "*" + eta + "*(" + velNames[idim] + swirlArgs[j] + ")";
                kw[idim] = kw[idim] + "+" + this.navierStokes.getAssign("n" + swirlArgs[j] + "ww")
                        + "*" + eta + "*(" + velNames[idim] + swirlArgs[j] + ")";
            }
            ktemp[idim] = ktemp[idim] + "-" + this.navierStokes.getAssign("n" + swirlArgs[0]) + "*"
                    + eta + "*(" + velNames[idim] + "/" + swirlArgs[0] + ")";
            kw[idim] = kw[idim] + "-" + this.navierStokes.getAssign("n" + swirlArgs[0] + "ww") + "*"
                    + eta + "*(" + velNames[idim] + "/" + swirlArgs[0] + ")";
            ktemp2[idim] = ktemp2[idim] + ktemp[idim];
        }
        // div sums the diagonal velocity gradients, e.g. "+ux+vy" in planar 2D or "+ux+vy+wz" in
        // 3D.
        String div = "";
        for (i = 0; i < this.sDimMax; i++)
            div = div + "+" + velNames[i] + swirlArgs[i];
        // The axisymmetric divergence adds u/r, e.g. "+ur+vz+u/r" for velNames {u,v} and swirlArgs
        // {r,z}.
        if (this.navierStokes.getSDim().isAxisymmetric())
            div = div + "+" + velNames[0] + "/" + swirlArgs[0];
        // U is the only velocity magnitude definition. cellRe, the turbulence time scales and
        // U_<frame> read it back through its assigned name.
        addVar("U", this.sDimMax, "Velocity_field", new String[] { root });

        // Planar 2D without swirl gets a scalar vorticity V. Otherwise the components Vx... are
        // defined first and V is their magnitude.
        if (this.sDimMax == 2 && !this.swirl) {
            addVar("V", this.sDimMax, "Vorticity", new String[] { vorticity[0] });
        } else {
            for (i = 0; i < velNames.length; i++)
                addVar("V" + swirlArgs[i], this.sDimMax, "Vorticity_x#" + swirlArgs[i],
                        new String[] { vorticity[i] });
            // V is the magnitude of the components just registered. It is the root of the squared
            // assigned Vx names.
            addVar("V", this.sDimMax, "Vorticity", new String[] { rootAss });
        }
        // divU is read back by compPart, the turbulence production terms and the continuity
        // residual, all through its assigned name.
        addVar("divU", this.sDimMax, "Divergence_of_velocity_field", new String[] { div });
        // Fbnd is registered as a boundary vector. No expression is built for it here.
        addVector("Fbnd", this.sDimMax - 1, "Fbnd");

        // The loop runs over ktemp.length, so with swirl a third K_ and T_ pair uses swirlArgs[2],
        // the out-of-plane name.
        for (i = 0; i < ktemp.length; i++) {
            addVar("K_" + swirlArgs[i], this.sDimMax - 1, "Viscous_force_per_area_x#" + swirlArgs[i],
                    new String[] { ktemp[i] });
            addVar("T_" + swirlArgs[i], this.sDimMax - 1, "Total_force_per_area_x#" + swirlArgs[i],
                    new String[] { ktemp2[i] });
            if (this.navierStokes.getCornerSmoothing().equals("On"))
                addVar("Kw_" + swirlArgs[i], this.sDimMax - 1, "Corner_smoothing_help_variable",
                        new String[] { kw[i] });
        }
        // Non-Newtonian viscosity per group: "(user)" takes eta0, "(power)" gives m*sr^(n-1), and
        // any other type is treated as Carreau,
        // eta_inf+(eta0-eta_inf)*(1+(lambda*sr)^2)^(0.5*(n-1)). For example n=1 in either law
        // gives a shear-independent viscosity.
        if (this.navierStokes.getNonNewtonian().equals("On")) {
            // One viscosity expression is built per group, so groups may use different laws.
            String[] expr = new String[eqsize];
            String sRateExpr = getSRateExpr(velNames, swirlArgs,
                    this.navierStokes.getSDim().isAxisymmetric(), this.swirl);
            // sr is registered before the viscosity expressions, which read it back through
            // getAssign("sr").
            addVar("sr", this.sDimMax, "Shear_rate", new String[] { sRateExpr });
            for (i = 0; i < eqsize; i++) {
                if (eqgs.get("type_visc").get(i).get().equals("(user)")) {
                    expr[i] = eqgs.getAssignOrZero("eta0", i);
                } else if (eqgs.get("type_visc").get(i).get().equals("(power)")) {
                    expr[i] = eqgs.getAssignOrZero("m", i) + "*" +
                        this.navierStokes.getAssign("sr") + "^(" +
                        eqgs.getAssignOrZero("n", i) + "-1)";
                } else {
                    expr[i] = eqgs.getAssignOrZero("eta_inf", i) + "+(" +
                        eqgs.getAssignOrZero("eta0", i) + "-" +
                        eqgs.getAssignOrZero("eta_inf", i) + ")*(1+(" +
                        eqgs.getAssignOrZero("lambda", i) + "*" +
                        this.navierStokes.getAssign("sr") +  ")^2)^(0.5*(" +
                        eqgs.getAssignOrZero("n", i) + "-1))";
                }
            }
            // The group-wise viscosity law is registered as the eta coefficient variable. Every
            // later getAssign("eta") then reads this non-Newtonian definition.
            addCoeffVar("eta", this.sDimMax, "Dynamic_viscosity", "viscosity", expr);
        }
        // Permeability is read only when the coefficient exists, so it is defined only for
        // interfaces that carry k.
        if (eqgs.get("k") != null) {
            String[] expr = FlApiUtil.zeroStringArray(eqsize);
            for (i = 0; i < eqsize; i++)
                expr[i] = eqgs.get("k").get(i).getPlain(0, 0);
            addCoeffVar("kappabr", this.sDimMax, "Permeability", "permeability", expr);
        }
        String turbModel = this.navierStokes.getTurbulenceModel();
        if (turbModel.equals("k-epsilon") || turbModel.startsWith("k-omega")) {
            // The k, logk, logeps and logomega names are all looked up regardless of the model.
            // Each branch below picks the names it needs.
            String[] tns = dimInfo.getDimNames(this.navierStokes, 4);
            String kName = tns[0];
            tns = dimInfo.getDimNames(this.navierStokes, 2);
            String logkName = tns[0];
            tns = dimInfo.getDimNames(this.navierStokes, 3);
            String logepsilonName = tns[0];
            tns = dimInfo.getDimNames(this.navierStokes, 5);
            String logomegaName = tns[0];
            // The first branch that matches wins. Any turbulence model other than k-epsilon and
            // k-omega_logk falls through to the k-omega_k forms in this and the next chain.
            String epsExpr = "";
            // d0 is the turbulent dissipation: exp(logeps) for k-epsilon,
            // exp(logk)*Cmu*exp(logomega) for k-omega_logk, and k*Cmu*exp(logomega) for the
            // remaining k-omega variant.
            if (turbModel.equals("k-epsilon")) {
                epsExpr = "exp(" + logepsilonName + ")";
            } else if (turbModel.equals("k-omega_logk")) {
                epsExpr = "exp(" + logkName + ")*" +
                        this.navierStokes.getAssign("Cmu") + "*exp(" + logomegaName + ")";
            } else {
                epsExpr = kName + "*" +
                        this.navierStokes.getAssign("Cmu") + "*exp(" + logomegaName + ")";
            }
            String etaTExpr = "";
            // The turbulent viscosity follows the same model split. For k-epsilon,
            // exp(2*logk-logeps) equals k^2/eps.
            if (turbModel.equals("k-epsilon")) {
                etaTExpr = this.navierStokes.getAssign("rho") + "*" +
                        this.navierStokes.getAssign("Cmu") + "*" +
                        "exp(2*" + logkName + "-" + logepsilonName + ")";
            } else if (turbModel.equals("k-omega_logk")) {
                etaTExpr = this.navierStokes.getAssign("rho") + "*" +
                        "exp(" + logkName + "-" + logomegaName + ")";
            } else {
                // The plain k variant uses the constrained kh instead of k, so the turbulent
                // viscosity cannot turn negative through k.
                etaTExpr = this.navierStokes.getAssign("rho") + "*" +
                        this.navierStokes.getAssign("kh") + "*" + "exp(-" + logomegaName + ")";
            }

            // Velocity gradient terms shared by the realizability limit and the k-omega closure
            String sarg1 = "0", sarg1_2 = "0", sarg1_3 = "0", sarg1_4 = "0", sarg1_5 = "0",
                    sarg2_3 = "0", sarg2_4 = "0", sarg2_5 = "0", sarg3_3 = "0";
            String vel1 = velNames[0];
            String vel2 = velNames[1];
            // All three strain strings are assigned in every branch below, so they are always
            // defined when Xw is built.
            String strain1_1, strain1_2, strain2_2;
            // Builds strain and rotation terms per geometry. Terms that do not exist in a geometry
            // keep the value "0", so the realizability and Xw expressions stay valid strings in
            // every case.
            if (this.sDimMax == 2 && !this.navierStokes.getSDim().isAxisymmetric()) {
                // Planar 2D has only the in-plane shear sarg1. The 3D-only terms keep their "0"
                // defaults.
                String x1_1 = swirlArgs[0];
                String x2_1 = swirlArgs[1];
                strain1_1 = vel1 + x1_1;
                strain1_2 = "(0.5*(" + vel1 + x2_1 + "+" + vel2 + x1_1 + "))";
                sarg1 = "(" + vel1 + x2_1 + "+" + vel2 + x1_1 + ")";
                strain2_2 = vel2 + x2_1;
            } else if (this.navierStokes.getSDim().isAxisymmetric()) {
                String x1_1 = swirlArgs[0];
                String x2_1 = swirlArgs[1];
                // Only the swirl variant fills the rotation terms needed by Xw. Without swirl they
                // stay "0", and Xw is then not built at all (see line 573).
                if (this.navierStokes.getSwirl().equals("On")) {
                    String x3_1 = velNames[2];
                    sarg1_3 = "(0.5*(" + x3_1 + x1_1 + "-" + x3_1 + "/" + x1_1 + "))";
                    sarg1_4 = "(" + x3_1 + x1_1 + "-" + x3_1 + "/" + x1_1 + ")";
                    sarg2_3 = "(0.5*(" + x3_1 + x2_1 + "))";
                    sarg2_4 = x3_1 + x2_1;
                    sarg1_2 = "(-0.5*(" + x3_1 + "/" + x1_1 + "+" + x3_1 + x1_1 + "))";
                    sarg1_5 = "(0.5*(" + vel1 + x2_1 + "-" + vel2 + x1_1 + "))";
                    sarg2_5 = "(0.5*" + x3_1 + x2_1 + ")"; //0.5*d(u3,z)
                }
                strain1_1 = vel1 + x1_1;
                strain1_2 = "(0.5*(" + vel1 + x2_1 + "+" + vel2 + x1_1 + "))";
                sarg1 = "(" + vel1 + x2_1 + "+" + vel2 + x1_1 + ")";
                strain2_2 = vel2 + x2_1;
                // sarg3_3 is the hoop strain u/r, which enters both the realizability sum and Xw.
                sarg3_3 = "(" + vel1 + "/" + x1_1 + ")";
            } else {
                // Every geometry that is neither planar 2D nor axisymmetric takes this branch,
                // which reads swirlArgs[2] and velNames[2], so it needs three components.
                String x1_1 = swirlArgs[0];
                String x2_1 = swirlArgs[1];
                String x3_1 = swirlArgs[2];
                String vel3 = velNames[2];

                strain1_1 = vel1 + x1_1;
                strain1_2 = "(0.5*(" + vel1 + x2_1 + "+" + vel2 + x1_1 + "))";
                sarg1 = "(" + vel1 + x2_1 + "+" + vel2 + x1_1 + ")";
                sarg1_3 = "(0.5*(" + vel1 + x3_1 + "+" + vel3 + x1_1 + "))";
                sarg1_4 = "(" + vel1 + x3_1 + "+" + vel3 + x1_1 + ")";
                strain2_2 = vel2 + x2_1;
                sarg2_3 = "(0.5*(" + vel2 + x3_1 + "+" + vel3 + x2_1 + "))";
                sarg2_4 = "(" + vel2 + x3_1 + "+" + vel3 + x2_1 + ")";
                sarg3_3 = vel3 + x3_1;
                sarg1_2 = "(0.5*(" + vel1 + x2_1 + "-" + vel2 + x1_1 + "))";
                sarg1_5 = "(0.5*(" + vel1 + x3_1 + "-" + vel3 + x1_1 + "))";
                sarg2_5 = "(0.5*(" + vel2 + x3_1 + "-" + vel3 + x2_1 + "))";

            }

            // The realizability limit caps etaT with min(). max(...,eps^2) keeps the square root
            // in the denominator away from zero when the flow has no strain.
            if (this.navierStokes.getRealizability().equals("On")) {
                // realExpr is rho times the turbulent kinetic energy, followed by the strain
                // factor appended below.
                StringBuffer realExpr = new StringBuffer();
                realExpr.append(this.navierStokes.getAssign("rho")).append("*");
                // k-omega_k reads the constrained kh. The other models read k0, which is
                // exp(logk).
                if (turbModel.equals("k-omega_k")) {
                    realExpr.append(this.navierStokes.getAssign("kh"));
                } else {
                    realExpr.append(this.navierStokes.getAssign("k0"));
                }
                if (this.sDimMax == 2 && !this.navierStokes.getSDim().isAxisymmetric()) {
                    // The 2D non-axisymmetric form uses sqrt(2)/3 as its factor, while every other
                    // geometry uses 1/sqrt(6) with the extra 3D and axisymmetric terms.
                    realExpr.append("*sqrt(2)/3/sqrt(max(").append(strain1_1).append("^2+0.5*").
                            append(sarg1).append("^2+").append(strain2_2).append("^2")
                            .append(",eps^2))");
                } else {
                    realExpr.append("/sqrt(6)/sqrt(max(").append(strain1_1).append("^2+0.5*").
                            append(sarg1).append("^2+0.5*").append(sarg1_4).append("^2+")
                            .append(strain2_2).append("^2+0.5*").append(sarg2_4).append("^2+")
                            .append(sarg3_3).append("^2").append(",eps^2))");
                }
                etaTExpr = "min(" + etaTExpr + "," + realExpr.toString() + ")";
            }

            // nojac wrapping of etaT is applied only in static analysis. Time-dependent runs keep
            // the full expression.
            if (this.navierStokes.getAnalysisProp().get().equals("static"))
                etaTExpr = "nojac(" + etaTExpr + ")";
            // prodTurb is built from assigned names, so it reads the etaT and pT that are
            // registered after it.
            String prodTurb;
            // Production term etaT*exp(-logk)*pT, extended by -2/3*rho*divU with weak
            // compressibility. Both the k-epsilon and the log-k equations below reuse it.
            prodTurb = this.navierStokes.getAssign("etaT") +
                    "*exp(-" + logkName + ")*" + this.navierStokes.getAssign("pT");

            if (this.navierStokes.getWeakCompFlow().equals("On"))
                prodTurb += "-2/3*" + this.navierStokes.getAssign("rho") + "*" +
                        this.navierStokes.getAssign("divU");
            if (turbModel.equals("k-epsilon")) {
                // D1 here is the logeps diffusion, etaT/sigmad plus the molecular eta read by its
                // assigned name, without the turbulent addition made to the local eta string.
                String D1 = "(" + this.navierStokes.getAssign("etaT") + "/" +
                        this.navierStokes.getAssign("sigmad") + "+" + this.navierStokes.getAssign("eta") + ")";
                // S1 is the logeps source Cd1*production minus Cd2*rho*exp(logeps-logk). The
                // closing parenthesis of exp is added by the branch below.
                String S1 = this.navierStokes.getAssign("Cd1") + "*(" + prodTurb + ")" +
                        "-" + this.navierStokes.getAssign("Cd2") + "*" + this.navierStokes.getAssign("rho") +
                        "*exp(" + logepsilonName;
                // In static analysis the logk part of the exponent is wrapped in nojac. The
                // exponent reads logeps-logk in both cases.
                if (this.navierStokes.getAnalysisProp().get().equals("static"))
                    S1 +=  "-nojac(" + logkName + "))";
                else
                    S1 +=  "-" + logkName + ")";
                addVar("Dlogd", this.sDimMax, "Effective_turbulence_diffusion_coefficient_for_C#" +
                        logepsilonName, new String[] { D1 });
                addVar("Slogd", this.sDimMax, "Source_term_for_C#" + logepsilonName, new String[] { S1 });

                setDimension("Dlogd", this.sDimMax, "viscosity");
                setBaseDimPowers("Slogd", this.sDimMax, new int[] { -3, 1, -1, 0, 0, 0, 0, 0 });
            } else {
                // k-omega diffusion multiplies etaT by sigmaw, while the k-epsilon branch above
                // divides by sigmad.
                String D2 = "(" + this.navierStokes.getAssign("etaT") + "*" +
                        this.navierStokes.getAssign("sigmaw") + "+" + this.navierStokes.getAssign("eta") + ")";
                // S2 starts as alpha*(etaT/ and is completed by the branches that follow. The
                // parenthesis opened here is closed just before the beta destruction term.
                String S2 = this.navierStokes.getAssign("alpha") + "*" +
                        "(" + this.navierStokes.getAssign("etaT") + "/";
                // The k-omega_logk variant divides by exp(logk), and the plain k variant divides
                // by the constrained kh.
                if (turbModel.equals("k-omega_logk")) {
                    S2 += "exp(" + logkName + ")";
                } else {
                    S2 += this.navierStokes.getAssign("kh");
                }
                S2 = S2 + "*" + this.navierStokes.getAssign("pT");
                if (this.navierStokes.getWeakCompFlow().equals("On"))
                    S2 = S2 + "-2/3*" + this.navierStokes.getAssign("rho") + "*" + this.navierStokes.getAssign("divU");
                S2 = S2 + ")" + "-" + this.navierStokes.getAssign("beta") + "*" +
                        this.navierStokes.getAssign("rho") + "*exp(";

                if (this.navierStokes.getAnalysisProp().get().equals("static"))
                    S2 = S2 + "nojac(" + logomegaName + "))";
                else
                    S2 = S2 + logomegaName + ")";

                addVar("Dlogw", this.sDimMax, "Effective_turbulence_diffusion_coefficient_for_C#" +
                        logomegaName, new String[] { D2 });
                addVar("Slogw", this.sDimMax, "Source_term_for_C#" + logomegaName, new String[] { S2 });

                setDimension("Dlogw", this.sDimMax, "viscosity");
                setBaseDimPowers("Slogw", this.sDimMax, new int[] { -3, 1, -1, 0, 0, 0, 0, 0 });
            }
            // prodTurbReg is twice the squared symmetric strain. For example planar 2D with {u,v}
            // and {x,y} gives "+2*ux^2+2*vy^2+(uy+vx)^2".
            String prodTurbReg = "";
            for (i = 0; i < this.sDimMax; i++)
                prodTurbReg = prodTurbReg + "+2*" + velNames[i] + swirlArgs[i] + "^2";
            prodTurbReg = prodTurbReg + "+(" + velNames[0] + swirlArgs[1] + "+" + velNames[1] + swirlArgs[0] + ")^2";
            // Swirl adds the w-shear terms (wr-w/r)^2 and wz^2, the axisymmetric branch adds the
            // hoop strain 2*u^2/r^2, and 3D adds the two remaining cross shears.
            if (this.swirl)
                prodTurbReg = prodTurbReg + "+(" + velNames[2] + swirlArgs[0] + "-" + velNames[2] + "/" +
                        swirlArgs[0] + ")^2+" + velNames[2] + swirlArgs[1] + "^2";
            if (this.navierStokes.getSDim().isAxisymmetric())
                prodTurbReg = prodTurbReg + "+2*" + velNames[0] + "^2/" + swirlArgs[0] + "^2";
            if (this.sDimMax == 3)
                prodTurbReg = prodTurbReg + "+(" +
                        velNames[0] + swirlArgs[2] + "+" + velNames[2] + swirlArgs[0] + ")^2" +
                        "+(" + velNames[1] + swirlArgs[2] + "+" + velNames[2] + swirlArgs[1] + ")^2";
            if (this.navierStokes.getWeakCompFlow().equals("On"))
                prodTurbReg = prodTurbReg + "-2/3*" + this.navierStokes.getAssign("divU") + "^2";

            // d0, etaT and pT are registered only after all strings that read them are built. The
            // order only matters for the names, because each reference is through getAssign.
            addVar("d0", this.sDimMax, "Turbulent_dissipation_rate", new String[] { epsExpr });
            addVar("etaT", this.sDimMax, "Turbulent_viscosity", new String[] { etaTExpr });
            addVar("pT", this.sDimMax, "Turbulent_energy_production", new String[] { prodTurbReg });
            setDimension("d0", this.sDimMax, "turbulent dissipation rate");
            setDimension("etaT", this.sDimMax, "viscosity");
            setBaseDimPowers("pT", this.sDimMax, new int[] { 0, 0, -2, 0, 0, 0, 0, 0 });

            // For k-omega_logk the specific dissipation rate is exposed as omega0=exp(logomega).
            // epsExpr is reused only as a temporary here.
            if (turbModel.equals("k-omega_logk")) {
                epsExpr = "exp(" + logomegaName + ")";
                addVar("omega0", this.sDimMax, "Specific_turbulent_dissipation_rate",
                        new String[] { epsExpr });
                setDimension("omega0", this.sDimMax, "specific rate of turbulent dissipation");
            }
            // k-omega_k solves for k directly: kh=max(k,0) keeps negative values out of the
            // closure, and Dk/Sk are defined instead of Dlogk/Slogk.
            if (!turbModel.equals("k-epsilon") && !turbModel.equals("k-omega_logk")) {
                // kh clips k at zero. For example k=-0.01 gives kh=0, which keeps the sqrt in
                // dwplus and the destruction term non-negative.
                String khExpr = "max(" + kName + ",0)";
                String D1 = "(" + this.navierStokes.getAssign("etaT") + "*" +
                        this.navierStokes.getAssign("sigmak") + "+" + this.navierStokes.getAssign("eta") + ")";
                // The k source is etaT*pT minus betak*rho*kh*omega, with the -2/3*rho*kh*divU term
                // only under weak compressibility.
                String S1 = this.navierStokes.getAssign("etaT") + "*" + this.navierStokes.getAssign("pT");
                if (this.navierStokes.getWeakCompFlow().equals("On"))
                    S1 = S1 + "-2/3*" + this.navierStokes.getAssign("rho") + "*" +
                            this.navierStokes.getAssign("kh") + "*" + this.navierStokes.getAssign("divU");
                S1 = S1 + "-" + this.navierStokes.getAssign("betak") + "*" +
                        this.navierStokes.getAssign("rho") +
                        "*" + this.navierStokes.getAssign("kh") + "*exp(" + logomegaName + ")";
                addVar("kh", this.sDimMax, "Constrained_turbulent_kinetic_energy",
                        new String[] { khExpr });
                addVar("Dk", this.sDimMax, "Effective_turbulence_diffusion_coefficient_for_C#" +
                        kName, new String[] { D1 });
                addVar("Sk", this.sDimMax, "Source_term_for_C#" + kName, new String[] { S1 });

                setDimension("kh", this.sDimMax, "turbulent kinetic energy");
                setDimension("Dk", this.sDimMax, "viscosity");
                setBaseDimPowers("Sk", this.sDimMax, new int[] { -1, 1, -3, 0, 0, 0, 0, 0 });
            } else {
                // Models that solve for logk recover k0 as exp(logk), which is always positive.
                String k0Expr = "exp(" + logkName + ")";
                String D1 = "";
                // Only the k-epsilon logk diffusion divides by sigmak. k-omega_logk multiplies by
                // it, mirroring the split for the second variable.
                if (turbModel.equals("k-epsilon")) {
                    D1 = "(" + this.navierStokes.getAssign("etaT") + "/" +
                            this.navierStokes.getAssign("sigmak") + "+" + this.navierStokes.getAssign("eta") + ")";
                } else {
                    D1 = "(" + this.navierStokes.getAssign("etaT") + "*" +
                            this.navierStokes.getAssign("sigmak") + "+" +
                            this.navierStokes.getAssign("eta") + ")";
                }
                String S1 = "";
                if (turbModel.equals("k-epsilon")) {
                    // The k-epsilon logk source is production minus rho*exp(logeps-logk), i.e.
                    // rho*eps/k.
                    S1 = prodTurb + "-" + this.navierStokes.getAssign("rho") +
                            "*exp(" + logepsilonName;
                    if (this.navierStokes.getAnalysisProp().get().equals("static"))
                        S1 = S1 + "-nojac(" + logkName + "))";
                    else
                        S1 = S1 + "-" + logkName + ")";
                } else {
                    // The k-omega_logk logk source uses betak*rho*exp(logomega) as its destruction
                    // term.
                    S1 = prodTurb + "-" + this.navierStokes.getAssign("betak") + "*" +
                            this.navierStokes.getAssign("rho") + "*exp(";
                    if (this.navierStokes.getAnalysisProp().get().equals("static"))
                        S1 += "nojac(" + logomegaName + "))";
                    else
                        S1 += logomegaName + ")";
                }
                addVar("k0", this.sDimMax, "Turbulent_kinetic_energy", new String[] { k0Expr });
                addVar("Dlogk", this.sDimMax, "Effective_turbulence_diffusion_coefficient_for_C#" +
                        logkName, new String[] { D1 });
                addVar("Slogk", this.sDimMax, "Source_term_for_C#" + logkName, new String[] { S1 });

                setDimension("k0", this.sDimMax, "turbulent kinetic energy");
                setDimension("Dlogk", this.sDimMax, "viscosity");
                setBaseDimPowers("Slogk", this.sDimMax, new int[] { -3, 1, -1, 0, 0, 0, 0, 0 });
            }
            if (turbModel.startsWith("k-omega")) {
                // betak is a piecewise factor written with boolean products. (Xk<=0) and (Xk>0)
                // evaluate to 1 or 0, so exactly one branch contributes. For example Xk=0.5 gives
                // beta0k*(1+170)/(1+100), about 1.693*beta0k.
                String betakExpr = this.navierStokes.getAssign("beta0k") +
                        "*(1*(" + this.navierStokes.getAssign("Xk") + "<=0)+(1+680*" +
                        this.navierStokes.getAssign("Xk") + "^2)/(1+400*" +
                        this.navierStokes.getAssign("Xk") + "^2)*(" +
                        this.navierStokes.getAssign("Xk") + ">0))";
                // Xk uses the gradient product of k and omega scaled by exp(-2*logomega). The logk
                // variant multiplies by exp(logk) because the solved variable is logk.
                String Xbk = "nojac(exp(-2*" + logomegaName + ")*";
                int n;
                if (turbModel.equals("k-omega_logk")) {
                    Xbk = Xbk + "exp(" + logkName + ")*(";
                    // The gradient dot product runs over getNSDims directions, so with swirl the
                    // out-of-plane derivative is not included.
                    for (n = 0; n < this.navierStokes.getNSDims(); n++)
                        Xbk = Xbk + "+" + logkName + swirlArgs[n] + "*" + logomegaName + swirlArgs[n];
                } else {
                    Xbk = Xbk + "(";
                    for (n = 0; n < this.navierStokes.getNSDims(); n++)
                        Xbk = Xbk + "+d(" + this.navierStokes.getAssign("kh") + "," + swirlArgs[n] + ")*" +
                                logomegaName + swirlArgs[n];
                }
                Xbk = Xbk + "))";
                // beta defaults to beta0. It is replaced by the Xw-dependent factor only in the
                // branch below.
                String betaExpr = this.navierStokes.getAssign("beta0");
                String Xw = "0";
                // Xw is nonzero only with swirl or in 3D, where rotation terms exist. Otherwise Xw
                // stays "0" and beta equals beta0.
                if (this.navierStokes.getSwirl().equals("On") || this.sDimMax == 3) {
                    Xw = "nojac(abs(exp(-3*" + logomegaName + ")/" +
                            this.navierStokes.getAssign("beta0") + "^3*(" +
                            "-(" + sarg1_5 + "^2+" + sarg1_2 + "^2)*" + strain1_1 + "+" +
                            "-2*" + sarg1_5 + "*" + sarg2_5 + "*" + strain1_2 + "+2*" +
                            sarg1_2 + "*" + sarg2_5 + "*" + sarg1_3 +
                            "-(" + sarg1_2 + "^2+" + sarg2_5 + "^2)*" + strain2_2 + "-2*" +
                            sarg1_2 + "*" + sarg1_5 + "*" + sarg2_3 + "-(" +
                            sarg1_5 + "^2+" + sarg2_5 + "^2)*" + sarg3_3 + ")))";
                    // For example Xw=0.1 gives beta0*(1+7)/(1+8), so beta is 8/9 of beta0.
                    betaExpr = betaExpr + "*(1+70*" + this.navierStokes.getAssign("Xw") + ")/(1+80*" + this.navierStokes.getAssign("Xw") + ")";
                }
                // Xw is registered as "0" in geometries without rotation terms, so betaExpr never
                // references a missing variable.
                addVar("betak", this.sDimMax, "Closure_function", new String[] { betakExpr });
                addVar("Xk", this.sDimMax, "Closure_function", new String[] { Xbk });
                addVar("Xw", this.sDimMax, "Closure_function", new String[] { Xw });
                addVar("beta", this.sDimMax, "Closure_function", new String[] { betaExpr });
                setDimension("betak", this.sDimMax, "dimensionsless");
                setDimension("Xk", this.sDimMax, "dimensionsless");
                setDimension("beta", this.sDimMax, "dimensionsless");
                setDimension("Xw", this.sDimMax, "dimensionsless");
            }

            // Residual strings are built for every group and every model. Only those belonging to
            // the active model are registered at lines 660 to 665.
            String[] res2 = FlApiUtil.zeroStringArray(eqgs.length());
            String[] res3 = FlApiUtil.zeroStringArray(eqgs.length());
            String[] res4 = FlApiUtil.zeroStringArray(eqgs.length());
            String testFct;
            for (i = 0; i < eqgs.length(); i++) {
                // The diffusion part is built as second derivatives, e.g. with {x,y} testFct
                // becomes "-<Dlogw>*(+R*logwxx+R*logwyy)", where R is rAxis.
                testFct = "-" + this.navierStokes.getAssign("Dlogw") + "*(";
                String resEps = "-" + this.navierStokes.getAssign("Dlogd") + "*(";
                String resK = "-" + this.navierStokes.getAssign("Dlogk") + "*(";
                for (int dimi = 0; dimi < this.sDimMax; dimi++) {
                    testFct = testFct + "+" + rAxis + "*" +
                            logomegaName + swirlArgs[dimi] +
                            swirlArgs[dimi];
                    resEps = resEps + "+" + rAxis + "*" +
                            logepsilonName + swirlArgs[dimi] + swirlArgs[dimi];
                    resK = resK + "+" + rAxis + "*" +
                            logkName + swirlArgs[dimi] + swirlArgs[dimi];
                }
                // The axisymmetric residual adds the first radial derivative term that comes from
                // the r-weighted Laplacian.
                if (this.navierStokes.getSDim().isAxisymmetric()) {
                    testFct = testFct + "+" + logomegaName + swirlArgs[0];
                    resEps = resEps + "+" + logepsilonName + swirlArgs[0];
                    resK = resK + "+" + logkName + swirlArgs[0];
                }
                testFct = testFct + ")";
                resEps = resEps + ")";
                resK = resK + ")";
                String resAdds = "";
                String resEpsAdds = "";
                String resKAdds = "";
                // The glsN strings are the time-derivative slots placed first inside the
                // -rho*(...) bracket. They stay "0" unless the condition below holds.
                String gls1 = "0", gls2 = "0", gls3 = "0";
                // Time derivative terms enter the turbulence residuals only for groups with GLS
                // turbulence stabilization in time-dependent analysis. Otherwise "0" is used in
                // their place.
                if (eqgs.get("sdTon").get(i).get().equals("(1)") &&
                        eqgs.get("sdTtype").get(i).get().equals("(gls)") &&
                        this.navierStokes.getAnalysisProp().equals("time")) {
                    gls1 = logomegaName + "t";
                    gls2 = logkName + "t";
                    gls3 = logepsilonName + "t";
                }
                // Each residual bracket opens as R*(-rho*(dt, and the convective terms u*dlog/dx
                // are appended in the loop that follows.
                resAdds = rAxis + "*(-" + this.navierStokes.getAssign("rho") + "*(" + gls1;
                resEpsAdds = rAxis + "*(-" + this.navierStokes.getAssign("rho") + "*(" + gls3;
                resKAdds = rAxis + "*(-" + this.navierStokes.getAssign("rho") + "*(" + gls2;
                for (int dim = 0; dim < this.sDimMax; dim++) {
                    resAdds = resAdds + "+" + velNames[dim] + "*" +
                            logomegaName + swirlArgs[dim];
                    resEpsAdds = resEpsAdds + "+" + velNames[dim] + "*" +
                            logepsilonName + swirlArgs[dim];
                    resKAdds = resKAdds + "+" + velNames[dim] + "*" +
                            logkName + swirlArgs[dim];
                }
                resAdds = resAdds + ")" + "+" + this.navierStokes.getAssign("Dlogw") + "*(";
                resEpsAdds = resEpsAdds + ")" + "+" + this.navierStokes.getAssign("Dlogd") + "*(";
                resKAdds = resKAdds + ")" + "+" + this.navierStokes.getAssign("Dlogk") + "*(";
                int j;
                for (j = 0; j < this.sDimMax; j++) {
                    resAdds = resAdds + "+" + logomegaName + swirlArgs[j] + "^2";
                    resEpsAdds = resEpsAdds + "+" + logepsilonName + swirlArgs[j] + "^2";
                    resKAdds = resKAdds + "+" + logkName + swirlArgs[j] + "^2";
                }
                resAdds = resAdds + ")" + "+" + this.navierStokes.getAssign("Slogw") + ")";
                resEpsAdds = resEpsAdds + ")" + "+" + this.navierStokes.getAssign("Slogd") + ")";
                resKAdds = resKAdds + ")" + "+" + this.navierStokes.getAssign("Slogk") + ")";
                // Residual = diffusion part - (r*(-rho*(dt + u·grad) + D*|grad|^2 + S)). The
                // |grad|^2 term appears because the equations are written for logarithmic
                // variables.
                String ssn = testFct + "-(" + resAdds + ")";
                String ssn2 = resK + "-(" + resKAdds + ")";
                String ssn3 = resEps + "-(" + resEpsAdds + ")";
                // res3 holds the omega residual, res2 the logk residual and res4 the logeps
                // residual. This mapping must match the registration calls below.
                res3[i] = ssn;
                res2[i] = ssn2;
                res4[i] = ssn3;
            }
            // Only the residuals belonging to the active model are registered. The others were
            // built but are left unused.
            if (turbModel.equals("k-epsilon") || turbModel.equals("k-omega_logk"))
                addVar("res_" + logkName, this.sDimMax, "Equation_residual_for_C#" + logkName, res2);
            if (turbModel.equals("k-epsilon"))
                addVar("res_" + logepsilonName, this.sDimMax, "Equation_residual_for_C#" + logepsilonName, res4);
            if (turbModel.startsWith("k-omega"))
                addVar("res_" + logomegaName, this.sDimMax, "Equation_residual_for_C#" + logomegaName, res3);

            // Wall offset per boundary group. "(dw)" builds rho*dw*Cmu^(1/4)*sqrt(k)/eta from the
            // solution, and any other type uses the group's dwplus value as given.
            Coeff dwCoeffType = seqgs.get("dwType");
            // Both coefficients are read per boundary group. The output length follows dwType, so
            // dwplus must have at least as many groups.
            Coeff dwCoeffValue = seqgs.get("dwplus");
            String[] dwplusExpr = new String[dwCoeffType.length()];
            for (i = 0; i < dwCoeffType.length(); i++) {
                if (dwCoeffType.get(i).get().equals("(dw)")) {
                    // rho*dw*Cmu^(1/4)*sqrt(k)/eta. For example rho=1, dw=0.001, Cmu^(1/4)=0.548,
                    // k=0.01 and eta=1e-5 give about 5.5.
                    String dwplusDirectDefExpr = this.navierStokes.getAssign("rho") + "*" +
                            this.navierStokes.getAssign("dw") + "*" +
                            this.navierStokes.getAssign("Cmu") + "^(1/4)*";
                    // Models that solve for logk take sqrt(k) as exp(0.5*logk). k-omega_k uses
                    // kh^0.5.
                    if (this.navierStokes.getTurbulenceModel().equals("k-epsilon")
                            || this.navierStokes.getTurbulenceModel().equals("k-omega_logk") ) {
                        dwplusDirectDefExpr = dwplusDirectDefExpr + "exp(0.5*" + logkName + ")";
                    } else {
                        dwplusDirectDefExpr = dwplusDirectDefExpr + this.navierStokes.getAssign("kh") + "^0.5";
                    }
                    dwplusDirectDefExpr = dwplusDirectDefExpr + "/" + this.navierStokes.getAssign("eta");
                    dwplusExpr[i] = dwplusDirectDefExpr;
                } else {
                    dwplusExpr[i] = dwCoeffValue.get(i).get();
                }
            }
            // dwplus is registered as a boundary coefficient with the interface's own coefficient
            // spec.
            addCoeffVar("dwplus", this.sDimMax - 1, "Wall_offset_in_viscous_units",
                    this.navierStokes.getCoeffSpec(this.sDimMax - 1, "dwplus"), dwplusExpr);
        }
        // Two-phase variables are added after the turbulence variables. addLevelSetVars and
        // addPhaseFieldVars replace rho and eta, and the replaced definitions are read by name in
        // the expressions defined below.
        if (!this.navierStokes.getTwophase().equals("Off")) {
            // The same split as in init_time analysis applies: "cons" and "noncons" select the
            // level set, and any other value that is not "Off" selects the phase field.
            if( this.navierStokes.getTwophase().equals("cons") ||
                    this.navierStokes.getTwophase().equals("noncons") ){
                addLevelSetVars(fem, swirlArgs, depVarsDims, eqgs);
            }else{
                addPhaseFieldVars(swirlArgs, depVarsDims, eqgs);
            }
        }

        // Polynomial order of the velocity element per element type
        Hashtable acmap = new Hashtable();
        acmap.put("Lag1", "1");
        acmap.put("Lagp2p1", "2");
        acmap.put("p2p-1", "2");
        acmap.put("Lagp3p2", "3");

        // The three per-group arrays are filled once here and read by the residual, stabilization
        // and shock-capturing loops below.
        boolean[] useGMG = new boolean[eqgs.length()];
        boolean[] useAC1 = new boolean[eqgs.length()];
        int[] func_order = new int[eqgs.length()];
        for (i = 0; i < eqgs.length(); i++) {
            // With geometric multigrid the finest multigrid element determines the order and the
            // Lag1 flag. Otherwise the element in use does.
            useGMG[i] = eqgs.get("stabElmType").get(i).getPlain().equals("usesGMG");
            if (useGMG[i]) {
                useAC1[i] = eqgs.get("finestMCelem").get(i).getPlain().equals("Lag1");
                func_order[i] = Integer.parseInt(acmap.get(eqgs.get("finestMCelem").get(i).getPlain()).toString());
            } else {
                useAC1[i] = eqgs.get("usedElement").get(i).getPlain().equals("Lag1");
                func_order[i] = Integer.parseInt(acmap.get(eqgs.get("usedElement").get(i).getPlain()).toString());
            }
        }
        // hmax is the element size name used in cellRe, tauc, taum and the turbulence time scales.
        String hmax = this.navierStokes.getSizeName(fem);
        // For example rho=1, U=2, hmax=0.1 and eta=0.01 give a cell Reynolds number of 20.
        String[] cellre = new String[1];
        cellre[0] = this.navierStokes.getAssign("rho") + "*" + this.navierStokes.getAssign("U") +
                "*" + hmax + "/" + this.navierStokes.getAssign("eta");
        addVar("cellRe", this.sDimMax, "Cell_Reynolds_number", cellre);
        // One momentum residual variable is built per velocity component, each with one expression
        // per group.
        for (i = 0; i < velNames.length; i++) {
            String[] res1 = FlApiUtil.zeroStringArray(eqgs.length());
            String[] shockres1 = FlApiUtil.zeroStringArray(eqgs.length());
            for (int ind = 0; ind < eqgs.length(); ind++) {
                // ac1 puts the time derivative of the component into the residual only for groups
                // with GLS streamline diffusion in time-dependent analysis. Otherwise it is "0".
                String ac1 = "0";
                if (eqgs.get("sdon").get(ind).get().equals("(1)") &&
                        eqgs.get("sdtype").get(ind).get().equals("(gls)") &&
                        this.navierStokes.getAnalysisProp().equals("time")) {
                    ac1 = velNames[i] + "t";
                }
                // The volume force uses the default-coordinate name F_<x>, not the current
                // coordinate name.
                StringBuffer fnt_str = new StringBuffer(this.navierStokes.getAssign("F_" + swirlDefArgs[i]));
                // MEMS 2D groups with SCHAON add a thin-gap drag 12*eta*u/thickness^2 to the
                // volume force.
                if (this.navierStokes.isMems() && this.navierStokes.getSDim().getSDimType().equals("2D") &&
                        eqgs.get("SCHAON").get(ind).get().equals("(1)")) {
                    fnt_str.append("+12*").append(this.navierStokes.getAssign("eta")).append("*(")
                            .append(velNames[i]).append(")/(").append(this.navierStokes
                            .getAssign("thickness")).append(")^2");
                }

                // isAc2 is true when the element is not Lag1, so ASCompute receives the
                // higher-order flag.
                boolean isAc2 = !useAC1[ind];
                boolean impreson = eqgs.get("impreson").get(ind).get().equals("(1)");
                // Pressure-residual stabilization is applied only with multigrid or linear
                // Lagrange elements, even when the group enables it.
                impreson = impreson && (useGMG[ind] || eqgs.get("usedElement").get(ind)
                        .getPlain(0, 0).equals("Lag1"));
                // The "nonnewtonian" property defaults to false when absent.
                boolean nonnewt = (this.navierStokes.getProp("nonnewtonian") != null) ?
                        this.navierStokes.getProp("nonnewtonian").equals("On") :
                        false;

                // ASCompute returns an array whose first entry is stored as the residual and whose
                // second as the shock-capturing residual.
                String[] ss = ASCompute.getEquExpr(this.navierStokes, i, velNames, pName,
                        swirlArgs, eta, fnt_str.toString(), rAxis,
                        this.navierStokes.getAssign("rho"), ac1, isAc2, useGMG[ind],
                        func_order[ind], impreson, nonnewt);

                res1[ind] = ss[0];
                shockres1[ind] = ss[1];

                // Gravity and surface tension are not added to the swirl component.
                if (this.navierStokes.isLevelSet() && (this.swirl && i == 2)) {

                } else {
                    // Level-set terms are subtracted from the residual, so body forces enter with
                    // a minus sign like other sources.
                    if (this.navierStokes.isLevelSet()) {
                        // Gravity is added only when the group's value is not "0". In axisymmetric
                        // geometry the radial component (i==0) never gets gravity.
                        if (!( (getAssignOrZero("g" + swirlArgs[i], ind, this.sDimMax)).equals("0"))
                                && (!this.navierStokes.getSDim().isAxisymmetric() || (i != 0)))
                            res1[ind] = res1[ind] + "-" + rAxis + "*" +
                                    this.navierStokes.getAssign("rho") + "*" +
                                    this.navierStokes.getAssign("g" + swirlArgs[i]);

                        // Surface tension sigma*kappa*delta*norm is added only when the group's
                        // sigma is not "0".
                        if (!(getAssignOrZero("sigma", ind, this.sDimMax)).equals("0")) {
                            res1[ind] = res1[ind] + "-" + rAxis + "*" +
                                    this.navierStokes.getAssign("sigma") + "*" + this.navierStokes.getAssign("kappa")
                                    + "*" + this.navierStokes.getAssign("delta") + "*" +
                                    this.navierStokes.getAssign("norm" + swirlArgs[i]);
                        }
                    }
                }
                // The phase-field check is separate from the level-set one, so both blocks run
                // independently when their flags are set.
                if (this.navierStokes.isPhaseField()) {
                    if (this.swirl && i == 2) {

                    } else {
                        if (!( (getAssignOrZero("g" + swirlArgs[i], ind,
                                this.sDimMax)).equals("0"))
                                && (!this.navierStokes.getSDim()
                                        .isAxisymmetric() || (i != 0)))
                            res1[ind] = res1[ind] + "-" + rAxis
                                    + "*" +
                                    this.navierStokes.getAssign("rho") + "*" +
                                    this.navierStokes.getAssign("g" + swirlArgs[i]);

                        if (!(getAssignOrZero("sigma", ind,
                                this.sDimMax)).equals("0")) {
                            // The phase-field surface tension uses the second-to-last dependent
                            // variable, which is the phase-field function in that variable
                            // ordering.
                            String phi = depVarsDims[depVarsDims.length - 2];
                            res1[ind] = res1[ind] + "-" + rAxis
                                    + "*" +
                                    this.navierStokes.getAssign("G") + "*" + phi
                                    + swirlArgs[i];
                        }
                    }
                }
            }
            // Groups without extra terms keep the plain ASCompute residual.
            addVar("res_" + velNames[i], this.sDimMax, "Equation_residual_for_C#" + velNames[i], res1);
            // Axisymmetric residuals carry an extra factor r, so their dimension becomes pressure
            // instead of force per volume.
            if (this.navierStokes.getSDim().isAxisymmetric())
                setDimension("res_" + velNames[i], this.sDimMax, "pressure");
            else
                setDimension("res_" + velNames[i], this.sDimMax, "force/volume");

            // Shock-capturing residuals are registered only for MEMS interfaces. Otherwise
            // shockres1 is discarded.
            if (this.navierStokes.isMems())
                addVar("res_sc_" + velNames[i], this.sDimMax, "Shock_capturing_residual_for_C#" +
                        velNames[i], shockres1);
        }
        // beta_<x> is R*rho*u_i, the convective field passed to the GLS computation further down.
        for ( i = 0; i < this.sDimMax; i++)
            addVar("beta_" + swirlArgs[i], this.sDimMax, "Convective_field_x#" + swirlArgs[i],
                    new String[] { rAxis + "*(" + this.navierStokes.getAssign("rho") + "*" + velNames[i] + ")" });
        // Dm uses the local eta string, which already includes etaT for the two-equation
        // turbulence models.
        addVar("Dm", this.sDimMax, "Mean_diffusion_coefficient",
                new String[] { rAxis + "*" + eta });
        addVar("da", this.sDimMax, "Total_time_scale_factor",
                new String[] { rAxis + "*" + this.navierStokes.getAssign("rho") });

        // The continuity residual is rho*R*divU. With weak compressibility it also gets
        // R*d(rho,x_i)*u_i, e.g. "+rho*R*divU+R*d(rho,x)*u+R*d(rho,y)*v" in 2D.
        StringBuffer rtemp = new StringBuffer();
        rtemp.append("+").append(this.navierStokes.getAssign("rho")).append("*")
                .append(rAxis).append("*").append(this.navierStokes.getAssign("divU"));
        if (weakCompressibility)
            for (i = 0; i < this.sDimMax; i++)
                rtemp.append("+").append(rAxis).append("*d(")
                        .append(this.navierStokes.getAssign("rho")).append(",").append(swirlArgs[i]).append(")*")
                        .append(velNames[i]);
        // All three arrays are filled for every group, so taum, tauc and res_p exist in every
        // group.
        String[] taum_expr = FlApiUtil.zeroStringArray(eqgs.length());
        String[] tauc_expr = FlApiUtil.zeroStringArray(eqgs.length());
        String[] res_expr = FlApiUtil.zeroStringArray(eqgs.length());
        // Per-group factor in the diffusive limit of taum and in shock capturing. The key combines
        // the space dimension with the element name, e.g. "2_Lagp2p1" gives "1/12". A missing
        // combination leaves null, and toString then throws below.
        Object[] diffFactor = new Object[eqgs.length()];
        // The factor table is rebuilt on each pass of the group loop. Its keys combine getNSDims
        // with the element name.
        for (int ind = 0; ind < eqgs.length(); ind++) {
            Hashtable eh = new Hashtable();
            eh.put("2_Lag1", "1/3");
            eh.put("2_Lagp2p1", "1/12");
            eh.put("2_Lagp3p2", "1/56");
            eh.put("2_p2p-1", "1/12");
            eh.put("3_Lag1", "1/3");
            eh.put("3_Lagp2p1", "1/12");
            eh.put("3_Lagp3p2", "1/27");
            // The lookup uses the same element source as acmap: the finest multigrid element with
            // multigrid, otherwise the element in use.
            if (useGMG[ind])
                diffFactor[ind] = eh.get(Integer.toString(this.navierStokes.getNSDims()) + "_" +
                        eqgs.get("finestMCelem").get(ind).getPlain());
            else
                diffFactor[ind] = eh.get(Integer.toString(this.navierStokes.getNSDims()) + "_" +
                        eqgs.get("usedElement").get(ind).getPlain());

            VariableExpression ve0 = new VariableExpression(this.navierStokes);
            // In a moving frame the speed is taken relative to the mesh velocity, e.g. u-xt and
            // v-yt.
            if (isMovingFrame) {
                ve0.append("sqrt(");
                for (int k = 0; k < this.navierStokes.getNSDims(); k++)
                    ve0.append("+(").append(velNames[k]).append("-").append(swirlArgs[k]).append("t)^2");
                ve0.append(")");
            } else {
                ve0.append(this.navierStokes.getAssign("U"));
            }
            // U_<frame> is registered inside the group loop. Its name follows the frame property,
            // so the getAssign calls below must use that same name.
            addCoeffVar("U_" + this.navierStokes.getProp("frame").get(), this.sDimMax,
                    "Velocity_field", "speed", ve0.toArray());

            // sumidx is the squared relative speed, e.g. "+(u-xt)^2+(v-yt)^2" in a moving frame
            // and "+(u)^2+(v)^2" otherwise.
            String sumidx = "";
            for (int k = 0; k < this.navierStokes.getNSDims(); k++) {
                sumidx = sumidx + "+(" + velNames[k];
                if (isMovingFrame)
                    sumidx = sumidx + "-" + swirlArgs[k] + "t";
                sumidx = sumidx + ")^2";
            }
            // sumtaum is the comma-separated argument list for the metric function, e.g.
            // "u-xt,v-yt" or "u,v".
            String sumtaum = "";
            for (int k = 0; k < this.navierStokes.getNSDims(); k++) {
                sumtaum = sumtaum + velNames[k];
                if (isMovingFrame)
                    sumtaum = sumtaum + "-" + swirlArgs[k] + "t";
                if (k < this.navierStokes.getNSDims() - 1)
                    sumtaum = sumtaum + ",";
            }

            String x1 = this.navierStokes.getAssign("U_" + this.navierStokes.getProp("frame").get());
            // For example |u|^2=4 and a metric root of 20 give tauc=0.5*4/20=0.1.
            StringBuffer x2 = new StringBuffer("0.5*nojac(if((");
            // tauc = 0.5*|u|^2/sqrt(metric(u)). When |u|^2 is below sqrt(eps) it switches to
            // 0.5*hmax*U to avoid dividing by a vanishing metric.
            x2.append(sumidx).append(")<sqrt(eps),").append(hmax).append("*").append(x1)
                    .append(",(").append(sumidx).append(")/sqrt(")
                    .append(fem.getEmetricName(this.navierStokes.getProp("frame").get())).append("(")
                    .append(sumtaum).append("))))");
            tauc_expr[ind] = x2.toString();
            // taum = 1/max(2*rho*sqrt(metric(u)), 4*eta/(hmax^2*factor)). The first argument
            // dominates in convective flow and the second in diffusive flow.
            StringBuffer tt2 = new StringBuffer("nojac(1/(max(2*");
            // For example rho=1 and a metric root of 10 give 20, while eta=0.01, hmax=0.1 and
            // factor 1/3 give 4*0.01/(0.01/3)=12. The max is 20, so taum is 0.05.
            tt2.append(this.navierStokes.getAssign("rho")).append("*sqrt(")
                    .append(fem.getEmetricName(this.navierStokes.getProp("frame").get())).append("(")
                    .append(sumtaum).append(")),4*").append(eta).append("/(").append(hmax)
                    .append("^2*").append(diffFactor[ind].toString()).append("))))");
            taum_expr[ind] = tt2.toString();
            res_expr[ind] = rtemp.toString();
        }
        // taum and tauc are registered after the loop because both arrays are filled per group.
        addVar("taum", this.sDimMax, "GLS_time-scale", taum_expr);
        setBaseDimPowers("taum", this.sDimMax, new int[] { 3, -1, 1, 0, 0, 0, 0, 0 });
        addVar("tauc", this.sDimMax, "GLS_time-scale", tauc_expr);
        setBaseDimPowers("tauc", this.sDimMax, new int[] { 2, 0, -1, 0, 0, 0, 0, 0 });
        addVar("res_" + pName, this.sDimMax, "Equation_residual_for_C#" + pName, res_expr);

        // GLS time scale 0.5*h/max(rho*U, 6*D/h) for the logk, logeps and logomega equations. For
        // example h=0.1, rho*U=1 and D=0.01 gives 0.5*0.1/max(1,0.6)=0.05.
        StringBuffer x1 = new StringBuffer("nojac(");
        x1.append("0.5*").append(hmax).append("/max(").append(this.navierStokes.getAssign("rho"))
                .append("*").append(this.navierStokes.getAssign("U")).append(",6*")
                .append(this.navierStokes.getAssign("Dlogk")).append("/").append(hmax).append("))");
        // x2 is the same time scale with Dlogd as the diffusion, used for the logeps equation.
        StringBuffer x2 = new StringBuffer("nojac(");
        x2.append("0.5*").append(hmax).append("/max(").append(this.navierStokes.getAssign("rho"))
                .append("*").append(this.navierStokes.getAssign("U")).append(",6*")
                .append(this.navierStokes.getAssign("Dlogd")).append("/").append(hmax).append("))");

        // x3 uses Dlogw and serves the logomega equation of k-omega_logk.
        StringBuffer x3 = new StringBuffer("nojac(");
        x3.append("0.5*").append(hmax).append("/max(").append(this.navierStokes.getAssign("rho"))
                .append("*").append(this.navierStokes.getAssign("U")).append(",6*")
                .append(this.navierStokes.getAssign("Dlogw")).append("/").append(hmax).append("))");

        String[] tauLoge_expression = FlApiUtil.zeroStringArray(eqgs.length());
        String[] tauLogd_expression = FlApiUtil.zeroStringArray(eqgs.length());
        String[] tauLogw_expression = FlApiUtil.zeroStringArray(eqgs.length());
        // Time scales are filled only for groups with GLS turbulence stabilization. Other groups
        // keep the zero default, and the variables are registered only when at least one group
        // qualifies.
        if (turbModel.equals("k-epsilon") || turbModel.equals("k-omega_logk")) {
            int n;
            // dotau records whether any group qualified. Without one, no tau_log variable is
            // registered at all.
            boolean dotau = false;
            for (n = 0; n < eqgs.length(); n++)
                if (eqgs.get("sdTon").get(n).get().equals("(1)") &&
                        eqgs.get("sdTtype").get(n).get().equals("(gls)")) {
                    tauLoge_expression[n] = x1.toString();
                    tauLogd_expression[n] = x2.toString();
                    tauLogw_expression[n] = x3.toString();
                    dotau = true;
                }
            if (dotau) {
                // tau_logk is registered for both logk models, while the second time scale depends
                // on whether eps or omega is solved.
                addVar("tau_logk", this.sDimMax, "GLS_time-scale", tauLoge_expression);
                setBaseDimPowers("tau_logk", this.sDimMax, new int[] { 3, -1, 1, 0, 0, 0, 0, 0 });
                if (turbModel.equals("k-epsilon")) {
                    addVar("tau_logd", this.sDimMax, "GLS_time-scale", tauLogd_expression);
                    setBaseDimPowers("tau_logd", this.sDimMax, new int[] { 3, -1, 1, 0, 0, 0, 0, 0 });
                } else if (turbModel.equals("k-omega_logk")) {
                    addVar("tau_logw", this.sDimMax, "GLS_time-scale", tauLogw_expression);
                    setBaseDimPowers("tau_logw", this.sDimMax, new int[] { 3, -1, 1, 0, 0, 0, 0, 0 });
                }
            }
        }
        // shape holds one element type per group, or null where no type matched, and
        // addVelocityDerivVars skips the null entries.
        String[] shape = findShapeElements(eqgs, eqgs.length(), depVarsDims);
        addVelocityDerivVars(shape, eqgs.length(), velNames, pName, swirlArgs);

        // GLS and crosswind terms are skipped entirely for MEMS and phase-field interfaces.
        if ((GLS || CD) && !this.navierStokes.isMems() && !this.navierStokes.isPhaseField()) {
            if (isHeatCoupled) {
                VariableExpressionArray alphap_ve = new VariableExpressionArray(this.navierStokes, eqgs.length());
                for (i = 0; i < eqgs.length(); i++) {
                    // alphap = -d(rho,T)/rho, the isobaric expansion coefficient. Groups without
                    // the heat flag get an empty expression.
                    if (hdlgs_i[i])
                        alphap_ve.get(i).append("-d(").append(this.navierStokes.getAssign("rho")).append(",")
                                .append(Tvarname).append(")/").append(this.navierStokes.getAssign("rho"));
                }
                addCoeffVar("alphap", this.sDimMax, "Isobaric_compressibility_coefficient",
                        new int[] { 0, 0, 0, 0, -1, 0, 0, 0 }, alphap_ve.toArray());
            }
            if (weakCompressibility) {
                // betaT = d(rho,p)/rho, the isothermal compressibility, defined once for all
                // groups.
                VariableExpression betaT_ve = new VariableExpression(this.navierStokes);
                betaT_ve.append("d(").append(this.navierStokes.getAssign("rho")).append(",").append(pName)
                        .append(")/").append(this.navierStokes.getAssign("rho"));
                addCoeffVar("betaT", this.sDimMax, "Isothermal_compressibility_coefficient",
                        new int[] { 1, -1, 2, 0, 0, 0, 0, 0 }, betaT_ve.toArray());
            }
            int nsDims = this.navierStokes.getNSDims();
            // names[uid] is the dependent variable whose derivatives the continuity stabilization
            // multiplies by the velocity.
            int uid = dimInfo.getEquIndices(this.navierStokes, 1, nsDims)[0];
            // beta collects the assigned names of the beta_<x> convective fields. It has one entry
            // per getNSDims direction.
            String[] beta = new String[nsDims];
            for (int k = 0; k < nsDims; k++)
                beta[k] = this.navierStokes.getAssign("beta_" + swirlArgs[k]);

            // Groups without inertia and streamline diffusion, and Brinkman groups, keep "0" and
            // get no GLS contribution.
            String[] tauc = FlApiUtil.zeroStringArray(eqgs.length());
            for (i = 0; i < eqgs.length(); i++) {
                // Brinkman groups get no streamline term even when stabilization is on.
                boolean brinkmanon = this.navierStokes.hasBrinkman() && (brinkman != null) && (brinkman.get(i).get().equals("(1)"));
                if (this.navierStokes.getInertialTerm().equals("On") &&
                        eqgs.get("sdon").get(i).get().equals("(1)") && !brinkmanon) {
                    String hmax2 = this.navierStokes.getSizeName(fem);
                    for (int m = 0; m < velNames.length; m++) {
                        String equtst = null;
                        // isAc1 holds the negation of useAC1, so it is true when the element is
                        // not Lag1. It plays the same role as isAc2 above.
                        boolean isAc1 = !useAC1[i];
                        equtst = ASCompute.getEquTstExprNS(fem, this.navierStokes, m, velNames, pName,
                                swirlArgs, eta, rAxis, this.navierStokes.getAssign("rho"),
                                isAc1, useGMG[i], func_order[i]);
                        // ASCompute.compute builds the GLS term of one momentum component from its
                        // residual, test expression, Dm, da, beta, delsd, hmax and taum. Only the
                        // first returned entry is used.
                        String[] ss = ASCompute.compute(names[m], sDim, "(gls)",
                                this.navierStokes.getAssign("res_" + names[m]), equtst, null,
                                this.navierStokes.getAssign("Dm"), this.navierStokes.getAssign("da"),
                                beta, eqgs.get("delsd").get(i).get(), hmax2,
                                this.navierStokes.getAssign("rho"), this.navierStokes.getAssign("taum"));
                        // Every momentum component adds its GLS term in parentheses, so the
                        // group's contribution is their sum.
                        tauc[i] = tauc[i] + "+(" + ss[0] + ")";
                    }
                    // The continuity part of the stabilization is divU, extended by
                    // rho*betaT*u·grad p with weak compressibility. Heat coupling adds the thermal
                    // expansion part on top.
                    StringBuffer x = new StringBuffer(this.navierStokes.getAssign("divU"));
                    if (weakCompressibility) {
                        // The compressibility part nojac(rho*betaT)*(u·grad) uses the group's rho
                        // coefficient. In a moving frame the velocity is taken relative to the
                        // mesh.
                        x.append("+nojac(").append(eqgs.getAssignOrZero("rho", i))
                                .append("*").append(this.navierStokes.getAssign("betaT"))
                                .append(")*(");
                        for (int k = 0; k < this.navierStokes.getNSDims(); k++) {
                            x.append("+nojac(").append(velNames[k]);
                            if (isMovingFrame)
                                x.append("-").append(swirlArgs[k]).append("t");
                            x.append(")*").append(names[uid]).append(swirlArgs[k]);
                        }
                        x.append(")");
                        if (isHeatCoupled && hdlgs_i[i]) {
                            StringBuffer Qpte = new StringBuffer("");
                            // GeneralHeat variables have no suffix. Other heat interfaces suffix
                            // taue and res with "_" plus the temperature name.
                            String Text = bGeneralHeat ? "" : "_" + Tvarname;
                            Qpte.append("-nojac(").append(eqgs.getAssignOrZero("rho", i))
                                    .append("*").append(this.navierStokes.getAssign("alphap")).append(")*(");
                            for (int k = 0; k < this.navierStokes.getNSDims(); k++) {
                                Qpte.append("+nojac(").append(velNames[k]);
                                if (isMovingFrame)
                                    Qpte.append("-").append(swirlArgs[k]).append("t");
                                Qpte.append(")*").append(names[uid]).append(swirlArgs[k]);
                            }
                            Qpte.append(")");
                            // The heat part subtracts test(Qpte) multiplied by the heat
                            // interface's taue and residual, which ties the flow stabilization to
                            // the heat equation.
                            StringBuffer trest = new StringBuffer("-test(");
                            trest.append(Qpte).append(")*")
                                    .append(hca.getAssign("taue" + Text))
                                    .append("*");
                            trest.append(hca.getAssign("res" + Text));

                            tauc[i] = tauc[i] + "+" + trest.toString();

                            // The pressure-work switch is read from group 0 only. With GeneralHeat
                            // the low-Mach formulation suppresses the term.
                            if (heqgs.get("QpworkOn") != null
                                    && heqgs.get("QpworkOn").get(0).getPlain().equals("1") &&
                                    (!bGeneralHeat || !heqgs.get("pwformulation").get(0).getPlain().
                                    equals("lowmach"))) {
                                x.append("-nojac(").append(Tvarname).append("*")
                                        .append(this.navierStokes.getAssign("alphap")).append(")*(");
                                for (int k = 0; k < this.navierStokes.getNSDims(); k++) {
                                    x.append("+nojac(").append(velNames[k]);
                                    if (isMovingFrame)
                                        x.append("-").append(swirlArgs[k]).append("t");
                                    x.append(")*").append(Tvarname).append(swirlArgs[k]);
                                }
                                x.append(")");
                            }
                        }
                    }
                    // The continuity contribution is -test(x)*tauc*res_p, where x gathers divU and
                    // any compressibility and pressure-work parts.
                    StringBuffer trest = new StringBuffer("-test(");
                    trest.append(x);
                    trest.append(")*").append(this.navierStokes.getAssign("tauc"));
                    trest.append("*");
                    trest.append(this.navierStokes.getAssign("res_" + pName));
                    tauc[i] = tauc[i] + "+" + trest.toString();
                }
            }
            // The per-group GLS sums are registered as one dimensionless coefficient variable.
            addCoeffVar("gls", this.sDimMax, "GLS_contribution", UnitSystem.DIMENSIONLESS, tauc);
        }

        if (CD && !this.navierStokes.isMems() && !this.navierStokes.isPhaseField()) {
            // Only the lower triangle of ge_c is filled, because the metric is symmetric.
            String[][] ge_c = new String[this.sDimMax][this.sDimMax];
            for (int m = 0; m < this.sDimMax; m++) {
                for (int k = 0; k <= m; k++) {
                    ge_c[m][k] = "";
                    // Contravariant metric entry g_mk = sum over x of d(x_m,xi_x)*d(x_k,xi_x),
                    // built for k<=m only. For example m=1, k=0 in 2D gives
                    // "d(y,xi1)*d(x,xi1)+d(y,xi2)*d(x,xi2)".
                    for (int x = 1; x <= this.sDimMax; x++)
                        ge_c[m][k] = ge_c[m][k] + "d(" + swirlArgs[m] + ",xi" + x + ")*" +
                                "d(" + swirlArgs[k] + ",xi" + x + ")+";
                    // Drops the trailing "+" left by the loop.
                    ge_c[m][k] = ge_c[m][k].substring(0, ge_c[m][k].length() - 1);
                    // The name is built from 1-based indices, e.g. 2D gives g11, g21 and g22, and
                    // 3D gives six entries.
                    addCoeffVar("g" + (m + 1) + (k + 1), this.sDimMax, "Contravariant_metric_tensor",
                            this.navierStokes.getCoeffSpec(this.sDimMax, "g"), new String[] { ge_c[m][k] });
                }

            }
            String ge_c1 = "";
            // g_ij*g_ij of a symmetric tensor. Each off-diagonal entry is stored once, so it is
            // counted twice.
            for (int m = 0; m < this.sDimMax; m++) {
                // For example in 2D ge_c1 reads "+(g11)^2+2*(g21)^2+(g22)^2" with the expressions
                // in place of the names.
                for (int k = 0; k <= m; k++)
                    if (m == k)
                        ge_c1 = ge_c1 + "+(" + ge_c[m][k] + ")^2";
                    else
                        ge_c1 = ge_c1 + "+2*(" + ge_c[m][k] + ")^2";

            }
            addCoeffVar("gijgij", this.sDimMax, "Contravariant_metric_tensor",
                    this.navierStokes.getCoeffSpec(this.sDimMax, "gijgij"), new String[] { ge_c1 });
            VariableExpressionArray func_expression = new VariableExpressionArray(this.navierStokes, eqgs.length());
            VariableExpression vol_expression = new VariableExpression(this.navierStokes);
            // vol_expression is the element-mean density, the integral of rho over the element
            // divided by its volume.
            vol_expression.append("nojac(").append(this.navierStokes.getGeomAssign(fem, "rhoint"))
                    .append("/").append(this.navierStokes.getGeomAssign(fem, "vol")).append(")");
            VariableExpression u_expression = new VariableExpression(this.navierStokes);
            // u_expression is the root-mean-square speed over the element, taken from the
            // velocity-squared integral.
            u_expression.append("nojac(sqrt(").append(this.navierStokes.getGeomAssign(fem, "u2int")).append("/")
                    .append(this.navierStokes.getGeomAssign(fem, "vol")).append("))");
            // pexp scales the pressure residual by tauc and divides by mean density times mean
            // speed, which gives it the same units as the velocity terms in the norm.
            VariableExpression pexp = new VariableExpression(this.navierStokes);
            pexp.append(this.navierStokes.getAssign("tauc")).append("/(").append(vol_expression.toString())
                    .append("*").append(u_expression.toString()).append(")*")
                    .append(this.navierStokes.getAssign("res_" + pName));
            // vexp holds taum*res_u for each velocity component.
            VariableExpressionArray vexp = new VariableExpressionArray(this.navierStokes, velNames.length);
            for (i = 0; i < velNames.length; i++)
                vexp.get(i).append(this.navierStokes.getAssign("taum")).append("*")
                        .append(this.navierStokes.getAssign("res_" + velNames[i]));
            for (i = 0; i < eqgs.length(); i++) {
                VariableExpression tsexp = new VariableExpression(this.navierStokes);
                // The temperature residual term is built only for heat-coupled groups whose heat
                // interface runs crosswind diffusion of type "system".
                if (isHeatCoupled && hdlgs_i[i] && heqgs.get("cdon").get(i).get().equals("(1)")
                        && heqgs.get("cdtypesystem").get(i).getPlain().equals("system")) {
                    VariableExpression tem_expression = new VariableExpression(this.navierStokes);
                    tem_expression.append("nojac(")
                            .append(this.navierStokes.getGeomAssign(fem, Tvarname + "int")).append("/")
                            .append(this.navierStokes.getGeomAssign(fem, Tvarname + "_" + "vol")).append(")");
                    String Text = bGeneralHeat ? "" : "_" + Tvarname;
                    tsexp.append(hca.getAssign("taue" + Text)).append("*")
                            .append(u_expression.toString()).append("/(").append(tem_expression.toString())
                            .append(")*").append(hca.getAssign("res" + Text));
                }

                // vsexp is the root of the squared scaled residuals. For example pexp=3 and one
                // velocity term of 4 give sqrt(9+16)=5.
                VariableExpression vsexp = new VariableExpression(this.navierStokes);
                vsexp.append("sqrt(");
                vsexp.append("(").append(pexp.toString()).append(")^2");
                // Residual norm sqrt((pexp)^2+sum (taum*res_u)^2), plus the temperature term for
                // heat-coupled crosswind system groups.
                for ( int c = 0; c < velNames.length; c++)
                    vsexp.append("+(").append(vexp.get(c).toString()).append(")^2");

                if (isHeatCoupled && hdlgs_i[i]) {
                    if (heqgs.get("cdon").get(i).get().equals("(1)")) {
                        if (heqgs.get("cdtypesystem").get(i).getPlain().equals("system")) {
                            vsexp.append("+(").append(tsexp.toString()).append(")^2");
                        }
                    }
                }
                vsexp.append(")");
                boolean bON = this.navierStokes.hasBrinkman() && (brinkman != null) && (brinkman.get(i).get().equals("(1)"));
                // Inverted so that bON is true when Brinkman is not active in the group. Shock
                // capturing is added only then, and Brinkman groups get "0".
                bON = bON == false;
                if (bON) {
                    VariableExpression shsexp = new VariableExpression(this.navierStokes);
                    StringBuffer x1_buffer = new StringBuffer();
                    // Shock capturing coefficient 0.5*min(ck*residual norm, U)*min(gijgij^-0.25,
                    // rho*U*factor/4/eta).
                    shsexp.append("nojac(0.5*min(").append(this.navierStokes.getAssign("ck")).append("*")
                            .append(vsexp.toString()).append(",").append(this.navierStokes
                            .getAssign("U_" + this.navierStokes.getProp("frame").get())).append(")*min(")
                            .append(this.navierStokes.getAssign("gijgij")).append("^-0.25,")
                            .append(this.navierStokes.getAssign("rho")).append("*")
                            .append(this.navierStokes.getAssign("U_" + this.navierStokes.getProp("frame").get()))
                            .append("*(").append(diffFactor[i].toString()).append(")/4/").append(eta).append("))");
                    // sdn sums g_mk*grad_k(v)*test(grad_m(v)) over all m, k and over the velocity,
                    // pressure and temperature fields that are present.
                    StringBuffer sdn = new StringBuffer();
                    for (int m = 0; m < this.navierStokes.getNSDims(); m++)
                        for (int k = 0; k < this.navierStokes.getNSDims(); k++) {
                            String v1 = swirlArgs[m];
                            String v2 = swirlArgs[k];
                            // Only g entries with the first index not less than the second were
                            // defined above, so the larger index always comes first.
                            if (m >= k)
                                sdn = sdn.append("+(").append(this.navierStokes.getAssign("g" + (m + 1) + (k + 1))).append(")*(");
                            else
                                sdn = sdn.append("+(").append(this.navierStokes.getAssign("g" + (k + 1) + (m + 1))).append(")*(");
                            if (weakCompressibility)
                                sdn = sdn.append(this.navierStokes.getAssign("betaT")).append("*").append(pName).append(v2).append("*test(").append(pName).append(v1).append(")");
                            if (isHeatCoupled && hdlgs_i[i]) {
                                if (heqgs.get("cdon").get(i).get().equals("(1)")) {
                                    if (heqgs.get("cdtypesystem").get(i).getPlain().equals("system")) {
                                        sdn = sdn.append("+(").append(this.navierStokes.getAssign("alphap")).append("*").append(Tvarname)
                                                .append(v2).append(")*test(").append(pName).append(v1).append(")");
                                    }
                                }
                            }
                            // Each velocity component adds grad_k(u)*test(grad_m(u)), the
                            // crosswind diffusion of that component.
                            for (int c = 0; c < velNames.length; c++)
                                sdn = sdn.append("+").append(velNames[c]).append(v2).append("*test(").append(velNames[c]).append(v1).append(")");

                            if (isHeatCoupled && hdlgs_i[i]) {
                                if (heqgs.get("cdon").get(i).get().equals("(1)")) {
                                    if (heqgs.get("cdtypesystem").get(i).getPlain().equals("system")) {
                                        if (heqgs.get("QpworkOn") != null &&
                                                heqgs.get("QpworkOn").get(0).getPlain(0, 0).equals("1")) {

                                            // With pressure work on, a cross term
                                            // -(T*alphap/rho*dp/dx_k)*test(dT/dx_m) is added,
                                            // using the heat interface's rho.
                                            sdn = sdn.append("-(").append(Tvarname).append("*")
                                                    .append(this.navierStokes
                                                            .getAssign("alphap")).append("/").append(hca.getAssign("rho")).append("*").append(pName).append(v2).append(")*test(")
                                                    .append(Tvarname).append(v1).append(")");
                                        }

                                        // The temperature diffusion is scaled by the heat
                                        // interface's C coefficient.
                                        sdn = sdn.append("+(").append(hca.getAssign("C")).append("*").append(Tvarname).append(v2).append(")*test(").append(Tvarname).append(v1).append(")");
                                    }
                                }
                            }
                            sdn = sdn.append(")");
                        }

                    // The group contribution is -(shock coefficient)*rho*R*(sdn), appended as the
                    // only expression of that group.
                    x1_buffer.append("-(").append(shsexp.toString()).append(")*").append(this.navierStokes
                            .getAssign("rho")).append("*").append(rAxis).append("*(").append(sdn.toString()).append(")");
                    func_expression.get(i).append(x1_buffer.toString());
                } else
                    func_expression.get(i).append("0");
            }

            // One expression per group is registered, with "0" for Brinkman groups.
            addCoeffVar("shock_capt", this.sDimMax, "Shock_capturing_contribution", UnitSystem.DIMENSIONLESS,
                    func_expression.toArray());
        }

        // Boundary turbulent kinetic energy: inlet groups with "k0d0" input use the given value,
        // and every other boundary uses exp(logk) from the solution.
        if (turbModel.equals("k-epsilon") || turbModel.equals("k-omega_logk")) {
            // k0 at the boundary exists only for the logk models. k-omega_k boundaries get no k0
            // variable.
            int nsolvardim = seqgs.length();
            VariableExpressionArray k0vexp = new VariableExpressionArray(this.navierStokes, nsolvardim);
            String lgk = dimInfo.getDimNames(this.navierStokes, 2)[0];
            for (i = 0; i < nsolvardim; i++) {
                String lt = seqgs.get("type").get(i).get();
                String lwt = seqgs.get("turbtype").get(i).get();
                // A stress boundary counts as an inlet when its turbulence type is "(inlet)", and
                // only the "k0d0" input type uses the given k0.
                if ((lt.equals("(inlet)") ||
                        (lt.equals("(stress)") && lwt.equals("(inlet)"))) &&
                        seqgs.get("TinType").get(i).getPlain(0, 0).equals("k0d0")) {
                    k0vexp.get(i).append(seqgs.get("k0").get(i).get());
                } else {
                    k0vexp.get(i).append("exp(").append(lgk).append(")");
                }
            }
            addCoeffVar("k0", this.sDimMax - 1, "Turbulent_kinetic_energy",
                    this.navierStokes.getCoeffSpec(this.sDimMax - 1, "k0"),
                    k0vexp.toArray());
        }


        if ( this.navierStokes.useElectroosmoticFlowBc() ) {
            Coeff lt = seqgs.get("type");
            Coeff lwt = seqgs.get("walltype");

            for ( i = 0; i < (this.sDimMax); i++){
                // ET_<x> reads the default-coordinate E_ names and the boundary-normal N names
                // registered further down.
                String curr_E = "ET_" + swirlArgs[i];
                String[] Expression = new String[ssize];
                for ( int index = 0; index < ssize; index++){
                    // Tangential field E-(E·N)N on electroosmotic walls. Other boundary groups get
                    // an empty expression.
                    if (lt.get(index).get().equals("(walltype)") && lwt.get(index).get().equals("(eovel)")) {
                        // For example E=(1,2) and N=(0,1) give E·N=2 and a tangential field (1,0).
                        Expression[index] = ("(" + this.navierStokes.getAssign("E_" + swirlDefArgs[i]) +
                                "-(" + this.navierStokes.getAssign("E_" + swirlDefArgs[0]) + "*" + this.navierStokes.getAssign("N" + swirlArgs[0]) + "+" +
                                this.navierStokes.getAssign("E_" + swirlDefArgs[1]) + "*" + this.navierStokes.getAssign("N" + swirlArgs[1]));
                        if (this.sDimMax > 2)
                            Expression[index] = Expression[index] + "+" +
                                    this.navierStokes.getAssign("E_" + swirlDefArgs[2]) + "*" + this.navierStokes.getAssign("N" + swirlArgs[2]);
                        Expression[index] = Expression[index] + ")*" + this.navierStokes.getAssign("N" +
                                swirlArgs[i]) + ")";
                    } else Expression[index] = "";
                }

                // One tangential component per space dimension is registered at boundary level.
                // Walls of other types have empty entries.
                addVar(curr_E, this.sDimMax - 1, "Electric_field_tangential_component#" +
                        swirlArgs[i], Expression);
                setDimension(curr_E, this.sDimMax - 1, "electric field");
            }
        }

        if ( this.navierStokes.useSemislipBc()){
            Coeff lt = seqgs.get("type");
            Coeff lwt = seqgs.get("walltype");

            String Divergencestring_localN;
            // Divergencestring_localN holds the normal derivative of T, the sum of d(T,x_i)*N_i
            // over the in-plane and, in 3D, the third direction.
            Divergencestring_localN = "(" + "d(" + this.navierStokes.getAssign("T") + "," + swirlArgs[0] + ")*" + this.navierStokes.getAssign("N" + swirlArgs[0]) +
                      "+d(" + this.navierStokes.getAssign("T") + "," + swirlArgs[1] + ")*" + this.navierStokes.getAssign("N" + swirlArgs[1]);

            if( this.sDimMax > 2)
                Divergencestring_localN += "+d(" + this.navierStokes.getAssign("T") + "," + swirlArgs[2] + ")*" + this.navierStokes.getAssign("N" + swirlArgs[2]);
            Divergencestring_localN += ")";

            for ( i = 0; i<(this.sDimMax); i++){
                String[] T_t_expression = new String[ssize];
                // TT<x> is the tangential temperature gradient component read by the semislip wall
                // condition.
                String curr_TT = "TT" + swirlArgs[i];
                for (int index = 0; index < ssize; index++) {
                    if (lt.get(index).get().equals("(walltype)") &&
                            lwt.get(index).get().equals("(semislip)")) {
                        // Tangential temperature gradient grad T-(grad T·N)N, defined only on
                        // semislip walls.
                        T_t_expression[index] = "(" + "d(" + this.navierStokes.getAssign("T") + "," + swirlArgs[i] + ")" + "-" + Divergencestring_localN + "*" + this.navierStokes.getAssign("N" + swirlArgs[i]) + ")";
                    } else
                        T_t_expression[index] = "";
                }
                addVar(curr_TT, this.sDimMax - 1, "Tangential_temperature_gradient#" +
                         swirlArgs[i], T_t_expression);
                setBaseDimPowers(curr_TT, this.sDimMax - 1, new int[] { -1, 0, 0, 0, 1, 0, 0, 0});
            }
            for ( i = 0; i < (this.sDimMax); i++){
                // <u>wT is the tangential part of the wall velocity <u>w0, built with the same
                // projection as ET_<x>.
                String curr_uw_i = velNames[i] + "wT";
                String[] u_wT = new String[ssize];
                for (int index = 0; index < ssize; index++) {
                    if (lt.get(index).get().equals("(walltype)") &&
                            lwt.get(index).get().equals("(semislip)")) {
                        u_wT[index] = "(" + this.navierStokes.getAssign(velNames[i] + "w0") + "-(" +
                                this.navierStokes.getAssign(velNames[0] + "w0") + "*" + this.navierStokes.getAssign("N" + swirlArgs[0]) + "+" +
                                this.navierStokes.getAssign(velNames[1] + "w0") + "*" + this.navierStokes.getAssign("N" + swirlArgs[1]);
                        if ( this.sDimMax > 2)
                            u_wT[index] = u_wT[index] + "+" +
                                    this.navierStokes.getAssign(velNames[2] + "w0") + "*" + this.navierStokes.getAssign("N" + swirlArgs[2]);

                        u_wT[index] = u_wT[index] + ")*" + this.navierStokes.getAssign("N" + swirlArgs[i]) +
                                ")";
                    } else {
                        u_wT[index] = "";
                    }
                }
                addVar(curr_uw_i, this.sDimMax - 1, "Wall_tangential_velocity_component#" +
                        swirlArgs[i], u_wT);
                setDimension(curr_uw_i, this.sDimMax - 1, "speed");
            }
        }

        // N is shared by both wall types, so it is built once when either condition is in use.
        if ( (this.navierStokes.useElectroosmoticFlowBc()) || (this.navierStokes.useSemislipBc()) ) {

            // N components copy the normal only on electroosmotic and semislip walls, so the
            // tangential expressions above evaluate only there.
            String[][] varNs = new String[this.sDimMax][ssize];
            Coeff lt = seqgs.get("type");
            Coeff lwt = seqgs.get("walltype");
            for ( int index = 0; index < ssize; index++){
                if (lt.get(index).get().equals("(walltype)") && ((lwt.get(index).get()).equals("(eovel)") || lwt.get(index).get().equals("(semislip)"))) {
                    for ( i = 0; i < (this.sDimMax); i++)
                        varNs[i][index] = this.navierStokes.getAssign("n" + swirlArgs[i]);
                } else {
                    for ( i = 0; i < (this.sDimMax); i++)
                        varNs[i][index] = "";
                }
            }

            for ( i = 0; i < (this.sDimMax); i++){
                String name = "N" + swirlArgs[i];
                addVar(name, this.sDimMax-1, "Boundary_normal_vector_component#" +
                        swirlArgs[i], varNs[i]);
            }

        }

        // The entrance and exit lengths and the wall coefficients are defined only when the
        // laminar inflow condition is combined with one of the two wall types.
        if ( this.navierStokes.useLaminarInflowBc() && ((this.navierStokes.useElectroosmoticFlowBc()) || (this.navierStokes.useSemislipBc()))) {

            Coeff lt = seqgs.get("type");
            Coeff lwt = seqgs.get("walltype");
            Coeff ptyp_i = seqgs.get("intype");
            Coeff ptyp_o = seqgs.get("outtype");

            Coeff lenergy = seqgs.get("Lentr");
            // Groups that are not laminar inlets keep the empty default, so the Lentr coefficient
            // is unset there.
            String[] Lentr = FlApiUtil.emptyStringArray(ssize);
            for( int index = 0; index < ssize; index++){
                if (lt.get(index).get().equals("(inlet)") && (ptyp_i.get(index).get()).equals("(laminar)"))
                    Lentr[index] = (lenergy.get(index).get());
            }
            addCoeffVar("Lentr", this.sDimMax-1, "Entrance_length", lenergy.getSpec(), Lentr);

            Coeff eenergy = seqgs.get("Lexit");
            // The exit length follows the same pattern for laminar outlets.
            String[] Lexit = FlApiUtil.emptyStringArray(ssize);
            for( int index = 0; index < ssize; index++){
                if (lt.get(index).get().equals("(outlet)") && (ptyp_o.get(index).get()).equals("(laminar)"))
                    Lexit[index] = (eenergy.get(index).get());
            }
            addCoeffVar("Lexit", this.sDimMax-1, "Exit_length", eenergy.getSpec(), Lexit);

            // The four semislip coefficients are copied only on semislip walls. Every other
            // boundary keeps an empty string.
            if ( this.navierStokes.useSemislipBc() ){
                String[] Ls = FlApiUtil.emptyStringArray(ssize);
                String[] alphav = FlApiUtil.emptyStringArray(ssize);
                String[] T = FlApiUtil.emptyStringArray(ssize);
                String[] sigmat = FlApiUtil.emptyStringArray(ssize);
                Coeff LS = seqgs.get("Ls");
                Coeff ALPHAV = seqgs.get("alphav");
                Coeff TT = seqgs.get("T");
                Coeff SIGMAT = seqgs.get("sigmat");
                for( int index = 0; index < ssize; index++){
                    if (lt.get(index).get().equals("(walltype)") && (lwt.get(index).get()).equals("(semislip)")){
                        Ls[index] = (LS.get(index).get());
                        alphav[index] = (ALPHAV.get(index).get());
                        T[index] = (TT.get(index).get());
                        sigmat[index] = (SIGMAT.get(index).get());
                    }
                }
                addCoeffVar("Ls", this.sDimMax - 1, "Slip_length_descr", LS.getSpec(), Ls);
                addCoeffVar("alphav", this.sDimMax - 1, "Tangential_momentum_accommodation_coeff.", ALPHAV.getSpec(), alphav);
                addCoeffVar("T", this.sDimMax - 1, "Fluid_temperature", TT.getSpec(), T);
                addCoeffVar("sigmat", this.sDimMax - 1, "Thermal_slip_coefficient", SIGMAT.getSpec(), sigmat);
            }

            // The electroosmotic mobility and zeta potential are copied only on eovel walls.
            if ( this.navierStokes.useElectroosmoticFlowBc() ){
                String[] mueo = FlApiUtil.emptyStringArray(ssize);
                String[] zeta = FlApiUtil.emptyStringArray(ssize);
                Coeff MUEO = seqgs.get("mueo");
                Coeff ZETA = seqgs.get("zeta");
                for( int index = 0; index < ssize; index++){
                    if (lt.get(index).get().equals("(walltype)") && (lwt.get(index).get()).equals("(eovel)")) {
                        mueo[index] = (MUEO.get(index).get());
                        zeta[index] = (ZETA.get(index).get());
                    }
                }
                addCoeffVar("mueo", this.sDimMax-1, "Electroosmotic_mobility", MUEO.getSpec(), mueo);
                addCoeffVar("zeta", this.sDimMax-1, "Zeta_potential", ZETA.getSpec(), zeta);
            }

            // Marks walls that use a Lagrange multiplier with "1". All other boundaries keep "0".
            String[] logm = FlApiUtil.zeroStringArray(lt.length());
            // The plain value of walltype is compared here, while the wall checks above compare
            // the parenthesized value.
            for (int index = 0; index < logm.length; index++) {
                String plain = lwt.get(index).getPlain(0, 0);
                if (lt.get(index).get().equals("(walltype)") &&
                        (plain.equals("eovel") || plain.equals("semislip"))) {
                    logm[index] = "1";
                }
            }
            // lmbndcond is registered as a dimensionless boundary coefficient.
            addCoeffVar("lmbndcond", this.sDimMax-1, "Boundary_with_Lagrange_multiplier", "dimensionsless",
                    logm);
        }
    }

    /**
     * Level-set fields. The last dependent variable is the level-set function, with 0 meaning
     * fluid 1 and 1 meaning fluid 2.
     */
    private void addLevelSetVars(Fem fem, String[] swirlArgs, String[] depVarsDims, ApplEqu eqgs) {

        // The level-set function is the last dependent variable, and every expression below refers
        // to it by that name.
        String Varlvl = depVarsDims[depVarsDims.length - 1];

        // In axisymmetric geometry only the axial gravity component g<z> is defined, from the
        // first entry of each group's g coefficient. Other geometries register a full gravity
        // vector.
        if ( navierStokes.getSDim().isAxisymmetric() ) {
            Coeff g1 = eqgs.get("g");
            CoeffSpec cspec = g1.getSpec();
            String[] valrg1 = new String[eqgs.length()];
            for ( int index = 0; index < eqgs.length(); index++)
                valrg1[index] = g1.get(index).getPlain(0, 0);
            addCoeffVar("g" + swirlArgs[1], sDimMax, "Gravity_x#" +
                    swirlArgs[1], cspec, valrg1);
        } else
            addVector("g", sDimMax, "Gravity");

        // LevelSetUtil.varData adds the level-set variables it owns, such as the grad and norm
        // fields that the expressions below read through getAssign.
        LevelSetUtil.varData(navierStokes, Varlvl, this);

        // Vf1 and Vf2 sum to 1 at every point. For example phi=0.3 gives 0.7 and 0.3.
        addVar("Vf1", sDimMax, "Volume_fraction_of_fluid_x#1", new String[] { "1-" + Varlvl });
        addVar("Vf2", sDimMax, "Volume_fraction_of_fluid_x#2", new String[] { Varlvl });
        // Interface delta 6*|grad phi|*|phi*(1-phi)|. It peaks at phi=0.5, where it equals
        // 1.5*|grad phi|, and vanishes in both pure phases.
        addVar("delta", sDimMax, "Dirac_delta_function", new String[] {
                "6*" + navierStokes.getAssign("grad" + Varlvl) + "*" + "abs(" +
                        Varlvl + "*(1-" + Varlvl + "))" });
        // The coefficient definitions of rho and eta are removed first so that the phase-weighted
        // expressions take their place. For example phi=0 gives rho1 and phi=1 gives rho2.
        removeCoeffVar("rho", sDimMax);
        addVar("rho", sDimMax, "Density", new String[] {
                navierStokes.getAssign("rho1") + "+(" + navierStokes.getAssign("rho2") + "-" +
                        navierStokes.getAssign("rho1") + ")*" + Varlvl });
        // eta is replaced the same way, so the turbulence and stabilization strings built earlier
        // read the mixture viscosity through getAssign.
        removeCoeffVar("eta", sDimMax);
        addVar("eta", sDimMax, "Dynamic_viscosity", new String[] {
                navierStokes.getAssign("eta1") + "+(" + navierStokes.getAssign("eta2") + "-" +
                        navierStokes.getAssign("eta1") + ")*" + Varlvl });

        // For k-epsilon a zero surface tension coefficient is defined.
        if ( navierStokes.getTurbulenceModel().equals("k-epsilon") )
            addCoeffVar("sigma", sDimMax, "Surface_tension_coefficient",
                    "force/length", new String[]{"0"} );

        int n;
        boolean lson = false;
        // lson is true as soon as one group enables either stabilization.
        int eqsize = eqgs.length();
        // Stabilization is built only when some group enables streamline or crosswind level-set
        // stabilization. The first such group ends the search.
        for ( n = 0; n < eqsize; n++)
            if (eqgs.get("sdlson").get(n).get().equals("(1)") ||
                    eqgs.get("cdlson").get(n).get().equals("(1)")) {
                lson = true;
                break;
            }
        if ( lson ) {
            // jh gives the diffusive factor per dimension and level-set element. It covers more
            // element types than the flow table above.
            Hashtable jh = new Hashtable();
            jh.put("2_Lag1", "1/3");
            jh.put("2_Lagp2p1", "1/12");
            jh.put("2_Lagp3p2", "1/56");
            jh.put("2_p1bp1", "1/12");
            jh.put("2_p2p0", "1/12");
            jh.put("2_p2bp1", "1/12");
            jh.put("2_p2p1p0", "1/12");
            jh.put("2_p2p-1", "1/12");
            jh.put("2_p2bp-1", "1/12");
            jh.put("3_Lag1", "1/3");
            jh.put("3_Lagp2p1", "1/12");
            jh.put("3_Lagp3p2", "1/27");
            jh.put("3_p1bp1", "1/3");
            jh.put("3_p2p1p0", "1/12");
            jh.put("3_p2bp-1", "1/12");

            String rA = navierStokes.getSDim().getRadialAxis();
            String[] vl = navierStokes.getDimInfo().getDimNames(this.navierStokes, 0);
            // Three effective-velocity names are prepared, and the loops use the first sDimMax of
            // them.
            String[] uh = new String[3];
            uh[0] = "u_eff";
            uh[1] = "v_eff";
            uh[2] = "w_eff";

            VariableExpressionArray ve1 = new VariableExpressionArray(navierStokes, eqgs.length());
            VariableExpressionArray ve2 = new VariableExpressionArray(navierStokes, eqgs.length());
            // ve3 is indexed by component, not by group, and each entry becomes the single
            // expression of one u_eff variable.
            VariableExpressionArray ve3 = new VariableExpressionArray(navierStokes, sDimMax);
            int n2;
            for ( int k = 0; k < sDimMax; k++) {
                // Effective velocity for the level-set time scale. In time-dependent analysis it
                // is the flow velocity plus gamma*(1-phi)*normal, and in initialization only the
                // gamma term.
                if (navierStokes.getAnalysisProp().equals("time"))
                    ve3.get(k).append(navierStokes.getAssign(vl[k]) + "+");
                ve3.get(k).append(navierStokes.getAssign("gamma") + "*(1-" + Varlvl + ")*" +
                        navierStokes.getAssign("norm" + swirlArgs[k]));
            }
            // Each u_eff, v_eff or w_eff is registered with unit speed and an empty description.
            for ( n2 = 0; n2 < sDimMax; n2++)
                addCoeffVar(uh[n2], sDimMax, "", "speed", ve3.get(n2).toArray());

            for ( n = 0; n < eqgs.length(); n++) {
                // Every group's residual starts with "0", so groups without streamline
                // stabilization register "0".
                ve1.get(n).append("0");
                if (eqgs.get("sdlson").get(n).get().equals("(1)"))
                    if (navierStokes.getAnalysisProp().equals("init_time")) {
                        ve1.get(n).append("+").append(rA).append("*").append(Varlvl).append("t");
                        for (n2 = 0; n2 < sDimMax; n2++)
                            ve1.get(n).append("+d(").append(rA).append("*").append(navierStokes.getAssign("gamma"))
                                    .append("*(").append(Varlvl).append("*(1-").append(Varlvl).append(")*nojac(")
                                    .append(navierStokes.getAssign("norm" + swirlArgs[n2])).append(")-")
                                    .append(navierStokes.getAssign("epsilon")).append("*").
                                    append(navierStokes.getAssign("grad" + Varlvl + swirlArgs[n2]))
                                    .append("),").append(swirlArgs[n2]).append(")");
                    } else if (navierStokes.getAnalysisProp().equals("time")) {
                        String[] g5c = new String[sDimMax];

                        String g4b2 = "";
                        for (n2 = 0; n2 < sDimMax; n2++) {
                            // g5c[n2] is the conservative flux prefix "rA*u*phi+", which is placed
                            // inside the derivative below.
                            g5c[n2] = rA + "*" + vl[n2] + "*" + Varlvl + "+";
                            // g4b2 is u·grad phi weighted by rA, with each term followed by "+".
                            g4b2 = g4b2 + rA + "*" + vl[n2] + "*" +
                                    navierStokes.getAssign("grad" + Varlvl + swirlArgs[n2]) + "+";
                        }

                        ve1.get(n).append("+").append(rA).append("*").append(Varlvl + "t");
                        // The nonconservative form adds u·grad phi outside the divergence. The
                        // conservative form puts u*phi inside it.
                        if (navierStokes.getProp("twophase").equals("noncons"))
                            ve1.get(n).append("+").append(g4b2);
                        for (n2 = 0; n2 < sDimMax; n2++) {
                            ve1.get(n).append("+d(");
                            // In the conservative form the advective flux and the reinitialization
                            // flux share one d(...,x) call.
                            if (navierStokes.getProp("twophase").equals("cons")) {
                                ve1.get(n).append(g5c[n2]);
                            }
                            ve1.get(n).append(rA).append("*").append(navierStokes.getAssign("gamma")).
                                    append("*(").append(Varlvl).append("*(1-").append(Varlvl).append(")*nojac(")
                                    .append(navierStokes.getAssign("norm" + swirlArgs[n2])).append(")-")
                                    .append(navierStokes.getAssign("epsilon")).append("*").
                                    append(navierStokes.getAssign("grad" + Varlvl + swirlArgs[n2])).append("),")
                                    .append(swirlArgs[n2]).append(")");
                        }
                    }

                ve2.get(n).append("0");
                if (eqgs.get("sdlson").get(n).get().equals("(1)")) {
                    // Level-set time scale 1/max(2*sqrt(metric(u_eff)),
                    // 4*epsilon*sqrt(metric2)/factor). The element key must be present in jh, or
                    // toString throws.
                    ve2.get(n).append("+nojac(1/max(2*sqrt(").append(fem.getEmetricName
                            (this.navierStokes.getProp("frame").get())).append("(");
                    // The metric function receives the first sDimMax-1 effective velocities
                    // separated by commas, and the last one is appended without a trailing comma.
                    for (n2 = 0; n2 < sDimMax - 1; n2++) {
                        ve2.get(n).append(navierStokes.getAssign(uh[n2])).append(",");
                    }
                    ve2.get(n).append(navierStokes.getAssign(uh[sDimMax - 1]));
                    ve2.get(n).append(")),4*").append(navierStokes.getAssign("epsilon"))
                            .append("*sqrt(").append(fem.getEmetric2Name(this.navierStokes.getProp("frame").get()))
                            .append(")/(").append(jh
                            .get(Integer.toString(this.navierStokes.getNSDims()) + "_" +
                                    eqgs.get("usedelm_ls").get(n).getPlain()).toString()).append(")))");
                }
            }
            // The residual and the time scale are registered only when stabilization is enabled in
            // some group.
            addVar("res_" + Varlvl, sDimMax, "Equation_residual_for_C#" + Varlvl, ve1.toArray());
            addVar("tau_ls", sDimMax, "GLS_time-scale", ve2.toArray());
            setBaseDimPowers("tau_ls", sDimMax, new int[] { 0, 0, 1, 0, 0, 0, 0, 0 });
        }

    }

  /**
   * Phase-field fields. The last two dependent variables are the phase-field function and its help
   * variable, and Vf interpolates rho and eta in the same way as the level set.
   */
  private void addPhaseFieldVars(String[] swirlArgs, String[] depVarsDims, ApplEqu eqgs) {
    // Varphs holds the phase-field function and its help variable, in dependent-variable order.
    String[] Varphs =
        new String[] {depVarsDims[depVarsDims.length - 2], depVarsDims[depVarsDims.length - 1]};

    if ( navierStokes.getSDim().isAxisymmetric() ) {
        Coeff g1 = eqgs.get("g");
        CoeffSpec cspec = g1.getSpec();
        String[] valrg1 = new String[eqgs.length()];
        for ( int index = 0; index < eqgs.length(); index++)
            valrg1[index] = g1.get(index).getPlain(0, 0);
        addCoeffVar("g" + swirlArgs[1], sDimMax, "Gravity_x#" +
                swirlArgs[1], cspec, valrg1);
    } else
        addVector("g", sDimMax, "Gravity");

      PhaseFieldUtil.varData(navierStokes, Varphs, this);
      // Vf is defined by PhaseFieldUtil.varData, which runs first, so the volume fractions read it
      // back by assigned name.
      addVar("Vf1", sDimMax, "Volume_fraction_of_fluid_x#1",
              new String[]{"1-" + navierStokes.getAssign("Vf")});
      addVar("Vf2", sDimMax, "Volume_fraction_of_fluid_x#2",
              new String[]{navierStokes.getAssign("Vf")});
      // As in the level-set case, the coefficient forms of rho and eta are removed before the
      // Vf-weighted forms are added.
      removeCoeffVar("rho", sDimMax);
      addVar("rho", sDimMax, "Density", new String[]{
          navierStokes.getAssign("rho1") + "+(" + navierStokes.getAssign("rho2") + "-" +
              navierStokes.getAssign("rho1") + ")*" + navierStokes.getAssign("Vf")});
      removeCoeffVar("eta", sDimMax);
      addVar("eta", sDimMax, "Dynamic_viscosity", new String[]{
          navierStokes.getAssign("eta1") + "+(" + navierStokes.getAssign("eta2") + "-" +
              navierStokes.getAssign("eta1") + ")*" + navierStokes.getAssign("Vf")});
  }


    /**
     * Returns, per group, the element type whose shape functions are all listed for that group in
     * the lowest mesh case. Types later in getShortDescr order overwrite earlier matches, and a
     * group with no match stays null.
     */
    private String[] findShapeElements(ApplEqu eq, int eqsize, String[] dvardims) {
        // ei supplies the short element names and, for each name, the shape functions that element
        // needs for the given variables.
        ElemInfo ei = this.navierStokes.elemInfo();
        Coeff shape = eq.get("shape");
        String[] elmname = new String[eqsize];
        String[] dimshortDescr = ei.getShortDescr();
        int dim;
        for (dim = 0; dim < dimshortDescr.length; dim++) {
            String etype = dimshortDescr[dim];
            for (int i = 0; i < eqsize; i++) {
                FlStringList shapesList = new FlStringList();
                // The lowest mesh case is used for every group and element, so shapes of higher
                // mesh cases are ignored.
                int shapeMeshCaseLowestIndex = this.navierStokes.getShapeMeshCase().getLowestCaseInd();
                for (int j = 0; j < shape.get(i).length(shapeMeshCaseLowestIndex); j++)
                    shapesList.add(shape.get(i).getPlain(shapeMeshCaseLowestIndex, j));

                String[] shape_el = ei.getShape(etype, dvardims);
                boolean bShapeOK = true;
                for (int n = 0; n < shape_el.length; n++) {
                    // An element matches only if every shape it needs is in the group's list.
                    // Extra shapes in the list do not prevent a match.
                    if (!shapesList.contains(shape_el[n])) {
                        bShapeOK = false;
                        break;
                    }
                }
                if (bShapeOK)
                    elmname[i] = etype;
            }
        }
        return elmname;
    }

    /**
     * Redefines the velocity, its time and space derivatives and the pressure as split sums for
     * groups whose element is bubble-enriched or p2p1p0. Each name gets one expression per group,
     * empty where the group has no split element.
     */
    private void addVelocityDerivVars(String[] elemTypes, int eqsize, String[] velNames,
                                      String tempVar, String[] argNames) {
        // Suffix for split-field names. The interface abbreviation prefixed by "_" is used when no
        // assign suffix is set.
        String lsuffix = navierStokes.getAssignSuffix().length() != 0 ?
                navierStokes.getAssignSuffix() : "_" + navierStokes.getAbbrev();
        // The four suffixes name the split parts: l and b for the velocity, 1 and 2 for the
        // pressure. For example with suffix "_ns", u becomes ul_ns and ub_ns.
        String porder1idx = "l" + lsuffix;
        String porderidx = "b" + lsuffix;
        String porder2idx = "1" + lsuffix;

        String porder3idx = "2" + lsuffix;

        int nsDims = navierStokes.getNSDims();
        // Both maps are keyed by group index plus variable name, so one map holds every group's
        // entries.
        FlHashMap velExpressions = new FlHashMap();
        FlHashMap tempExpressions = new FlHashMap();
        // Keys combine the group index with the variable name, e.g. group 0 and "ux" give "0ux".
        // Null element types are skipped.
        for (int el = 0; el < elemTypes.length; el++) {
            if (elemTypes[el] == null) {
                continue;
            }
            // Bubble-enriched elements split the velocity into a linear and a bubble part, e.g.
            // with suffix "_ns" u becomes "ul_ns+ub_ns" and ux becomes "ul_nsx+ub_nsx".
            if (elemTypes[el].equals("p1bp1") || elemTypes[el].equals("p2bp1") ||
                    elemTypes[el].equals("p2bp-1")) {
                for (int dim = 0; dim < velNames.length; dim++) {
                    velExpressions.put(el + velNames[dim], velNames[dim] + porder1idx + "+" +
                            velNames[dim] + porderidx);
                    // The time derivative splits the same way, e.g. "ul_nst+ub_nst".
                    velExpressions.put(el + velNames[dim] + "t", velNames[dim] + porder1idx + "t+" +
                            velNames[dim] + porderidx + "t");
                    for (int dim1 = 0; dim1 < nsDims; dim1++) {
                        velExpressions.put(el + velNames[dim] + argNames[dim1], velNames[dim] +
                                porder1idx + argNames[dim1] + "+" + velNames[dim] + porderidx +
                                argNames[dim1]);
                        // Second derivatives are stored for every pair of directions, e.g. "uxy"
                        // maps to "ul_nsxy+ub_nsxy".
                        for (int dim2 = 0; dim2 < nsDims; dim2++) {
                            velExpressions.put(el + velNames[dim] + argNames[dim1] +
                                    argNames[dim2], velNames[dim] + porder1idx + argNames[dim1] +
                                    argNames[dim2] + "+" + velNames[dim] + porderidx +
                                    argNames[dim1] + argNames[dim2]);
                        }
                    }
                }
                continue;
            }
            // p2p1p0 splits pressure into two parts, e.g. "p1_ns+p2_ns" with suffix "_ns".
            if (elemTypes[el].equals("p2p1p0")) {
                // The pressure and its first derivatives are split. No second pressure derivatives
                // are defined.
                tempExpressions.put(el + tempVar, tempVar + porder2idx + "+" + tempVar + porder3idx);
                for (int dim = 0; dim < nsDims; dim++) {
                    tempExpressions.put(el + tempVar +  argNames[dim], tempVar +  porder2idx +
                            argNames[dim] + "+" + tempVar + porder3idx + argNames[dim]);
                }
            }
        }

        // The split variables are registered only when at least one group produced an entry of
        // that kind.
        boolean areVelUsed = !velExpressions.isEmpty();
        boolean isPressUsed = !tempExpressions.isEmpty();

        if (areVelUsed) {
            int dim;
            for (dim = 0; dim < velNames.length; dim++) {
                String[] velCompute = new String[eqsize];
                // Groups without a split element get an empty expression, so the variable is left
                // undefined there.
                for (int el = 0; el < eqsize; el++) {
                    // Groups are looked up by index, so eqsize must not exceed the length of
                    // elemTypes.
                    String expr = (String)velExpressions.get(el + velNames[dim]);
                    if (expr != null) {
                        velCompute[el] = expr;
                    } else {
                        velCompute[el] = "";
                    }
                }
                // The velocity name itself is redefined as a variable, which makes every
                // expression that reads it evaluate the split sum in the split groups.
                addVar(velNames[dim], sDimMax, "x-velocity#" + argNames[dim], velCompute);
                String[] velDerivCompute = new String[eqsize];
                for (int el = 0; el < eqsize; el++) {
                    String expr =(String)velExpressions.get(el + velNames[dim] + "t");
                    if (expr != null) {
                        velDerivCompute[el] = expr;
                    } else {
                        velDerivCompute[el] = "";
                    }
                }
                addVar(velNames[dim] + "t", sDimMax, "x-velocity_x-derivative#" + argNames[dim] +
                        "#" + "t", velDerivCompute);

                for (int dim1 = 0; dim1 < nsDims; dim1++) {
                    velDerivCompute = new String[eqsize];
                    for (int el = 0; el < eqsize; el++) {
                        String expr = (String)velExpressions.get(el + velNames[dim] + argNames[dim1]);
                        if (expr != null) {
                            velDerivCompute[el] = expr;
                        } else {
                            velDerivCompute[el] = "";
                        }
                    }
                    addVar(velNames[dim] + argNames[dim1], sDimMax, "x-velocity_x-derivative#" +
                            argNames[dim] + "#" + argNames[dim1], velDerivCompute);
                    for (int dim2 = 0; dim2 < nsDims; dim2++) {
                        velDerivCompute = new String[eqsize];
                        for (int el = 0; el < eqsize; el++) {
                            String expr = (String)velExpressions.get(el + velNames[dim] + argNames[dim1] + argNames[dim2]);
                            if (expr != null) {
                                velDerivCompute[el] = expr;
                            } else {
                                velDerivCompute[el] = "";
                            }
                        }
                        addVar(velNames[dim] + argNames[dim1] + argNames[dim2], sDimMax,
                                "x-velocity_xx-derivative#" + argNames[dim] + "#" + argNames[dim1] +
                                "#" + argNames[dim2], velDerivCompute);
                    }
                }
            }
        }
        if (isPressUsed) {
            String[] tempCompute = new String[eqsize];
            for (int el = 0; el <eqsize; el++) {
                String expr = (String)tempExpressions.get(el + tempVar);
                if (expr != null) {
                    tempCompute[el] = expr;
                } else {
                    tempCompute[el] = "";
                }
            }
            // The pressure name is redefined per group in the same way as the velocity.
            addVar(tempVar, sDimMax, "Pressure", tempCompute);

            for (int dim1 = 0; dim1 < nsDims; dim1++) {
                String[] tempDerivCompute = new String[eqsize];
                for (int el = 0; el < eqsize; el++) {
                    String expr = (String)tempExpressions.get(el + tempVar + argNames[dim1]);
                    if (expr != null) {
                        tempDerivCompute[el] = expr;
                    } else {
                        tempDerivCompute[el] = "";
                    }
                }
                addVar(tempVar + argNames[dim1], sDimMax, "Pressure_x-derivative#" +
                        argNames[dim1], tempDerivCompute);
            }
        }
    }

    /**
     * FlException from getEqu is rethrown by Lombok without a throws clause.
     */
    @SneakyThrows
    public Variables getVectorPlotData(int geomDim) {
        // The velocity names come from the highest-dimension equation, and swirl appends the
        // out-of-plane coordinate as in the constructor.
        ApplEqu equ = this.navierStokes.getEqu(this.navierStokes.getSDimMax());
        String[] velNames = equ.dimCompute();
        String[] sDim = this.navierStokes.getSDim().sDimCompute();
        String[] swirlArgs = sDim;
        if (this.swirl) {
            swirlArgs = new String[] { sDim[0], sDim[1], this.navierStokes.getSDim().getOutOfPlane() };
        }
        Variables var = new Variables();

        // Vector plots exist only on the highest dimension. Other dimensions return an empty
        // Variables.
        if (geomDim == this.sDimMax) {
            // vels is reused for each vector. Every set call except one stores a clone, so later
            // loops do not change earlier entries.
            String[] vels = new String[this.sDimMax];
            int n;
            // No velocity or vorticity plot is offered in init_time analysis, because those
            // variables are not defined then.
            if (!this.navierStokes.getAnalysisProp().equals("init_time")) {
                for (n = 0; n < this.sDimMax; n++) {
                    vels[n] = velNames[n];
                }
                var.set("Velocity_field", vels.clone());
                // The vorticity vector exists only where Vx components were registered, which
                // means with swirl or in 3D.
                if (this.swirl || this.sDimMax == 3) {
                    for (n = 0; n < this.sDimMax; n++) {
                        vels[n] = "V" + swirlArgs[n];
                    }
                    var.set("Vorticity", vels.clone());
                }
            }
            if (!this.navierStokes.getTwophase().equals("Off")) {
                if (this.navierStokes.getTwophase().equals("cons") ||
                        this.navierStokes.getTwophase().equals("noncons")) {
                    for (n = 0; n < this.sDimMax; n++) {
                        vels[n] = "norm" + swirlArgs[n];
                    }
                    var.set("Interface_normal", vels.clone());
                    for (n = 0; n < this.sDimMax; n++) {
                        vels[n] = "grad" + velNames[velNames.length - 1] + swirlArgs[n];
                    }
                    // This entry reuses vels without cloning, so vels must not be modified
                    // afterwards.
                    var.set("Gradient_of#" + velNames[velNames.length - 1], vels);
                }
                else if (this.navierStokes.getTurbulenceModel().equals("None")) {
                    // Surface tension and external force vectors are offered only for phase-field
                    // flow without a turbulence model.
                    for (n = 0; n < this.sDimMax; n++) {
                        vels[n] = "Fst" + swirlArgs[n];
                    }
                    var.set("Surface_tension_force", vels.clone());

                    for (n = 0; n < this.sDimMax; n++) {
                        vels[n] = "Fext" + swirlArgs[n];
                    }
                    var.set("External_force", vels.clone());
                }
            }
        }
        return var;
    }

    /**
     * Returns the default vector plot for the highest dimension. In init_time analysis it is the
     * gradient of the first dependent variable. Lower dimensions get null.
     */
    public String getVectorPlotDefaults(int geomDim) {
        ApplEqu equ = getEqu(this.sDimMax);
        String[] velNames = equ.dimCompute();
        if (geomDim == this.sDimMax) {
            if (this.navierStokes.getAnalysisProp().equals("init_time")) {
                return "Gradient_of#" + velNames[0];
            }
            return "Velocity_field";
        }
        return null;
    }

    /**
     * Lists the scalar plot names for one geometry dimension. The list starts with the dependent
     * variables and is then extended or pruned depending on level, analysis type, turbulence
     * model, two-phase formulation and Brinkman.
     */
    public String[] getScalarPlotNames(int geomDim) {
        String[] sDim = this.navierStokes.getSDim().sDimCompute();
        String[] swirlArgs = sDim;
        if (this.swirl) {
            swirlArgs = new String[] { sDim[0], sDim[1], this.navierStokes.getSDim().getOutOfPlane() };
        }
        // velNames stays empty when no equation exists at this dimension.
        String[] velNames = new String[0];
        if (getEqu(geomDim) != null) {
            velNames = getEqu(geomDim).dimCompute();
        }
        // On 3D edges the names come from the point-level equation when it exists.
        if (this.sDimMax == 3 && geomDim == this.sDimMax - 2 && getEqu(this.sDimMax - 3) != null) {
            velNames = getEqu(this.sDimMax - 3).dimCompute();
        }
        FlStringList vs = new FlStringList();
        int n;
        // Domain level offers U, vorticity, cellRe and, with non-Newtonian flow, eta and sr, all
        // of which the constructor registers outside init_time analysis.
        if (geomDim == this.sDimMax) {
            for (n = 0; n < velNames.length; n++) {
                vs.add(velNames[n]);
            }
            if (!this.navierStokes.getTwophase().equals("Off") &&
                    (this.navierStokes.getTwophase().equals("cons") ||
                    this.navierStokes.getTwophase().equals("noncons"))) {
                // For level-set flow the last dependent variable is shown as Vf1 instead.
                vs.set(vs.size() - 1, "Vf1");
            }
            if (!this.navierStokes.getAnalysisProp().equals("init_time")) {
                vs.add("U");
                if (this.sDimMax == 3 || this.swirl) {
                    for (n = 0; n < swirlArgs.length; n++) {
                        vs.add("V" + swirlArgs[n]);
                    }
                }
                vs.add("V");
                vs.add("cellRe");
                if (this.navierStokes.getNonNewtonian().equals("On")) {
                    vs.add("eta");
                    vs.add("sr");
                }
            }
        } else if (geomDim == this.sDimMax - 1) {
            // Boundary level adds the force components K_ and T_ and, for the logk models, dwplus.
            for (n = 0; n < velNames.length; n++) {
                vs.add(velNames[n]);
            }
            if (!this.navierStokes.getAnalysisProp().equals("init_time")) {
                vs.add("U");
                if (this.sDimMax == 3 || this.swirl) {
                    for (n = 0; n < swirlArgs.length; n++) {
                        vs.add("V" + swirlArgs[n]);
                    }
                }
                vs.add("V");
                // One K_ and T_ entry per force component, matching the length of ktemp.
                for (n = 0; n < this.sDimMax + (this.swirl ? 1 : 0); n++) {
                    vs.add("K_" + swirlArgs[n]);
                    vs.add("T_" + swirlArgs[n]);
                }
                String turbString = this.navierStokes.getTurbulenceModel();
                boolean turb1 = turbString.equals("k-epsilon");
                boolean turb2 = turbString.equals("k-omega_logk");
                if (turb1 || turb2) {
                    vs.add("dwplus");
                }
            }
            // Names from the lookup with category 55 are removed again, so they never appear as
            // boundary plot names.
            CfdDimInfo dimInfo = this.navierStokes.getDimInfo();
            String[] lgr = dimInfo.getDimNames(this.navierStokes, 55);
            for (n = 0; n < lgr.length; n++) {
                vs.remove(lgr[n]);
            }
        } else if (geomDim == this.sDimMax - 2 ||
                (this.sDimMax == 3 && geomDim == this.sDimMax - 3)) {
            // Edge and point levels offer only the dependent variables and U, minus the names
            // removed below.
            String[] names;
            for (n = 0; n < velNames.length; n++) {
                vs.add(velNames[n]);
            }
            if (!this.navierStokes.getAnalysisProp().equals("init_time")) {
                vs.add("U");
            }
            CfdDimInfo dimInfo = this.navierStokes.getDimInfo();
            names = dimInfo.getDimNames(this.navierStokes, 6);
            for (n = 0; n < names.length; n++) {
                vs.remove(names[n]);
            }
            vs.remove(dimInfo.getDimNames(this.navierStokes, 50)[0]);
            names = dimInfo.getDimNames(this.navierStokes, 55);
            for (n = 0; n < names.length; n++) {
                vs.remove(names[n]);
            }
        }
        // Turbulence quantities appear at domain and boundary level. etaT is added only at domain
        // level, where it is defined.
        if (geomDim >= this.sDimMax - 1 && !this.navierStokes.getTurbulenceModel().equals("None")
                && !this.navierStokes.getAnalysisProp().equals("init_time")) {
            String turbString1 = this.navierStokes.getTurbulenceModel();
            boolean turb1 = turbString1.equals("k-epsilon");
            boolean turb2 = turbString1.equals("k-omega_logk");
            boolean turb3 = turbString1.equals("k-omega_k");
            // The list follows the model: k-epsilon adds k0 and d0, k-omega_logk also omega0, and
            // k-omega_k adds d0 and omega0 without k0.
            if (turb1) {
                vs.add("k0");
                vs.add("d0");
            } else if (turb2) {
                vs.add("k0");
                vs.add("d0");
                vs.add("omega0");
            } else if (turb3) {
                vs.add("d0");
                vs.add("omega0");
            }
            if (geomDim == this.sDimMax) {
                vs.add("etaT");
            }
        }
        // Two-phase fields are offered only at domain level. kappa, Fst and Fext are offered only
        // without a turbulence model.
        if (geomDim == this.sDimMax && !this.navierStokes.getTwophase().equals("Off")) {
            if (this.navierStokes.getTwophase().equals("cons") ||
                    this.navierStokes.getTwophase().equals("noncons")) {
                vs.add("rho");
                vs.add("eta");
                if (this.navierStokes.getTurbulenceModel().equals("None")) {
                    vs.add("kappa");
                }
                for (n = 0; n < this.sDimMax; n++) {
                    vs.add("norm" + swirlArgs[n]);
                }
            }
            else {
                vs.add("rho");
                vs.add("eta");
                vs.add("Vf1");
                vs.add("Vf2");
                if (this.navierStokes.getTurbulenceModel().equals("None")) {
                    vs.add("kappa");
                    for (n = 0; n < this.sDimMax; n++) {
                        vs.add("Fst" + swirlArgs[n]);
                        vs.add("Fext" + swirlArgs[n]);
                    }
                }
            }
        }
        // Q is offered at every level when the interface has Brinkman terms.
        if (this.navierStokes.hasBrinkman()) {
            vs.add("Q");
        }
        return vs.toArray();
    }

    /**
     * In init_time analysis the first dependent variable is the default plot, otherwise the speed
     * U. geomDim is not read.
     */
    public String getScalarPlotDefaults(int geomDim) {
        ApplEqu equ = getEqu(this.sDimMax);
        String[] velNames = equ.dimCompute();
        if (this.navierStokes.getAnalysisProp().equals("init_time")) {
            return velNames[0];
        }
        return "U";
    }

    /**
     * Describes each dependent variable and gives its dimension. It also records base-dimension
     * powers for the Lagrange multipliers. Entries are added in the order that dimCompute lists
     * the variables.
     */
    public Variables getDimDescr() {
        int sDimMax = this.navierStokes.getSDimMax();
        ApplEqu equ = getEqu(sDimMax);
        String[] names = equ.dimCompute();
        // The descriptions of the boundary initial values u0, v0 and p0 are reused as the
        // descriptions of the dependent variables.
        String uDescr = this.navierStokes.getCoeffDescr(sDimMax - 1, "u0");
        String vDescr = this.navierStokes.getCoeffDescr(sDimMax - 1, "v0");
        String pDescr = this.navierStokes.getCoeffDescr(sDimMax - 1, "p0");
        Variables var = new Variables();
        // i walks through names in step with the var.set calls, so each call must match the
        // dimCompute order.
        int i = 0;
        boolean isAxisymm = this.navierStokes.getSDim().isAxisymmetric();

        // During initialization only the two-phase variables are described, and the method returns
        // before the flow variables.
        if (this.navierStokes.getAnalysisProp().equals("init_time")) {
            if (this.navierStokes.getTwophase().equals("cons") ||
                    this.navierStokes.getTwophase().equals("noncons")) {
                var.set(names[i], "", "Volume_fraction_of_fluid_x#2");
                var.setDimension(names[i++], "dimensionsless");
                setWeakContraintDims(var, isAxisymm ? "flux on edge" : "speed");
            } else {
                var.set(names[i], "", "Phase_field_function");
                var.setDimension(names[i++], "dimensionsless");
                setWeakContraintDims(var, isAxisymm ? "area" : "length");
                var.set(names[i], "", "Phase_field_help_variable");
                var.setDimension(names[i++], "dimensionsless");
                setWeakContraintDims(var, isAxisymm ? "diffusion coefficient" : "speed");
            }
            return var;
        }
        // One power entry per dependent variable, in dimCompute order. Lagrange multiplier j takes
        // entry j, so the list must be at least as long as the weakconstr names, or get throws.
        ArrayList weakConstrPowers = new ArrayList();
        // For example a velocity multiplier gets a length power of -1 in planar geometry and 0 in
        // axisymmetric geometry.
        int axiDimPower = isAxisymm ? 1 : 0;

        var.set(names[i], "", uDescr);
        var.setDimension(names[i++], "speed");
        // Axisymmetric forms carry an extra factor r, which adds one length power.
        weakConstrPowers.add(new int[] {-1 + axiDimPower, 1, -2, 0, 0, 0, 0, 0});

        var.set(names[i], "", vDescr);
        var.setDimension(names[i++], "speed");
        weakConstrPowers.add(new int[] {-1 + axiDimPower, 1, -2, 0, 0, 0, 0, 0});

        if (this.swirl || sDimMax == 3) {
            String wDescr = this.navierStokes.getCoeffDescr(sDimMax - 1, "w0");
            var.set(names[i], "", wDescr);
            var.setDimension(names[i++], "speed");
            weakConstrPowers.add(new int[] {-1 + axiDimPower, 1, -2, 0, 0, 0, 0, 0});
        }

        var.set(names[i], "", pDescr);
        var.setDimension(names[i++], "pressure");
        weakConstrPowers.add(new int[] {0, 0, 0, 0, 0, 0, 0, 0});

        CfdDimInfo dimInfo = this.navierStokes.getDimInfo();
        String[] tn, tn2;
        // Turbulence variables follow the pressure in the power list, so their multipliers take
        // the next entries.
        if (!this.navierStokes.getTurbulenceModel().equals("None")) {
            tn = dimInfo.getDimNames(this.navierStokes, 2);
            String logkName = tn[0];
            tn = dimInfo.getDimNames(this.navierStokes, 3);
            String logepsilonName = tn[0];
            tn = dimInfo.getDimNames(this.navierStokes, 4);
            String kName = tn[0];
            tn = dimInfo.getDimNames(this.navierStokes, 5);
            String logomegaName = tn[0];
            if (this.navierStokes.getTurbulenceModel().equals("k-epsilon") ||
                    this.navierStokes.getTurbulenceModel().equals("k-omega_logk")) {
                var.set(logkName, "", "Log_of_turbulent_kinetic_energy");
                var.setDimension(logkName, "dimensionsless");
                weakConstrPowers.add(new int[] {-2 + axiDimPower, 1, -1, 0, 0, 0, 0, 0});

                if (this.navierStokes.getTurbulenceModel().equals("k-epsilon")) {
                    var.set(logepsilonName, "", "Log_of_turbulent_dissipation_rate");
                    var.setDimension(logepsilonName, "dimensionsless");
                    weakConstrPowers.add(new int[] {-2 + axiDimPower, 1, -1, 0, 0, 0, 0, 0});
                } else {
                    var.set(logomegaName, "", "Log_of_specific_turbulent_dissipation_rate");
                    var.setDimension(logomegaName, "dimensionsless");
                    weakConstrPowers.add(new int[] {-2 + axiDimPower, 1, -1, 0, 0, 0, 0, 0});
                }
            } else if (this.navierStokes.getTurbulenceModel().equals("k-omega_k")) {
                var.set(kName, "", "Turbulent_kinetic_energy");
                var.setDimension(kName, "turbulent kinetic energy");
                weakConstrPowers.add(new int[] {-1 + axiDimPower, 1, -3, 0, 0, 0, 0, 0});

                var.set(logomegaName, "", "Log_of_specific_turbulent_dissipation_rate");
                var.setDimension(logomegaName, "dimensionsless");
                weakConstrPowers.add(new int[] {-2 + axiDimPower, 1, -1, 0, 0, 0, 0, 0});
            }
        }
        if (!this.navierStokes.getTwophase().equals("Off")) {
            if (this.navierStokes.getTwophase().equals("cons") ||
                    this.navierStokes.getTwophase().equals("noncons")) {
                tn = dimInfo.getDimNames(this.navierStokes, 7);
                String bustName = tn[0];
                var.set(bustName, "", "Volume_fraction_of_fluid_x#2");
                var.setDimension(names[names.length - 1], "dimensionsless");
                weakConstrPowers.add(new int[] {1 + axiDimPower, 0, -1, 0, 0, 0, 0, 0});
            } else {
                // Both names come from the same lookup. The phase-field function is its first
                // entry and the help variable its second.
                tn = dimInfo.getDimNames(this.navierStokes, 23);
                tn2 = dimInfo.getDimNames(this.navierStokes, 23);
                String lambdaName = tn[0];
                String auxName = tn2[1];
                var.set(lambdaName, "", "Phase_field_function");
                var.set(auxName, "", "Phase_field_help_variable");
                var.setDimension(names[names.length - 2], "dimensionsless");
                var.setDimension(names[names.length - 1], "dimensionsless");
                weakConstrPowers.add(new int[] {1 + axiDimPower, 0, -1, 0, 0, 0, 0, 0});
                weakConstrPowers.add(new int[] {1 + axiDimPower, 0, -1, 0, 0, 0, 0, 0});
            }
        }
        // Each weak-constraint name j takes power entry j, so the order of the powers above must
        // follow the order of these names.
        tn = this.navierStokes.getProp("weakconstr").dimCompute(this.navierStokes, sDimMax - 1);
        for (int j = 0; j < tn.length; j++) {
            var.set(tn[j], "", "Lagrange_multiplier");
            int[] pw = (int[])weakConstrPowers.get(j);
            var.setBaseDimPowers(tn[j], pw);
        }
        // Corner smoothing variables are described with the current coordinate names and are
        // dimensionless.
        if (this.navierStokes.getCornerSmoothing().equals("On")) {
            tn = dimInfo.getDimNames(this.navierStokes, 6);
            String[] sDim = this.navierStokes.getSDim().sDimCompute();
            for (int j = 0; j < tn.length; j++) {
                var.set(tn[j], "", "Corner_smoothing_normal_x#" + sDim[j]);
                var.setDimension(tn[j], "dimensionsless");
            }
        }
        // The laminar inlet pressure drop is described under its assigned name with unit pressure.
        if (this.navierStokes.useLaminarInflowBc()) {
            String pinlName = this.navierStokes.getAssign("Pinl");
            var.set(pinlName, "", "Pressure_drop_at_the_laminar_inlet");
            var.setDimension(pinlName, "pressure");
        }

        if ((this.navierStokes.useElectroosmoticFlowBc()) ||
                (this.navierStokes.useSemislipBc())) {
            tn = dimInfo.getDimNames(this.navierStokes, 55);
            for (int j = 0; j < tn.length; j++) {
                // Multiplier j is described as belonging to dependent variable names[j], so the
                // two lists are paired by position.
                var.set(tn[j], "", "Lagrange_multiplier_component_for#" + names[j]);
                var.setDimension(tn[j], "pressure");
            }
        }
        return var;
    }

    /**
     * Shear rate sqrt(0.5*(2*S:S)+eps), e.g. 2D with {u,v} and {x,y} gives
     * "sqrt(0.5*(4*ux^2+2*(uy+vx)^2+4*vy^2)+eps)". eps keeps the value positive for viscosity laws
     * with negative powers.
     */
    public static String getSRateExpr(String[] velNames, String[] argNames, boolean isAxisymm,
                                      boolean swirl) {
        String expr = "sqrt(0.5*(";
        String vel1 = velNames[0];
        String vel2 = velNames[1];
        String x1_1 = argNames[0];
        String x2_1 = argNames[1];
        // Planar 2D is selected by the argument count, so callers that pass three names in 2D take
        // the 3D branch.
        if (argNames.length == 2 && !isAxisymm) {
            expr = expr + "4*" +
                    vel1 + x1_1 + "^2+2*(" +
                    vel1 + x2_1 + "+" +
                    vel2 + x1_1 + ")^2+4*" +
                    vel2 + x2_1 + "^2";
        } else if (isAxisymm) {
            // The hoop term u^2/r^2 divides by r+eps, so it stays finite on the axis r=0.
            expr = expr + "4*" +
                    vel1 + x1_1 + "^2+2*(" +
                    vel1 + x2_1 + "+" +
                    vel2 + x1_1 + ")^2+4*" +
                    vel2 + x2_1 + "^2+4*" +
                    vel1 + "^2/(" + x1_1 + "+eps)^2";
            // Swirl adds (w_r - w/r)^2 and w_z^2, each doubled, with the same r+eps guard.
            if (swirl) {
                String vel3 = velNames[2];
                expr = expr + "+2*(" + vel3 + x1_1 + "-" + vel3 + "/(" + x1_1 + "+eps))^2" +
                        "+" + "2*" + vel3 + x2_1 + "^2";
            }
        } else {
            // The 3D form sums 4*squared normal strains and 2*squared shear pairs. For example
            // pure shear uy=1 gives sqrt(0.5*2+eps), about 1.
            String vel3 = velNames[2];
            String x3_1 = argNames[2];
            expr = expr + "4*" +
                    vel1 + x1_1 + "^2+4*" +
                    vel2 + x2_1 + "^2+4*" +
                    vel3 + x3_1 + "^2+2*(" +
                    vel1 + x2_1 + "+" +
                    vel2 + x1_1 + ")^2+2*(" +
                    vel2 + x3_1 + "+" +
                    vel3 + x2_1 + ")^2+2*(" +
                    vel1 + x3_1 + "+" +
                    vel3 + x1_1 + ")^2";
        }
        // eps is added inside the root, so the shear rate is never exactly zero.
        return expr + ")+eps)";
    }
}
