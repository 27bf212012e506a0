/*
 * Supplies the acoustics element choices: parallel short names and long descriptions for Lagrange
 * or ultraweak elements, picked by the mode's ultraweak flag and its number of space dimensions.
 * Both arrays are built once in the constructor; the getAll methods rebuild the lists from the
 * mode's "analysis" property and axisymmetry. The order parsed from the end of a short name drives
 * the point orders and the shape strings. Ultraweak names give fixed point orders instead.
 */
package com.mivalio.aco;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class AcoElemInfo extends ElemInfo {

  /**
   * Index-aligned arrays: entry i of shortDescr is the short name for entry i of descr, so both
   * builders must add entries in the same order.
   */
  private final String[] shortDescr, descr;
  private int nsDims;
  private ApplMode applMode;
  private boolean axisymmetric;

  public AcoElemInfo(ApplMode am) {
    this.applMode = am;
    // Must be set before the build calls below, because both branch on nsDims.
    nsDims = am.getNSDims();
    axisymmetric = am.getSDim().isAxisymmetric();

    shortDescr = buildShortDescr(((AcoApplMode) am).isUW());
    descr = buildDescr(((AcoApplMode) am).isUW());
  }

  private String[] buildShortDescr(boolean UW) {
    FlStringList list;
    if (!UW) {
      list = new FlStringList();
      list.addAll(new String[]{"Lag1", "Lag2", "Lag3", "Lag4"});
      // Quintic is offered only below three dimensions, so 3D gives Lag1 to Lag4 and 1D or 2D adds
      // Lag5.
      if (nsDims < 3) list.add("Lag5");
    } else {
      list = new FlStringList();
      // One dimension gets a single ultraweak entry, while 2D and 3D get six entries with
      // different numbers.
      if (nsDims == 1) {
        list.addAll(new String[]{"Uwhelm2"});
      } else if (nsDims < 3) {
        list.addAll(new String[]{"Uwhelm15", "Uwhelm20", "Uwhelm25",
                       "Uwhelm30", "Uwhelm35", "Uwhelm40"});
      } else {
        list.addAll(new String[]{"Uwhelm12", "Uwhelm24", "Uwhelm30",
                       "Uwhelm32", "Uwhelm50", "Uwhelm72"});
      }
    }
    return list.toArray();
  }

  private String[] buildDescr(boolean UW) {
    FlStringList list;
    if (!UW) {
      list = new FlStringList();
      list.addAll(new String[]{"Lagrange_Linear", "Lagrange_Quadratic", "Lagrange_Cubic", "Lagrange_Quartic"});
      if (nsDims < 3) list.add("Lagrange_Quintic");
    } else {
      // UW
      if (nsDims == 1) {
        list = new FlStringList();
        list.addAll(new String[]{"Ultraweak_Helmholtz_x#2"});
      } else if (nsDims < 3) {
        list = new FlStringList();
        list.addAll(new String[]{"Ultraweak_Helmholtz_x#15", "Ultraweak_Helmholtz_x#20", 
                       "Ultraweak_Helmholtz_x#25", "Ultraweak_Helmholtz_x#30", 
                       "Ultraweak_Helmholtz_x#35", "Ultraweak_Helmholtz_x#40"});
      } else {
        // 3D
        list = new FlStringList();
        list.addAll(new String[]{"Ultraweak_Helmholtz_x#12", "Ultraweak_Helmholtz_x#24", 
                       "Ultraweak_Helmholtz_x#30", "Ultraweak_Helmholtz_x#32", 
                       "Ultraweak_Helmholtz_x#50", "Ultraweak_Helmholtz_x#72"});
      }
    }
    return list.toArray();
  }

  /**
   * Unlike getDescriptions, this reads the current analysis property on each call. Ultraweak
   * entries appear only for a harmonic analysis without axisymmetry, merged with the Lagrange
   * list.
   */
  public String[] getAllDescriptions() {
    if (applMode.getProp("analysis") != null && applMode.getProp("analysis").equals("harmonic") &&
                 !axisymmetric) {
      return FlStringUtil.merge(buildDescr(false), buildDescr(true));
    } else {
      return buildDescr(false);
    }
  }

  public String[] getAllShortDescr() {
    if ((applMode.getProp("analysis")) != null && (applMode.getProp("analysis").equals("harmonic")) &&
                 !axisymmetric) {
      // UW elements are available only for time-harmonic, non-axisymmetric problems.
      return (FlStringUtil.merge(buildShortDescr(false), buildShortDescr(true)));
    } else {
      return buildShortDescr(false);
    }
  }

  public String getDefault() {
    boolean UW = ((AcoApplMode) applMode).isUW();
    if (UW) {
      // For example 3D gives Uwhelm24, 1D gives Uwhelm2, and 2D gives Uwhelm20.
      return nsDims == 3 ? "Uwhelm24" : nsDims == 1 ? "Uwhelm2" : "Uwhelm20";
    } else return "Lag2";
  }

  public String[] getShortDescr() {
    return this.shortDescr;
  }

  public String[] getDescriptions() {
    return this.descr;
  }

  /**
   * Lagrange elements repeat the parsed order once per point, so Lag2 with np = 3 gives {2, 2, 2}.
   * Ultraweak names return the single-entry array {1}.
   */
  public int[] getCPOrder(String elem, int np) {
    if (elem.startsWith("Uwhelm")) {
      return new int[]{1};
    }
    int[] ordCP = new int[np];
    int cpOrd = parseOrder(elem);
    for (int i = 0; i < np; i++) ordCP[i] = cpOrd;
    return ordCP;
  }

  public int[] getGPOrder(String elem, int np) {
    if (elem.startsWith("Uwhelm")) {
      return new int[]{4};
    }
    int[] ordGP = new int[np];
    int order = parseOrder(elem);
    int gSc = 2;
    // The Gauss order is twice the element order, so Lag3 gives 6 for each point.
    for (int i = 0; i < np; i++) ordGP[i] = gSc * order;
    return ordGP;
  }

  public int[] getBndGPOrder(String elem, int nd) {
    if (elem.startsWith("Uwhelm")) {
      // Ultraweak boundaries use a fixed order of 30; other elements reuse the domain rule.
      return new int[]{30};
    } else {
      return getGPOrder(elem, nd);
    }
  }

  public String[] getShape(String elem, String[] names) {
    String[] shapes = new String[names.length];
    int order = parseOrder(elem);
    for (int i = 0; i < shapes.length; i++) {
      if (elem.startsWith("Lag")) {
        shapes[i] = "shlag(" + order + ",'" + names[i] + "')";
      } else if (elem.startsWith("Uwhelm")) {
        // The ultraweak shape string also carries the mode's assignment for "k", e.g.
        // shuwhelm(20,'p','<k>').
        shapes[i] = "shuwhelm(" + order + ",'" + names[i] + "','" + applMode.getAssign("k") + "')";
      }
    }
    return shapes;
  }

  /**
   * Reads the trailing digits: one for Lagrange and 1D ultraweak names (Lag4 gives 4, Uwhelm2
   * gives 2), two for other ultraweak names (Uwhelm15 gives 15).
   */
  protected int parseOrder(String elem) {
    int len = elem.length();
    if (elem.startsWith("Uwhelm")) {
      return nsDims == 1 ? Integer.parseInt(elem.substring(len - 1, len)) :
         Integer.parseInt(elem.substring(len - 2, len));
    } else {
      return Integer.parseInt(elem.substring(len - 1, len));
    }
  }

}
