/*
 * Describes three Lagrange element choices by short and long name, and derives from a chosen short
 * name an order used to build per-variable orders and shape strings. An element's order is its
 * position in the short-name array plus one. The last variable in every array built here gets one
 * order less unless the order is 1.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class LagrangeElemInfo extends ElemInfo {

    private final String[] shortDescrs;
    private final String[] descrs;

    /**
     * Set only by the ApplMode constructor; the no-argument constructor leaves it null.
     */
    protected ApplMode mode;


    public LagrangeElemInfo() {

        FlStringList shortDescrList = createShortDescrList();
        FlStringList descrList = createDescrList();

        this.shortDescrs = shortDescrList.toArray();
        this.descrs = descrList.toArray();
    }

    public LagrangeElemInfo(ApplMode e) {

        FlStringList shortDescrList = createShortDescrList();
        FlStringList descrList = createDescrList();

        this.shortDescrs = shortDescrList.toArray();
        this.descrs = descrList.toArray();

        this.mode = e;
    }

    private FlStringList createShortDescrList() {
        FlStringList shortDescrList = new FlStringList(5);

        shortDescrList.addAll(new String[] {"Lag1", "Lagp2p1", "Lagp3p2"});
        return shortDescrList;
    }

    private FlStringList createDescrList() {
        FlStringList descrList = new FlStringList(5);

        descrList.addAll(new String[] {"Lagrange_Linear", "Lagrange_p2-p1", "Lagrange_p3-p2"});
        return descrList;
    }

    public String getDefault() {
        return "Lagp2p1";
    }

    public String[] getShortDescr() {
        return shortDescrs;
    }

    public String[] getDescriptions() {
        return descrs;
    }

    /**
     * Example: "Lagp2p1" with maxDim 3 gives {2,2,1}, and "Lag1" gives {1,1,1}. When the order is
     * not 1, maxDim must be at least 1, or res[maxDim - 1] is out of range.
     */
    public int[] getCPOrder(String elemName, int maxDim) {
        int[] res = new int[maxDim];
        int elemOrder = getOrder(elemName);

        for (int i = 0; i < maxDim; i++) {
            res[i] = elemOrder;
        }

        // Last variable gets one order lower
        if (elemOrder != 1) {
            res[maxDim - 1] = elemOrder - 1;
        }
        return res;
    }

    public int[] getGPOrder(String elemName, int maxDim) {
        int[] res = new int[maxDim];
        int elemOrder = getOrder(elemName);

        for (int i = 0; i < maxDim; i++) {
            // Twice the element order per variable: "Lagp3p2" with maxDim 3 gives {6,6,4}.
            res[i] = 2 * elemOrder;
        }

        // Last variable gets one order lower
        if (elemOrder != 1) {
            res[maxDim - 1] = 2 * (elemOrder - 1);
        }
        return res;
    }

    public String[] getShape(String elemName, String[] dep) {
        String[] shapes = new String[dep.length];
        int elemOrder = getOrder(elemName);

        for (int i = 0; i < shapes.length; i++) {
            // For "Lagp2p1" and dep {u,v,p} this yields shlag(2,'u'), shlag(2,'v') and
            // shlag(1,'p').
            shapes[i] = "shlag(" + elemOrder + ",\'" + dep[i] + "\')";
        }

        // Last variable gets one order lower
        if (elemOrder != 1) {
            shapes[dep.length - 1] = "shlag(" + (elemOrder - 1) + ",\'" +
                    dep[dep.length - 1] + "\')";
        }
        return shapes;
    }

    protected int getOrder(String elem) {
        // Lag1 maps to 1, Lagp2p1 to 2 and Lagp3p2 to 3. The order of the array built in
        // createShortDescrList fixes this, so reordering it changes every derived order.
        return FlStringUtil.indexOf(shortDescrs, elem) + 1;
    }

}
