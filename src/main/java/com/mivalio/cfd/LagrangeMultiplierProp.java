package com.mivalio.cfd;

import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.MatrixCoeffSpec;
import com.mivalio.api.server.OrderCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;

/**
 * Weak constraint property that introduces Lagrange multipliers for the
 * Navier-Stokes equations. The set of multipliers depends on the swirl,
 * turbulence model, two-phase, interfacial, corner smoothing and slip
 * properties of the application mode. The default names are lm1, lm2, ...
 */
public class LagrangeMultiplierProp extends WeakConstrProp {

    public LagrangeMultiplierProp(int[] nodims, ApplMode parent) {
        this(nodims, parent, "off");
    }

    public LagrangeMultiplierProp(int[] nodims, ApplMode parent, String what) {
        super(nodims, parent, what);
    }

    /**
     * Adds the boundary coefficient specifications for the weak constraints.
     */
    public void appSpec(AppSpec spec, ApplMode am) {
        int sdim = am.getSDimMax();
        // Number of rows for the initial value and integration order specs: sdim + 1, plus 1 for
        // swirl, 4 for a turbulence model and 2 each for two-phase and interfacial. Example: 2D
        // with swirl and a turbulence model gives 3 + 1 + 4 = 8.
        int extraEqn = sdim + 1;
        ApplProp swirlProp = am.getProp("swirl");
        ApplProp multiphaseProp = am.getProp("twophase");
        if (swirlProp != null) {
            extraEqn++;          //Lagrange multiplier values for swirl flow
        }
        if (am.getProp("turbmodel") != null) {
            extraEqn = extraEqn + 4;  //Lagrange multiplier values for turbulence model
        }
        if (multiphaseProp != null) {
            extraEqn = extraEqn + 2;  //Lagrange multiplier values for multi-phase flow
        }
        if (am.getProp("interfacial") != null) {
            extraEqn = extraEqn + 2;  //Lagrange multiplier values for interfacial property
        }
        MatrixCoeffSpec initSpec = new MatrixCoeffSpec(extraEqn, 1, "Initial_value");
        CoeffSpec shapeSpec = spec.getSpec(sdim, "shape");
        OrderCoeffSpec guiSpec = new OrderCoeffSpec(extraEqn, "Integration_order", 0);
        spec.add(sdim - 1, "weakconstr", new ScalarCoeffSpec());
        spec.add(sdim - 1, "wcshape", shapeSpec);
        spec.add(sdim - 1, "wcgporder", guiSpec);
        spec.add(sdim - 1, "wcinit", initSpec);
    }

    /**
     * Return the default names for the Lagrange multipliers.
     * With the "cornersmoothing" property there are as many names fewer
     * as there are space dimensions, and with the "slip" property there
     * is one name fewer.
     */
    public String[] defaultDim(String[] sdim) {
        // Example: eight names with corner smoothing in 2D and slip give 8 - 2 - 1 = 5, so lm1 to
        // lm5.
        int ndim = sdim.length;
        ApplProp cornerProp = app.getProp("cornersmoothing");
        if (cornerProp != null) {
            ndim -= app.getNSDims();
        }
        ApplProp slipProp = app.getProp("slip");
        if (slipProp != null) {
            ndim--;
        }
        String[] dofnames = new String[ndim];
        for (int i = 0; i < dofnames.length; i++) {
            dofnames[i] = "lm" + (i + 1);
        }
        return dofnames;
    }

    /**
     * Return the element information for the Lagrange multipliers.
     * The p1bp1 shape is treated as Lag1 and p2 shapes as Lagp2p1.
     */
    public ElemInfo elemInfo(ApplMode am, int equId) {
        return new LagrangeElemInfo(am) {
            
            // Index lSdim (space dimensions, plus one with swirl) gets one order lower, but never
            // below 1. Example: if getOrder gives 2 in 2D without swirl, entries 0 and 1 use order
            // 2 and entry 2 uses order 1.
            public String[] getShape(String stype, String[] dims) {            
                String lagtype = toLagName(stype);
                String[] shape = new String[dims.length];
                int lSdim = mode.getNSDims();
                if (((CfdApplMode)mode).getSwirl().equals("On")) {
                   lSdim++; 
                }
                int order = getOrder(lagtype);
                for (int i = 0; i < shape.length; i++)  {
                    if (i == lSdim) {  // This multiplier uses one order lower
                        int lowOrder = order > 1 ? order - 1: 1;
                        shape[i] = "shlag("+lowOrder+",'"+ dims[i] + "')";
                    } else {   
                        shape[i] = "shlag("+order+",'" + dims[i]+"')";
                    }
                }
                return shape;
            }
                
            public int[] getGPOrder(String stype, int sdim) {
                String lagtype = toLagName(stype);
                // Gauss point orders are fetched for one extra dimension and trimmed back to the
                // first sdim entries.
                int[] gporder = super.getGPOrder(lagtype, sdim+1);
                return FlArrayUtil.subArray(gporder, 0, sdim);
            }
            
            private String toLagName(String stype) {
                if (stype.equals("p1bp1")) {
                    stype = "Lag1";
                } else if (stype.startsWith("p2")) {
                    stype = "Lagp2p1";
                }
                return stype;
            }
        };
    }

    /**
     * Return the indices of the variables that are used as Lagrange
     * multipliers for the current property settings.
     */
    public int[] dimIndex(ApplMode am, int equId, int sdim) {
        // The init_time analysis uses only index 0.
        if (am.getAnalysisProp() != null && am.getAnalysisProp().equals("init_time")) {
            int[] lagindex = new int[1];
            lagindex[0] = 0;
            return lagindex;
        }
        // swirlSolver is an index offset: the pressure index sits at 2 plus it, and the turbulence
        // indices follow. Example: 2D, no swirl, interfacial on and k-epsilon give 0, 1, 2, 3, 4,
        // 5 before the multi-phase indices.
        FlIntList lagindex = new FlIntList(new int[]{0, 1});
        int swirlSolver = 0;
        if (am.getNSDims() == 3 || ((CfdApplMode) am).getSwirl().equals("On")) {
            // Third velocity component in 3D or with swirl flow
            lagindex.add(2);
            swirlSolver++;
        }
        lagindex.add(2 + swirlSolver);
        ApplProp interfacialProp = am.getProp("interfacial");
        if (interfacialProp != null) {
            lagindex.addAll(new int[]{3 + swirlSolver});
            swirlSolver++;
            if (am.getProp("slip") != null && am.getProp("slip").equals("SN")) {
                swirlSolver++;
            }
        }
        //turbulence model check
        String turbSolver = ((CfdApplMode) am).getTurbulenceModel();
        if (turbSolver != null && (turbSolver.equals("k-epsilon") || turbSolver.startsWith("k-omega"))) {
            lagindex.addAll(new int[]{3 + swirlSolver, 4 + swirlSolver});
        }
        //multi-phase flow check
        ApplProp multiphaseProp = am.getProp("twophase");
        if (multiphaseProp != null) {
            if (multiphaseProp.equals("Off")) {
                //no multipliers for multi-phase flow
            } else if (((NavierStokes)am).getTwophase().equals("cons") || ((NavierStokes)am).getTwophase().equals("noncons")) {
                //one multiplier for the level set formulations
                lagindex.addAll(new int[]{sdim - 1});
            } else {
                //two multipliers for the other formulations
                lagindex.addAll(new int[]{sdim - 2, sdim - 1});
            }
        }
        ApplProp intfsurfProp = am.getProp("interfacial");
        if (intfsurfProp != null) {
            if (intfsurfProp.equals("on")) {
                lagindex.addAll(new int[]{am.getEqu(equId).dimCompute().length - 1});
            }
        }

        return lagindex.toArray();
    }

    /**
     * Return the names of the Lagrange multipliers depending on the
     * selections made for the Navier-Stokes properties.
     * Arguments <code>am</code> ApplMode for which to compute dim names
     * <code>i</code> index of the space dimension
     */
    public String[] dimCompute(ApplMode am, int i) {
        // Names are returned only for the last space dimension, so the multipliers are defined
        // once.
        if (get().equals("off")) {
            return new String[0];
        } else if (i != am.getNSDims() - 1) {
            return new String[0];
        }
        FlStringList lagdim = new FlStringList(getDim(am).clone());
        // For init_time only the second-to-last name is kept, plus the last one for pfcons and
        // pfnoncons.
        if (am.getAnalysisProp() != null && am.getAnalysisProp().equals("init_time")) {
            if (((NavierStokes)am).getTwophase().equals("pfcons") || ((NavierStokes)am).getTwophase().equals("pfnoncons")) {
                return new String[]{lagdim.get(lagdim.size() - 2), lagdim.get(lagdim.size() - 1)};
            }
            return new String[]{lagdim.get(lagdim.size() - 2)};
        } else {
            if (am.getNSDims() == 2 && am.getProp("swirl") != null && ((NavierStokes)am).getSwirl().equals("Off")) {
                lagdim.remove(2);
            }
            // multiPhaseAdj counts the trailing entries that stay, so the interfacial and
            // turbulence steps below index past them; these steps must keep this order.
            int multiPhaseAdj = 0;
            if (am.getProp("twophase") != null) {
                if (((NavierStokes)am).getTwophase().equals("Off")) {
                    //remove both multi-phase multipliers
                    lagdim.remove(lagdim.size() - 2);
                    lagdim.remove(lagdim.size() - 1);
                } else if (((NavierStokes)am).getTwophase().equals("cons") || ((NavierStokes)am).getTwophase().equals("noncons")) {
                    //level set formulations use only one multiplier
                    lagdim.remove(lagdim.size() - 1);
                    multiPhaseAdj += 1;
                } else {
                    multiPhaseAdj += 2;
                }
            }
            if (am.getProp("interfacial") != null) {
                // The slot just before the kept multi-phase entries is renamed logw; with the
                // property off, that logw slot is then removed.
                lagdim.set(lagdim.size() - 1 - multiPhaseAdj, "logw");
                if (am.getProp("interfacial").equals("off")) {
                    //when the interfacial property is off then remove the logw multiplier
                    lagdim.remove(lagdim.size() - 1 - multiPhaseAdj);
                } else {
                    multiPhaseAdj += 1;
                }
            }
            if (am.getProp("turbmodel") != null) {
                String turbSolver = ((CfdApplMode) am).getTurbulenceModel();
                // Removals count back from the end, past the multiPhaseAdj trailing entries. With
                // four turbulence slots t1..t4 (p, logk, logd, logw) and no trailing entries, None
                // drops t4, t3 and t2, and k-epsilon drops t4. k-omega_logk drops t3. k-omega_k has
                // a fifth slot (p, logk, logd, k, logw): it drops t3 and then, after the shift, t2,
                // keeping p, k and logw.
                if (turbSolver.equals("None")) {
                    //no turbulence model: remove three multipliers
                    lagdim.remove(lagdim.size() - 1 - multiPhaseAdj);
                    lagdim.remove(lagdim.size() - 1 - multiPhaseAdj);
                    lagdim.remove(lagdim.size() - 1 - multiPhaseAdj);
                } else if (turbSolver.equals("k-epsilon")) {
                    lagdim.remove(lagdim.size() - 1 - multiPhaseAdj);
                } else if (turbSolver.equals("k-omega_logk")) {
                    lagdim.remove(lagdim.size() - 2 - multiPhaseAdj);
                } else if (turbSolver.equals("k-omega_k")) {
                    lagdim.remove(lagdim.size() - 3 - multiPhaseAdj);
                    lagdim.remove(lagdim.size() - 3 - multiPhaseAdj);
                }
            }
            return lagdim.toArray();
        }
    }
}
