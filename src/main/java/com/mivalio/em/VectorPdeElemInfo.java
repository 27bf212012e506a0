/*
 * Describes the vector element choices for a vector PDE: linear, quadratic and cubic "Vec1" to
 * "Vec3", plus the older tag "Vec". When the model is imported, the default element depends on the
 * file's version, and each tag is turned into shape-function expressions over the given names.
 */
package com.mivalio.em;

import com.mivalio.api.BackComp_ElemInfo;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

public class VectorPdeElemInfo extends FlPDE_ElemInfo implements BackComp_ElemInfo {
    
    private final String[] vecShortNames = new String[]{"Vec1", "Vec2", "Vec3"};
    private final String[] vecDescriptions = new String[]{"Vector_Linear", "Vector_Quadratic", "Vector_Cubic"};
    
    public VectorPdeElemInfo() {
    }
    
    public String[] getShortDescr() {
        return vecShortNames;
    }
    
    public String[] getDescriptions() {
        return vecDescriptions;
    }
    
    public String getDefault() {
        return chooseDefault(null);
    }
    
    public String defaultAtImport(ModelImporter m) {
        return chooseDefault(m);
    }
    
    /**
     * The checks run in order, and the second also matches the versions caught by the first. Files
     * at most 3.1, or 3.2 before build 233, get "Vec". Other files up to 3.2, or 3.3 before build
     * 462, get "Vec1". New models get "Vec2".
     */
    private String chooseDefault(ModelImporter m) {
        if (m != null) {
            FlVersion fv = m.getMivalioVersion();
            if (fv != null && (fv.isMivalio31Orolder() || fv.isMivalio32() && fv.build() < 233)) {
                return "Vec";
            }
            if (fv != null && (fv.isMivalio32OrOlder() || fv.isMivalio33() && fv.build() < 462)) {
                return this.vecShortNames[0];
            }
        }
        return this.vecShortNames[1];
    }
    
    /**
     * allsd needs at least three names. The first three become the vector shape, and a fourth, if
     * present, gets a Lagrange shape of the same order. For "Vec" with a, b, c the result is
     * shvec({'a','b','c'}), because shvec takes no order.
     */
    public String[] getShape(String tag, String[] allsd) {
        int order = getOrder(tag);
        String sl = "";
        for (int j = 0; j < 3; j++) {
            sl = sl + ",'" + allsd[j] + "'";
        }
        String ikt = tag.equals("Vec") ? "shvec" : "shcurl";
        if (allsd.length == 3) {
            return new String[]{ikt + "(" + (ikt.equals("shvec") ? "" : order + ",") + "{" + sl.substring(1) + "})"};
        }
        return new String[]{ikt + "(" + (ikt.equals("shvec") ? "" : order + ",") + "{" + sl.substring(1) + "})", "shlag(" + order + ",'" + allsd[3] + "')"};
    }
    
    /**
     * The older tag "Vec" is first order; other tags use the inherited order.
     */
    protected int getOrder(String tag) {
        if (tag.equals("Vec")) {
            return 1;
        }
        return super.getOrder(tag);
    }
    
    /**
     * "Vec" is accepted as a value so older models still resolve, but it is not offered in
     * getShortDescr.
     */
    public String[] allowedValues() {
        return FlStringUtil.merge(super.allowedValues(), new String[]{"Vec"});
    }
    
    public String[] allAllowedValues() {
        return this.allowedValues();
    }
}
