/*
 * Picks and describes finite elements for in-plane waves based on the current equation
 * formulation: vector elements for "TMT", vector elements with a Lagrange out-of-plane part for
 * "TETMT", and Lagrange elements otherwise. Tags are turned into orders, point orders and
 * shape-function strings, and older long-form tags are still accepted. Every query reads the
 * formulation from the shared InPlaneWaves, so its answers change when that formulation changes.
 */
package com.mivalio.em;

import com.mivalio.api.BackComp_ElemInfo;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

public class WaveElemInfo extends ElemInfo implements BackComp_ElemInfo {
    
    protected InPlaneWaves inPlaneWaves;
    protected static String[] vecShortNames = new String[]{"Vec1", "Vec2", "Vec3"};
    protected String[] vecNames = new String[]{"Vec"};
    private String[] vecDescriptions = new String[]{"Vector_Linear", "Vector_Quadratic", "Vector_Cubic"};
    protected static String[] vecLagShortNames = new String[]{"Vec1_lag1", "Vec2_lag2", "Vec3_lag3"};
    protected String[] vecLagNames = new String[]{"Vec_lag1", "Vec_lag2", "Vec_lag3", "Vec_lag4", "Vec_lag5"};
    private String[] vecLagDescriptions = new String[]{"Vector_Lagrange_Linear", "Vector_Lagrange_Quadratic", "Vector_Lagrange_Cubic"};
    protected static String[] lagShortNames = new String[]{"Lag1", "Lag2", "Lag3", "Lag4", "Lag5"};
    private String[] lagDescriptions = new String[]{"Lagrange_Linear", "Lagrange_Quadratic", "Lagrange_Cubic", "Lagrange_Quartic", "Lagrange_Quintic"};
    
    public WaveElemInfo(InPlaneWaves iplw) {
        inPlaneWaves = iplw;
    }
    
    public String getDefault() {
        return chooseDefault(null);
    }
    
    public String defaultAtImport(ModelImporter m) {
        return chooseDefault(m);
    }
    
    /**
     * Files at most 3.1, or 3.2 before build 233, get the older long-form tags.
     */
    private String chooseDefault(ModelImporter m) {
        String fmST = inPlaneWaves.getEquationFormulation();
        boolean fl31 = false;
        if (m != null) {
            FlVersion fv = m.getMivalioVersion();
            if (fv != null) {
                fl31 = fv.isMivalio31Orolder() || fv.isMivalio32() && fv.build() < 233;
            }
        }
        if (fmST.equals("TMT")) {
            return fl31 ? "Vec" : "Vec2";
        }
        if (fmST.equals("TETMT")) {
            return fl31 ? "Vec_lag2" : "Vec2_lag2";
        }
        return "Lag2";
    }
    
    public String[] getShortDescr() {
        String fmST = inPlaneWaves.getEquationFormulation();
        if (fmST.equals("TMT")) {
            return WaveElemInfo.vecShortNames;
        }
        if (fmST.equals("TETMT")) {
            return WaveElemInfo.vecLagShortNames;
        }
        return WaveElemInfo.lagShortNames;
    }
    
    public String[] getDescriptions() {
        String fmST = inPlaneWaves.getEquationFormulation();
        if (fmST.equals("TMT")) {
            return vecDescriptions;
        }
        if (fmST.equals("TETMT")) {
            return vecLagDescriptions;
        }
        return lagDescriptions;
    }
    
    public String[] getAllDescriptions() {
        return FlStringUtil.merge(vecDescriptions, FlStringUtil.merge(vecLagDescriptions, lagDescriptions));
    }
    
    public String[] getAllShortDescr() {
        return FlStringUtil.merge(WaveElemInfo.vecShortNames, FlStringUtil.merge(WaveElemInfo.vecLagShortNames, WaveElemInfo.lagShortNames));
    }
    
    /**
     * Each of the n components gets the element order. In "TETMT" the out-of-plane component gets
     * the Lagrange order instead. For "Vec_lag3" that is order 1 everywhere except 3 out of plane.
     */
    public int[] getCPOrder(String tag, int n) {
        int[] cpOrder = new int[n];
        String fmST = inPlaneWaves.getEquationFormulation();
        int o = getOrderIndex(tag);
        int ol = getLagIndex(tag);
        for (int j = 0; j < n; j++) {
            cpOrder[j] = o;
        }
        if (fmST.equals("TETMT")) {
            cpOrder[inPlaneWaves.getSDim().outOfPlaneIndex()] = ol;
        }
        return cpOrder;
    }
    
    /**
     * These use the same orders as getCPOrder, doubled, so "Vec_lag3" gives 2 in plane and 6 out
     * of plane.
     */
    public int[] getGPOrder(String tag, int n) {
        int[] gpOrder = new int[n];
        int o = getOrderIndex(tag);
        int ol = getLagIndex(tag);
        String fmST = inPlaneWaves.getEquationFormulation();
        for (int j = 0; j < n; j++) {
            gpOrder[j] = o * 2;
        }
        if (fmST.equals("TETMT")) {
            gpOrder[inPlaneWaves.getSDim().outOfPlaneIndex()] = 2 * ol;
        }
        return gpOrder;
    }
    
    /**
     * Vector tags pair a curl shape, or shvec for the older "Vec", over the first in-plane-count
     * names with a Lagrange shape on the last name. Vector-Lagrange tags use the names at the
     * in-plane indices, add a Lagrange shape of order ordlag on the out-of-plane name, and add one
     * on the last name. Any other tag gives one Lagrange shape per name, so "Lag2" with x, y gives
     * shlag(2,'x') and shlag(2,'y').
     */
    public String[] getShape(String tag, String[] allsd) {
        int order = getOrderIndex(tag);
        int ordlag = getLagIndex(tag);
        FlStringList s = new FlStringList();
        int bp = inPlaneWaves.getSDim().outOfPlaneIndex();
        int[] plane = inPlaneWaves.getSDim().inPlaneIndices();
        if (FlStringUtil.contains(FlStringUtil.merge(WaveElemInfo.vecShortNames, vecNames), tag)) {
            String sl = "";
            for (int j = 0; j < plane.length; j++) {
                sl = sl + ",'" + allsd[j] + "'";
            }
            if (tag.equals("Vec")) {
                s.addAll(new String[]{"shvec({" + sl.substring(1) + "})"});
            } else {
                s.addAll(new String[]{"shcurl(" + order + ",{" + sl.substring(1) + "})"});
            }
            s.add("shlag(" + order + ",'" + allsd[allsd.length - 1] + "')");
        } else if (FlStringUtil.contains(FlStringUtil.merge(WaveElemInfo.vecLagShortNames, vecLagNames), tag)) {
            String sl = "";
            for (int j = 0; j < inPlaneWaves.getNSDims(); j++) {
                sl = sl + ",'" + allsd[plane[j]] + "'";
            }
            if (FlStringUtil.contains(vecLagNames, tag)) {
                s.add("shvec({" + sl.substring(1) + "})");
            } else {
                s.add("shcurl(" + order + ",{" + sl.substring(1) + "})");
            }
            s.add("shlag(" + ordlag + ",'" + allsd[bp] + "')");
            s.add("shlag(" + order + ",'" + allsd[allsd.length - 1] + "')");
        } else {
            for (int j = 0; j < allsd.length; j++) {
                s.add("shlag(" + order + ",'" + allsd[j] + "')");
            }
        }
        return s.toArray();
    }
    
    /**
     * Only the older long-form tags of the current formulation are added to the inherited values.
     */
    public String[] allowedValues() {
        String fmST = inPlaneWaves.getEquationFormulation();
        if (fmST.equals("TMT")) {
            return FlStringUtil.merge(super.allowedValues(), vecNames);
        }
        if (fmST.equals("TETMT")) {
            return FlStringUtil.merge(super.allowedValues(), vecLagNames);
        }
        return super.allowedValues();
    }
    
    /**
     * This ignores the formulation and lists every short and long-form tag.
     */
    public String[] allAllowedValues() {
        return FlStringUtil.merge(getAllShortDescr(), FlStringUtil.merge(vecNames, vecLagNames));
    }
    
    /**
     * Long-form tags are order 1. Other tags take their 1-based position in the current
     * formulation's short names, so "Vec2_lag2" under "TETMT" gives 2.
     */
    protected int getOrderIndex(String tag) {
        return FlStringUtil.contains(FlStringUtil.merge(vecNames, vecLagNames), tag) ? 1 : (FlStringUtil.indexOf(this.getShortDescr(), tag) + 1);
    }
    
    /**
     * Only long-form vector-Lagrange tags carry their own Lagrange order, which is their 1-based
     * position, so "Vec_lag3" gives 3. Other tags fall back to getOrderIndex, so "Vec2_lag2" gives
     * 2.
     */
    protected int getLagIndex(String tag) {
        int order = FlStringUtil.indexOfIgnoreCase(vecLagNames, tag) + 1;
        if (order < 1) {
            return getOrderIndex(tag);
        }
        return order;
    }
}
