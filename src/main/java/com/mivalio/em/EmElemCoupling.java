/*
 * Describes the element choices for coupling two modes, keyed by the two modes' classes. The
 * constructor builds parallel lists of long and short element descriptions. In 3D these are vector
 * elements; otherwise they are Lagrange elements, with extra paired T2J1 entries when the second
 * mode is a module. getElemInfo exposes these lists. getMappedShortDescr turns a chosen short
 * description into the name each mode uses, and addNamedIndGroups adds a default group whose Q
 * coefficient comes from the second mode's assignments.
 */
package com.mivalio.em;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsCplElemInfo;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.util.FlStringList;

public class EmElemCoupling extends MultiphysicsCpl {

    protected ApplMode mainMode;
    protected int mainIndex = 0;
    protected int secondIndex = 1;

    protected int nsDims;

    /**
     * Built in parallel, so entry i of descriptions matches entry i of shortDescriptions. In 3D
     * with a module both lists have 5 entries, and in 2D with a module both have 7.
     */
    protected String[] descriptions, shortDescriptions;


    public EmElemCoupling(ApplMode mainMode, ApplMode secondMode, 
                          String harmDesc) {
      this(mainMode, secondMode, harmDesc, "");
    }

    public EmElemCoupling(ApplMode mainMode, ApplMode secondMode, 
                          String harmDesc, String propList) {
        // The class array puts secondMode's class first and mainMode's class second.
        super(new Class[]{secondMode.getClass(), mainMode.getClass()}, harmDesc);
        nsDims = mainMode.getNSDims();
        FlStringList descr = new FlStringList();
        FlStringList shDescr = new FlStringList();
        // Only the exact string 3D selects vector elements. Any other value takes the Lagrange
        // branch.
        if (harmDesc.equals("3D")) {
            if (secondMode.isModule()) {
              descr.addAll(new String[] {"Vector_E1_Lagrange_T2_J1",
                              "Vector_E2_Lagrange_T2_J1"});
              shDescr.addAll(new String[] {"Vec1ET2J1", "Vec2ET2J1"});
            }
            else {
                descr.add("Vector_E1_Lagrange_T2");
                shDescr.add("Vec1ET2");
            }
            descr.addAll(new String[] {"Vector_Lagrange_Linear",
                            "Vector_Lagrange_Quadratic",
                            "Vector_Lagrange_Cubic"});
            shDescr.addAll(new String[] {"Vec1_lag1", "Vec2_lag2", "Vec3_lag3"});
        }
        else {
          // With 2D the z-component names are used, and any other value uses the phidr names. A
          // propList other than TEH or TMH, including the empty default, gives the combined E and
          // H pair.
          boolean isEz = harmDesc.equals("2D");
          if (secondMode.isModule()) {
            if (propList.equals("TEH"))  {
              descr.addAll(new String[] { isEz ? "Lagrange_Ez1_T2_J1" : "Lagrange_Ephidr1_T2_J1",
                                     isEz ? "Lagrange_Ez2_T2_J1" : "Lagrange_Ephidr2_T2_J1"
              });
              shDescr.addAll(new String[] { isEz ? "Lag1ET2J1" : "Lag1EdrT2J1",
                                       isEz ? "Lag2ET2J1" : "Lag2EdrT2J1"
              });
            }
            else if (propList.equals("TMH"))  {
              descr.addAll(new String[] { isEz ?  "Lagrange_Hz1_T2_J1" : "Lagrange_Hphidr1_T2_J1",
                                     isEz ?  "Lagrange_Hz2_T2_J1" : "Lagrange_Hphidr2_T2_J1"

              });
              shDescr.addAll(new String[] { isEz ? "Lag1HT2J1" : "Lag1HdrT2J1",
                                       isEz ? "Lag2HT2J1" : "Lag2HdrT2J1"
              });
            }
            else {
              descr.addAll(new String[] { isEz ?
                                     "Lagrange_Ez1_Hz1_T2_J1" : "Lagrange_Ephidr1_Hphidr1_T2_J1",
                                     isEz ?
                                     "Lagrange_Ez2_Hz2_T2_J1" : "Lagrange_Ephidr2_Hphidr2_T2_J1"
              });
              shDescr.addAll(new String[] { isEz ? "Lag1EHT2J1" : "Lag1EHdrT2J1",
                                       isEz ? "Lag2EHT2J1" : "Lag2EHdrT2J1"
              });
            }
          }
          descr.addAll(new String[] {"Lagrange_Linear",
                                "Lagrange_Quadratic",
                                "Lagrange_Cubic",
                                "Lagrange_Quartic",
                                "Lagrange_Quintic"});
          shDescr.addAll(new String[] {"Lag1", "Lag2", "Lag3", "Lag4", "Lag5"});
        }

        descriptions = descr.toArray();
        shortDescriptions = shDescr.toArray();

        this.mainMode = secondMode;
    }


    public ElemInfo getElemInfo() {
        return new MultiphysicsCplElemInfo() {
            public String[] getDescriptions() {
                return descriptions;
            }
            public String[] getShortDescr() {
                return shortDescriptions;
            }
            public String getDefault() {
                // Uses index 0 when mainMode has more than two space dims, else index 1. In 3D
                // without a module that gives Vec1ET2, and in 2D without a module it gives Lag2.
                return shortDescriptions[mainMode.getNSDims() > 2 ? 0 : 1];
            }
        };
    }


    /**
     * For the main index, T2J1 must be tested before 1ET2, because Vec1ET2J1 contains both and
     * must map to LagT2J1. Vec1ET2 maps to Lag2, and Vec2_lag2 becomes lag2 and then Lag2. For the
     * other mode, Lag1EHT2J1 becomes Lag1. Every description built here has at least four
     * characters, so the substring call is in range.
     */
    public String getMappedShortDescr(int curModeIndex, String descr) {
        if (curModeIndex == mainIndex) {
            if (descr.indexOf("T2J1") > 0) {
                return "LagT2J1";
            }
            else if (descr.indexOf("1ET2") > 0) {
                return "Lag2";
            }
            else if (descr.indexOf("Vec") >= 0) {
                // "VecN_lagN" -> "LagN"
                return descr.substring(5).replace('l', 'L');
            }
            else {
                // Plain Lagrange names such as Lag3 pass through unchanged.
                return descr;
            }
        }
        else {
            // Keep only the first four characters
            return descr.substring(0, 4);
        }
    }


    public void addNamedIndGroups(int curModeIndex, ApplEqu equ, ApplMode[] amds) {
        // Acts only on the main mode's equation whose element dimension equals that mode's maximum
        // space dimension.
        if (curModeIndex == mainIndex && equ.getEDim() == amds[curModeIndex].getSDimMax()) {
            // Casting to RfApplMode throws ClassCastException if the second mode is of another
            // type. When that mode is harmonic, the expression is the assignment of Qav, then a
            // plus sign, then the assignment of Qmav. Otherwise it is the assignment of Q alone.
            String weak = amds[secondIndex].getAssign("Q" + 
           (((RfApplMode)amds[secondIndex]).isHarmonic() ? "av" : "")

            )+ (((RfApplMode)amds[secondIndex]).isHarmonic()
                        ? ("+" + amds[secondIndex].getAssign("Qmav")) : "");
            // The new group index is used to set both the group's name and its Q coefficient.
            int grp = equ.addDefaultIndGroup();
            equ.get("name").get(grp).set("default");
	    equ.get("Q").get(grp).set(weak);
        }
    }


}
