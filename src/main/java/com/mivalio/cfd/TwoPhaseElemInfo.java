/*
 * Builds the finite-element choices for a flow mode that may add two-phase, turbulence and
 * interface fields. It offers the element short names with their labels and a default element, and
 * for a chosen short name it gives per-entry orders and shape-function strings. The constructor
 * fixes the element lists by space dimension and caches whether the two-phase setting is a
 * level-set one. getCPOrder, getGPOrder and getShape derive their numbers from getElemOrder,
 * getVelocityOrder and getFlowOrder, which key off a name's position in the short-name list. All
 * of them read the mode's settings at call time, except the cached flag.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ElemInfo;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class TwoPhaseElemInfo extends ElemInfo {
    /**
     * Parallel to descriptions: the label at index i belongs to the short name at index i, and
     * callers such as getShortDescr hand out these arrays directly.
     */
    private final String[] shortDescr;
    private final String[] descriptions;
    /**
     * Space dimension; it picks the element lists (3 versus anything else) and is used as an order
     * and shape argument in getShape.
     */
    protected int sDim;
    protected CfdApplMode mode;
    // true for the level-set formulations ("cons" and "noncons")
    private boolean conservative;

    public TwoPhaseElemInfo(int sDim, CfdApplMode mode) {
        this.sDim = sDim;
        this.mode = mode;
        // sDim must be assigned before these builders run, because both branch on it.
        FlStringList shortDescr = this.buildShortDescr();
        FlStringList descriptions = this.buildDescriptions();
        this.shortDescr = shortDescr.toArray();
        this.descriptions = descriptions.toArray();
        // Only "cons" and "noncons" set this, so the phase-field values take the two-entry path in
        // getGPOrder and getShape.
        this.conservative = !mode.getTwophase().equals("Off") && (mode.getTwophase().equals("cons") || mode.getTwophase().equals("noncons"));
    }

    private FlStringList buildShortDescr() {
        FlStringList flStringList = new FlStringList(8);
        if (this.sDim == 3) {
            // Indices 0 to 2 must stay the three Lagrange pairs in this order; getElemOrder,
            // getVelocityOrder and getFlowOrder read orders straight from those positions, so new
            // names belong after them.
            flStringList.addAll(new String[]{"Lag1", "Lagp2p1", "Lagp3p2", "p1bp1", "p2p1p0", "p2bp-1"});
        } else {
            flStringList.addAll(new String[]{"Lag1", "Lagp2p1", "Lagp3p2", "p1bp1", "p2p0", "p2bp1", "p2p1p0", "p2p-1", "p2bp-1"});
        }
        return flStringList;
    }

    private FlStringList buildDescriptions() {
        FlStringList flStringList = new FlStringList(8);
        if (this.sDim == 3) {
            // Must list exactly as many labels as buildShortDescr, in the same order, for the same
            // sDim.
            flStringList.addAll(new String[]{"Lagrange_Linear", "Lagrange_p2-p1", "Lagrange_p3-p2", "Element_p1b-p1_Mini", "Element_p2-(p1+p0)", "Element_p2b-p(-1)_Crouzeix-Raviart"});
        } else {
            flStringList.addAll(new String[]{"Lagrange_Linear", "Lagrange_p2-p1", "Lagrange_p3-p2", "Element_p1b-p1_Mini", "Element_p2-p0", "Element_p2b-p1", "Element_p2-(p1+p0)", "Element_p2-p(-1)", "Element_p2b-p(-1)_Crouzeix-Raviart"});
        }
        return flStringList;
    }

    @Override
    public String getDefault() {
        // The conservative formulations default to a discontinuous-pressure pair; this matches the
        // element that TwoPhaseProp swaps in for 2D models when switching to "cons" or "pfcons".
        if (this.mode.getTwophase().equals("cons") || this.mode.getTwophase().equals("pfcons")) {
            if (this.sDim == 3) {
                return "p2bp-1";
            }
            return "p2p-1";
        }
        return "Lagp2p1";
    }

    @Override
    public String[] getShortDescr() {
        return this.shortDescr;
    }

    @Override
    public String[] getDescriptions() {
        return this.descriptions;
    }

    @Override
    public int[] getCPOrder(String str, int size) {
        // One order per entry, first filled uniformly from the element, then the entry at the
        // velocity-group index is lowered. Example "Lagp2p1": every entry gets 2, then the
        // velocity entry gets 1.
        int[] orders = new int[size];
        int elemOrder = this.getElemOrder(str);
        int indexOf = FlStringUtil.indexOf(this.shortDescr, str);
        int nSDims = this.mode.getNSDims();
        for (int i = 0; i < size; ++i) {
            // The three Lagrange pairs use their element order directly (1, 2 or 3); p1bp1 uses 1
            // and every other non-Lagrange element uses 2.
            if (indexOf <= 2) {
                orders[i] = elemOrder;
                continue;
            }
            if (str.equals("p1bp1")) {
                orders[i] = 1;
                continue;
            }
            orders[i] = 2;
        }
        // For the "init_time" analysis the uniform orders are returned without the velocity
        // adjustment.
        if (this.mode.getAnalysisProp() != null && this.mode.getAnalysisProp().equals("init_time")) {
            return orders;
        }
        // The first index of dimension group 1 is the slot whose order differs from the rest.
        int velocityIndex = this.mode.getDimInfo().getEquIndices(this.mode, 1, nSDims)[0];
        if (indexOf <= 2) {
            orders[velocityIndex] = this.getVelocityOrder(str);
        } else {
            // Every non-Lagrange element gets order 1 in that slot, including p2p0, whose
            // getVelocityOrder is 0.
            orders[velocityIndex] = 1;
        }
        return orders;
    }

    @Override
    public int[] getGPOrder(String str, int size) {
        int nSDims = this.mode.getNSDims();
        // The array is sized by the mode's computed dimension list; any slot that no branch below
        // sets keeps Java's default of 0.
        int[] orders = new int[this.mode.getEqu(nSDims).dimCompute().length];
        int elemOrder = this.getElemOrder(str);
        int indexOf = FlStringUtil.indexOf(this.shortDescr, str);
        if (this.mode.getAnalysisProp() != null && this.mode.getAnalysisProp().equals("init_time")) {
            // Only the phase fields are integrated in this analysis: one entry for the level-set
            // formulations, two otherwise, each twice the flow order.
            int flowOrder = this.getFlowOrder(str);
            if (this.conservative) {
                return new int[]{2 * flowOrder};
            }
            return new int[]{2 * flowOrder, 2 * flowOrder};
        }
        CfdDimInfo cfdDimInfo = this.mode.getDimInfo();
        int velocityIndex = cfdDimInfo.getEquIndices(this.mode, 1, nSDims)[0];
        // count is one past the velocity slot; the loop fills the count - 1 slots before it.
        int count = velocityIndex + 1;
        for (int i = 0; i < count - 1; ++i) {
            orders[i] = 2 * elemOrder;
            if (str.equals("p1bp1")) {
                // p1bp1 overrides the 2 * elemOrder value, giving 4 when the velocity slot is at
                // index 2 (count 3) and 5 when it is at index 3.
                orders[i] = 4 + (count - 3);
                continue;
            }
            if (!str.equals("p2bp1") && !str.equals("p2bp-1")) continue;
            // The bubble pairs p2bp1 and p2bp-1 run the other way: 5 with the velocity slot at
            // index 2, 4 with it at index 3.
            orders[i] = 5 + (3 - count);
        }
        // Lagrange pairs double their velocity order (Lagp3p2: 2 * 2 = 4); other elements add one
        // (p2p0: 0 + 1 = 1, p2p-1: 1 + 1 = 2).
        if (indexOf <= 2) {
            orders[velocityIndex] = 2 * this.getVelocityOrder(str);
        } else {
            orders[velocityIndex] = this.getVelocityOrder(str) + 1;
        }
        String turbulenceModel = this.mode.getTurbulenceModel();
        int flowOrder = this.getFlowOrder(str);
        // Each turbulence model uses its own pair of dimension groups (k-epsilon 2 and 3,
        // k-omega_logk 2 and 5, k-omega_k 4 and 5); both slots get twice the flow order.
        if (turbulenceModel.equals("k-epsilon")) {
            int firstIndex = cfdDimInfo.getEquIndices(this.mode, 2, nSDims)[0];
            int secondIndex = cfdDimInfo.getEquIndices(this.mode, 3, nSDims)[0];
            orders[firstIndex] = 2 * flowOrder;
            orders[secondIndex] = 2 * flowOrder;
        } else if (turbulenceModel.equals("k-omega_logk")) {
            int firstIndex = cfdDimInfo.getEquIndices(this.mode, 2, nSDims)[0];
            int secondIndex = cfdDimInfo.getEquIndices(this.mode, 5, nSDims)[0];
            orders[firstIndex] = 2 * flowOrder;
            orders[secondIndex] = 2 * flowOrder;
        } else if (turbulenceModel.equals("k-omega_k")) {
            int firstIndex = cfdDimInfo.getEquIndices(this.mode, 4, nSDims)[0];
            int secondIndex = cfdDimInfo.getEquIndices(this.mode, 5, nSDims)[0];
            orders[firstIndex] = 2 * flowOrder;
            orders[secondIndex] = 2 * flowOrder;
        }
        if (!this.mode.getTwophase().equals("Off")) {
            int firstOrder = this.getFlowOrder(str);
            int secondOrder = this.getFlowOrder(str);
            // Level-set formulations fill one slot (first index of group 7); the phase-field ones
            // fill the first two indices of group 23.
            if (this.conservative) {
                orders[cfdDimInfo.getEquIndices(this.mode, 7, nSDims)[0]] = 2 * firstOrder;
            } else {
                int firstIndex = cfdDimInfo.getEquIndices(this.mode, 23, nSDims)[0];
                int secondIndex = cfdDimInfo.getEquIndices(this.mode, 23, nSDims)[1];
                orders[firstIndex] = 2 * firstOrder;
                orders[secondIndex] = 2 * secondOrder;
            }
        }
        // A non-null "interfacial" setting adds the level-set slot; the extra group-11 slot is
        // added only when its value is "on".
        if (this.mode.getProp("interfacial") != null) {
            int levelSetOrder = this.getFlowOrder(str);
            orders[cfdDimInfo.getEquIndices(this.mode, this.getLevelSetIndex(), nSDims)[0]] = 2 * levelSetOrder;
            if (this.mode.getProp("interfacial").equals("on")) {
                int interfaceOrder = this.getFlowOrder(str);
                orders[cfdDimInfo.getEquIndices(this.mode, 11, nSDims)[0]] = 2 * interfaceOrder;
            }
        }
        if (this.mode.getProp("slip") != null && this.mode.getProp("slip").equals("SN")) {
            int slipOrder = this.getFlowOrder(str);
            orders[cfdDimInfo.getEquIndices(this.mode, 13, nSDims)[0]] = 2 * slipOrder;
        }
        return orders;
    }

    /**
     * Returns the dimension group holding the level-set variable, shared by getGPOrder and
     * getShape; being protected, a subclass can point both at another group.
     */
    protected int getLevelSetIndex() {
        this.mode.getDimInfo();
        return 10;
    }

    @Override
    public String[] getShape(String str, String[] dims) {
        String[] shapes = null;
        String[] turbShapes = new String[2];
        // Field names are suffixed with the mode's assign suffix, or with "_" plus the
        // abbreviation when that suffix is empty; the prefixed forms tell apart linear, bubble and
        // split secondary fields.
        String suffix = this.mode.getAssignSuffix().length() == 0 ? new StringBuffer("_").append(this.mode.getAbbrev()).toString() : this.mode.getAssignSuffix();
        String linSuffix = new StringBuffer("l").append(suffix).toString();
        String bubbleSuffix = new StringBuffer("b").append(suffix).toString();
        String firstSuffix = new StringBuffer("1").append(suffix).toString();
        String secondSuffix = new StringBuffer("2").append(suffix).toString();
        int elemOrder = this.getElemOrder(str);
        int velocityOrder = this.getVelocityOrder(str);
        CfdDimInfo cfdDimInfo = this.mode.getDimInfo();
        String[] primaryNames = cfdDimInfo.getDimNames(this.mode, 0);
        String secondaryName = cfdDimInfo.getDimNames(this.mode, 1)[0];
        // Names of features that are switched off stay empty; their shape strings are still built
        // below but only appended when the feature is on.
        String firstTurbName = "";
        String secondTurbName = "";
        String firstPhaseName = "";
        String secondPhaseName = "";
        String extraName = "";
        String interfaceName = "";
        if (this.mode.getTurbulenceModel().equals("k-epsilon")) {
            firstTurbName = cfdDimInfo.getDimNames(this.mode, 2)[0];
            secondTurbName = cfdDimInfo.getDimNames(this.mode, 3)[0];
        } else if (this.mode.getTurbulenceModel().equals("k-omega_k")) {
            firstTurbName = cfdDimInfo.getDimNames(this.mode, 4)[0];
            secondTurbName = cfdDimInfo.getDimNames(this.mode, 5)[0];
        } else if (this.mode.getTurbulenceModel().equals("k-omega_logk")) {
            firstTurbName = cfdDimInfo.getDimNames(this.mode, 2)[0];
            secondTurbName = cfdDimInfo.getDimNames(this.mode, 5)[0];
        }
        if (!this.mode.getTwophase().equals("Off")) {
            if (this.conservative) {
                firstPhaseName = cfdDimInfo.getDimNames(this.mode, 7)[0];
            } else {
                firstPhaseName = cfdDimInfo.getDimNames(this.mode, 23)[0];
                secondPhaseName = cfdDimInfo.getDimNames(this.mode, 23)[1];
            }
        }
        String levelSetName = cfdDimInfo.getDimNames(this.mode, this.getLevelSetIndex())[0];
        if (this.mode.getProp("interfacial") != null && this.mode.getProp("interfacial").equals("on")) {
            interfaceName = cfdDimInfo.getDimNames(this.mode, 11)[0];
        }
        String firstPhaseShape = null;
        String secondPhaseShape = null;
        String levelSetShape = null;
        String interfaceShape = null;
        // Three element families follow: plain Lagrange-style pairs, the split p2p1p0 pair, and
        // the bubble-enriched p1bp1, p2bp1 and p2bp-1.
        if (!str.equals("p1bp1") && !str.equals("p2bp1") && !str.equals("p2bp-1")) {
            if (str.equals("p2p1p0")) {
                if (primaryNames.length > 0) {
                    shapes = new String[primaryNames.length + 2];
                    for (int i = 0; i < primaryNames.length; ++i) {
                        shapes[i] = new StringBuffer("shlag(").append(elemOrder).append(",'").append(primaryNames[i]).append("')").toString();
                    }
                    // p2p1p0 splits the secondary field in two: a linear Lagrange part and a
                    // discontinuous part of order velocityOrder - 1, which is 0 here since
                    // velocityOrder is 1.
                    shapes[primaryNames.length] = new StringBuffer("shlag(1,'").append(secondaryName).append(firstSuffix).append("')").toString();
                    shapes[primaryNames.length + 1] = new StringBuffer("shdisc(").append(this.sDim).append(",").append(velocityOrder - 1).append(",'").append(secondaryName).append(secondSuffix).append("')").toString();
                    turbShapes[0] = new StringBuffer("shlag(").append(elemOrder).append(",'").append(firstTurbName).append("')").toString();
                    turbShapes[1] = new StringBuffer("shlag(").append(elemOrder).append(",'").append(secondTurbName).append("')").toString();
                }
                firstPhaseShape = new StringBuffer("shlag(").append(elemOrder).append(",'").append(firstPhaseName).append("')").toString();
                secondPhaseShape = new StringBuffer("shlag(").append(elemOrder).append(",'").append(secondPhaseName).append("')").toString();
                levelSetShape = new StringBuffer("shlag(").append(elemOrder).append(",'").append(levelSetName).append("')").toString();
                interfaceShape = new StringBuffer("shlag(").append(elemOrder).append(",'").append(interfaceName).append("')").toString();
            } else {
                if (primaryNames.length > 0) {
                    shapes = new String[primaryNames.length + 1];
                    for (int i = 0; i < primaryNames.length; ++i) {
                        shapes[i] = new StringBuffer("shlag(").append(elemOrder).append(",'").append(primaryNames[i]).append("')").toString();
                    }
                    // p2p0 and p2p-1 use a discontinuous secondary shape, of order 0 and 1
                    // respectively; the others use Lagrange shapes of velocityOrder.
                    if (str.equals("p2p0") || str.equals("p2p-1")) {
                        shapes[primaryNames.length] = new StringBuffer("shdisc(").append(this.sDim).append(",").append(velocityOrder).append(",'").append(secondaryName).append("')").toString();
                    } else {
                        shapes[primaryNames.length] = new StringBuffer("shlag(").append(velocityOrder).append(",'").append(secondaryName).append("')").toString();
                    }
                    turbShapes[0] = new StringBuffer("shlag(").append(elemOrder).append(",'").append(firstTurbName).append("')").toString();
                    turbShapes[1] = new StringBuffer("shlag(").append(elemOrder).append(",'").append(secondTurbName).append("')").toString();
                }
                firstPhaseShape = new StringBuffer("shlag(").append(elemOrder).append(",'").append(firstPhaseName).append("')").toString();
                secondPhaseShape = new StringBuffer("shlag(").append(elemOrder).append(",'").append(secondPhaseName).append("')").toString();
                levelSetShape = new StringBuffer("shlag(").append(elemOrder).append(",'").append(levelSetName).append("')").toString();
                interfaceShape = new StringBuffer("shlag(").append(elemOrder).append(",'").append(interfaceName).append("')").toString();
            }
        } else {
            if (primaryNames.length > 0) {
                // Layout is n linear parts, then the secondary shape, then n bubble parts, where n
                // is the primary name count.
                shapes = new String[2 * primaryNames.length + 1];
            }
            if (str.equals("p1bp1")) {
                for (int i = 0; i < primaryNames.length; ++i) {
                    // elemOrder is sDim + 1 for bubble elements, so p1bp1 gets Lagrange order 1
                    // here, and below p2bp1 and p2bp-1 get order 2.
                    shapes[i] = new StringBuffer("shlag(").append(elemOrder - this.sDim).append(",'").append(primaryNames[i]).append(linSuffix).append("')").toString();
                }
                firstPhaseShape = new StringBuffer("shlag(").append(elemOrder - this.sDim).append(",'").append(firstPhaseName).append("')").toString();
                secondPhaseShape = new StringBuffer("shlag(").append(elemOrder - this.sDim).append(",'").append(secondPhaseName).append("')").toString();
                turbShapes[0] = new StringBuffer("shlag(").append(elemOrder - this.sDim).append(",'").append(firstTurbName).append("')").toString();
                turbShapes[1] = new StringBuffer("shlag(").append(elemOrder - this.sDim).append(",'").append(secondTurbName).append("')").toString();
                levelSetShape = new StringBuffer("shlag(").append(elemOrder - this.sDim).append(",'").append(levelSetName).append("')").toString();
                interfaceShape = new StringBuffer("shlag(").append(elemOrder - this.sDim).append(",'").append(interfaceName).append("')").toString();
            } else {
                for (int i = 0; i < primaryNames.length; ++i) {
                    shapes[i] = new StringBuffer("shlag(").append(elemOrder - (this.sDim - 1)).append(",'").append(primaryNames[i]).append(linSuffix).append("')").toString();
                }
                firstPhaseShape = new StringBuffer("shlag(").append(elemOrder - (this.sDim - 1)).append(",'").append(firstPhaseName).append("')").toString();
                secondPhaseShape = new StringBuffer("shlag(").append(elemOrder - (this.sDim - 1)).append(",'").append(secondPhaseName).append("')").toString();
                turbShapes[0] = new StringBuffer("shlag(").append(elemOrder - (this.sDim - 1)).append(",'").append(firstTurbName).append("')").toString();
                turbShapes[1] = new StringBuffer("shlag(").append(elemOrder - (this.sDim - 1)).append(",'").append(secondTurbName).append("')").toString();
                levelSetShape = new StringBuffer("shlag(").append(elemOrder - (this.sDim - 1)).append(",'").append(levelSetName).append("')").toString();
                interfaceShape = new StringBuffer("shlag(").append(elemOrder - (this.sDim - 1)).append(",'").append(interfaceName).append("')").toString();
            }
            if (primaryNames.length > 0) {
                if (str.equals("p2bp-1")) {
                    shapes[primaryNames.length] = new StringBuffer("shdisc(").append(this.sDim).append(",").append(velocityOrder).append(",'").append(secondaryName).append("')").toString();
                } else {
                    shapes[primaryNames.length] = new StringBuffer("shlag(").append(velocityOrder).append(",'").append(secondaryName).append("')").toString();
                }
                for (int i = 0; i < primaryNames.length; ++i) {
                    shapes[i + primaryNames.length + 1] = new StringBuffer("shbub(").append(this.sDim).append(",'").append(primaryNames[i]).append(bubbleSuffix).append("')").toString();
                }
            }
        }
        // Turbulence shapes go after the flow shapes, in the same order as the turbulence slots in
        // getGPOrder.
        if (this.mode.getTurbulenceModel().equals("k-epsilon") || this.mode.getTurbulenceModel().startsWith("k-omega")) {
            String[] withFirst = FlStringUtil.addString(shapes, turbShapes[0], shapes.length);
            shapes = FlStringUtil.addString(withFirst, turbShapes[1], withFirst.length);
        }
        if (!this.mode.getTwophase().equals("Off")) {
            // As in getGPOrder, the "init_time" analysis gets only the phase-field shapes, one or
            // two by formulation.
            if (this.mode.getAnalysisProp() != null && this.mode.getAnalysisProp().equals("init_time")) {
                if (this.conservative) {
                    return new String[]{firstPhaseShape};
                }
                return new String[]{firstPhaseShape, secondPhaseShape};
            }
            if (this.conservative) {
                shapes = FlStringUtil.addString(shapes, firstPhaseShape, shapes.length);
            } else {
                String[] withFirst = FlStringUtil.addString(shapes, firstPhaseShape, shapes.length);
                shapes = FlStringUtil.addString(withFirst, secondPhaseShape, withFirst.length);
            }
        }
        if (this.mode.getProp("interfacial") != null) {
            // Unlike the other calls, which pass the current length to append, this one passes
            // nSDims + 1, so the level-set shape is placed by that index instead of at the end.
            shapes = FlStringUtil.addString(shapes, levelSetShape, this.mode.getNSDims() + 1);
        }
        if (this.mode.getProp("interfacial") != null && this.mode.getProp("interfacial").equals("on")) {
            shapes = FlStringUtil.addString(shapes, interfaceShape, shapes.length);
        }
        return shapes;
    }

    protected int getElemOrder(String str) {
        int index = FlStringUtil.indexOf(this.shortDescr, str);
        // Lagrange pairs give 1, 2, 3; bubble elements give sDim + 1 (3 in 2D, 4 in 3D); the rest
        // give 2.
        if (index <= 2) {
            return index + 1;
        }
        if (str.equals("p1bp1") || str.equals("p2bp1") || str.equals("p2bp-1")) {
            return this.sDim + 1;
        }
        return 2;
    }

    protected int getVelocityOrder(String str) {
        int index = FlStringUtil.indexOf(this.shortDescr, str);
        // Only Lagp2p1 (1) and Lagp3p2 (2) return their index; Lag1 falls through and gets 1 like
        // most other elements, and p2p0 gets 0.
        if (index != 0 & index <= 2) {
            return index;
        }
        if (str.equals("p2p0")) {
            return 0;
        }
        return 1;
    }

    /**
     * Same as getElemOrder except that bubble elements report their Lagrange order (p1bp1 1, p2bp1
     * and p2bp-1 2) instead of sDim + 1; it sets the orders of the turbulence, phase, level-set
     * and slip fields.
     */
    private int getFlowOrder(String str) {
        int index = FlStringUtil.indexOf(this.shortDescr, str);
        if (index <= 2) {
            return index + 1;
        }
        if (str.equals("p1bp1")) {
            return 1;
        }
        return 2;
    }
}
