/*
 * Maps numbered variable groups of a flow application mode to their names, and to their positions
 * in the mode's variable list, in an equation's variable list, or in the weak-constraint
 * property's variables. getDimNames and getWeakDimNames read names from a name array. The position
 * is the space dimension count plus an offset that grows with each optional property present, such
 * as swirl, slip or a turbulence model. The index methods call these name methods and look each
 * name up with FlStringUtil.indexOf, so their results follow the same offset rules. The class
 * keeps no state between calls.
 */
package com.mivalio.cfd;

import com.mivalio.util.FlStringUtil;

public class CfdDimInfo {
    public CfdDimInfo() {
    }

    /**
     * Returns the names for group type from appl.getDim(), and an empty array for unhandled types.
     * Positions after the first nsd entries shift right by one for each optional property found,
     * so adding or removing a property ahead of a group changes which name is read.
     */
    public String[] getDimNames(CfdApplMode appl, int type) {
        String[] ret = new String[0];
        int nsd = appl.getNSDims();
        String[] dim = appl.getDim();
        int offset = 0;
        switch (type) {
            case 0:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                // Sized nsd+1 when swirl is "On"; with nsd 2 this yields three names, the third
                // being dim[2].
                ret = new String[
                        appl.getSwirl().equals("On") ?
                        nsd + 1 : nsd];
                for (int i = 0; i < nsd; i++) {
                    ret[i] = dim[i];
                }
                if (appl.getSwirl().equals("On")) {
                    ret[2] = dim[2];
                }
                return ret;
            case 1:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                // With nsd 2 and a swirl property present, offset is 1 and the name read is
                // dim[3].
                ret = new String[] {
                      dim[nsd + offset]};
                return ret;
            case 2:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                if (appl.getProp("interfacial") != null) {
                    offset++;
                }
                if (appl.getProp("slip") != null) {
                    offset++;
                }
                // Swirl, interfacial and slip each add one; with nsd 2 and swirl and slip present,
                // offset is 2 and the name is dim[5].
                ret = new String[] {
                      dim[nsd + offset + 1]};
                return ret;
            case 3:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                if (appl.getProp("interfacial") != null) {
                    offset++;
                }
                if (appl.getProp("slip") != null) {
                    offset++;
                }
                // Same offsets as type 2 but one slot further, so with nsd 2 and none of those
                // properties it reads dim[4].
                ret = new String[] {
                      dim[nsd + offset + 2]};
                return ret;
            case 4:
                // A fixed name not taken from the list, which is why the index methods return -1
                // for this type.
                ret = new String[] {"k"};
                return ret;
            case 5:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                // Only swirl shifts this group, and it reads three slots past nsd plus the offset,
                // e.g. dim[5] for nsd 2 without swirl.
                ret = new String[] {
                      dim[nsd + offset + 3]};
                return ret;
            case 6:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                // Returns nsd consecutive names starting at nsd+offset+1, where a turbulence model
                // adds 3 and two-phase adds 2; with nsd 2 and only turbmodel, offset is 3 and the
                // names are dim[6] and dim[7].
                ret = new String[nsd];
                if (appl.getProp("turbmodel") != null) {
                    offset += 3;
                }
                if (appl.getProp("twophase") != null) {
                    offset += 2;
                }
                for (int i = 0; i < nsd; i++) {
                    ret[i] = dim[nsd + offset + i + 1];
                }
                return ret;
            case 7:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                if (appl.getProp("turbmodel") != null) {
                    offset += 3;
                }
                // With nsd 3, swirl absent and turbmodel present, offset 3 gives dim[7].
                ret = new String[] {
                      dim[nsd + offset + 1]};
                return ret;
            case 10:
                // Types 10 and 12 both read the slot just after the nsd space names, with no
                // offset.
                ret = new String[] {
                      dim[nsd + 1]};
                return ret;
            case 11:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                // This unconditional step puts type 11 at least one slot further along; with nsd 2
                // and no properties it reads dim[4].
                offset++;
                if (appl.getProp("turbmodel") != null) {
                    offset += 2;
                }
                if (appl.getProp("slip") != null) {
                    offset++;
                }
                ret = new String[] {
                      dim[nsd + offset + 1]};
                return ret;
            case 12:
                ret = new String[] {
                      dim[nsd + 1]};
                return ret;
            case 13:
                ret = new String[] {
                      dim[nsd + 2]};
                return ret;
            case 23:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                if (appl.getProp("turbmodel") != null) {
                    offset += 3;
                }
                // Two adjacent names after the swirl and turbulence offset; with nsd 2 and neither
                // property these are dim[3] and dim[4].
                ret = new String[] {
                      dim[nsd + offset + 1], dim[nsd + offset + 2]};
                return ret;
            case 50:
                // Not read from the list: the name assigned to "Pinl" in the application mode.
                ret = new String[] {
                      appl.getAssign("Pinl")};
                return ret;
            case 55:
                // Builds nsd names from the assigned name of "lm" plus each space-dimension name,
                // so sDimCompute must return at least nsd entries.
                String[] sDimNames = appl.getSDim().sDimCompute();
                ret = new String[nsd];
                for (int i = 0; i < nsd; i++) {
                    ret[i] = appl.getAssign("lm" + sDimNames[i]);
                }
                return ret;
        }
        return ret;
    }

    /**
     * Same group numbering as getDimNames, but names come from the weak-constraint property's own
     * list. Each non-space slot is read one place lower than in getDimNames, e.g. type 2 reads
     * dim[nsd+offset] instead of dim[nsd+offset+1]. Only swirl, plus turbmodel for types 7 and 23,
     * shifts the offset.
     */
    public String[] getWeakDimNames(NavierStokes appl, int type) {
        String[] ret = new String[0];
        // Checked before any names are read, so a property set to "off" yields an empty array for
        // every type.
        if (appl.getProp("weakconstr").get().equals("off")) {
            return ret;
        }
        int nsd = appl.getNSDims();
        String[] dim = (appl.getProp("weakconstr")).getDim(appl);
        int offset = 0;
        switch (type) {
            case 0:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                ret = new String[
                        appl.getSwirl().equals("On") ?
                        nsd + 1 : nsd];
                for (int i = 0; i < nsd; i++) {
                    ret[i] = dim[i];
                }
                if (appl.getSwirl().equals("On")) {
                    ret[2] = dim[2];
                }
                return ret;
            case 2:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                ret = new String[] {
                      dim[nsd + offset]};
                return ret;
            case 3:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                ret = new String[] {
                      dim[nsd + offset + 1]};
                return ret;
            case 5:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                ret = new String[] {
                      dim[nsd + offset + 2]};
                return ret;
            case 7:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                if (appl.getProp("turbmodel") != null) {
                    offset += 3;
                }
                ret = new String[] {
                      dim[nsd + offset]};
                return ret;
            case 23:
                if (appl.getProp("swirl") != null) {
                    offset++;
                }
                if (appl.getProp("turbmodel") != null) {
                    offset += 3;
                }
                ret = new String[] {
                      dim[nsd + offset], dim[nsd + offset + 1]};
                return ret;
            default:
        }
        return ret;
    }

    /**
     * Converts names from getDimNames into positions within appl.getDim(). Types 10 to 13, 50 and
     * 55 are not handled here and give an empty array; getEquIndices looks them up against an
     * equation's list instead.
     */
    public int[] getDimIndices(NavierStokes appl, int type) {
        int[] ret = new int[0];
        int nsd = appl.getNSDims();
        String[] dim = appl.getDim();
        String[] dimNames;

        switch (type) {
            case 0:
                dimNames = getDimNames(appl, 0);
                ret = new int[dimNames.length];
                for (int i = 0; i < dimNames.length; i++) {
                    ret[i] = FlStringUtil.indexOf(dim, dimNames[i]);
                }
                return ret;
            case 1:
                ret = new int[] {
                      FlStringUtil.indexOf(dim, getDimNames(appl, 1)[0])};
                return ret;
            case 2:
                ret = new int[] {
                      FlStringUtil.indexOf(dim, getDimNames(appl, 2)[0])};
                return ret;
            case 3:
                ret = new int[] {
                      FlStringUtil.indexOf(dim, getDimNames(appl, 3)[0])};
                return ret;
            case 4:
                // The name "k" for type 4 is not looked up; -1 is returned directly.
                ret = new int[] {-1};
                return ret;
            case 5:
                ret = new int[] {
                      FlStringUtil.indexOf(dim, getDimNames(appl, 5)[0])};
                return ret;
            case 6:
                dimNames = getDimNames(appl, 6);
                ret = new int[nsd];
                for (int i = 0; i < nsd; i++) {
                    ret[i] = FlStringUtil.indexOf(dim, dimNames[i]);
                }
                return ret;
            case 7:
                ret = new int[] {
                      FlStringUtil.indexOf(dim, getDimNames(appl, 7)[0])};
                return ret;
            case 23:
                String dep = getDimNames(appl, 23)[0];
                String dep1 = getDimNames(appl, 23)[1];
                ret = new int[] {
                      FlStringUtil.indexOf(dim, dep),
                      FlStringUtil.indexOf(dim, dep1)};
                return ret;
        }
        return ret;
    }

    /**
     * Works like getDimIndices, but looks positions up in the variable list of equation physIndex
     * (its dimCompute result) and covers every type of getDimNames. The result therefore depends
     * on which variables that equation lists.
     */
    public int[] getEquIndices(CfdApplMode appl, int type, int physIndex) {
        int[] ret = new int[0];
        String equDim[] = appl.getEqu(physIndex).dimCompute();
        int nsd = appl.getNSDims();
        String[] dimNames;

        switch (type) {
            case 0:
                dimNames = getDimNames(appl, 0);
                ret = new int[dimNames.length];
                for (int i = 0; i < dimNames.length; i++) {
                    ret[i] = FlStringUtil.indexOf(equDim, dimNames[i]);
                }
                return ret;
            case 1:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 1)[0])};
                return ret;
            case 2:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 2)[0])};
                return ret;
            case 3:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 3)[0])};
                return ret;
            case 4:
                ret = new int[] {-1};
                return ret;
            case 5:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 5)[0])};
                return ret;
            case 6:
                dimNames = getDimNames(appl, 6);
                ret = new int[nsd];
                for (int i = 0; i < nsd; i++) {
                    ret[i] = FlStringUtil.indexOf(equDim, dimNames[i]);
                }
                return ret;
            case 7:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 7)[0])};
                return ret;
            case 10:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 10)[0])};
                return ret;
            case 11:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 11)[0])};
                return ret;
            case 12:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 12)[0])};
                return ret;
            case 13:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 13)[0])};
                return ret;
            case 23:
                String dep = getDimNames(appl, 23)[0];
                String dep1 = getDimNames(appl, 23)[1];
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, dep),
                      FlStringUtil.indexOf(equDim, dep1)};
                return ret;
            case 50:
                ret = new int[] {
                      FlStringUtil.indexOf(equDim, getDimNames(appl, 50)[0])};
                return ret;
            case 55:
                dimNames = getDimNames(appl, 55);
                ret = new int[nsd];
                for (int i = 0; i < nsd; i++) {
                    ret[i] = FlStringUtil.indexOf(equDim, dimNames[i]);
                }
                return ret;
        }
        return ret;
    }

    /**
     * Gives positions of weak-constraint variables in the combined variable list of equation
     * nsd-1, where they follow that equation's own variables. Each result is prevDimOffset plus
     * the name's position in the property's list; e.g. with nsd 3, an equation of 5 variables and
     * a name at position 1, the index is 6.
     */
    public int[] getWeakEquIndices(NavierStokes appl, int type) {
        int[] ret = new int[0];
        int dType;
        int nsd = appl.getNSDims();

        // Equation nsd-1 is the one WeakConstraintProp.compute fills when nsd is 3.
        dType = nsd-1;
        String[] weakEquDim = (appl.getProp("weakconstr")).dimCompute(appl, dType);
        // Weak constraint variables follow the equation's own variables
        int prevDimOffset = (appl.getEqu(dType)).dimCompute().length;

        String[] dimNames;
        switch (type) {
            case 0:
                // When the property is off, getWeakDimNames returns no names, so this case returns
                // an empty array.
                dimNames = getWeakDimNames(appl, 0);
                ret = new int[dimNames.length];
                for (int i = 0; i < dimNames.length; i++) {
                    ret[i] = prevDimOffset + FlStringUtil.indexOf(weakEquDim, dimNames[i]);
                }
                return ret;
            case 2:
                ret = new int[] {
                      prevDimOffset + FlStringUtil.indexOf(weakEquDim, getWeakDimNames(appl, 2)[0])};
                return ret;
            case 3:
                ret = new int[] {
                      prevDimOffset + FlStringUtil.indexOf(weakEquDim, getWeakDimNames(appl, 3)[0])};
                return ret;
            case 5:
                ret = new int[] {
                      prevDimOffset + FlStringUtil.indexOf(weakEquDim, getWeakDimNames(appl, 5)[0])};
                return ret;
            case 7:
                ret = new int[] {
                      prevDimOffset + FlStringUtil.indexOf(weakEquDim, getWeakDimNames(appl, 7)[0])};
                return ret;
            case 23:
                String dep = getWeakDimNames(appl, 23)[0];
                String dep1 = getWeakDimNames(appl, 23)[1];
                ret = new int[] {
                      prevDimOffset + FlStringUtil.indexOf(weakEquDim, dep),
                      prevDimOffset + FlStringUtil.indexOf(weakEquDim, dep1)};
                return ret;
        }
        return ret;
    }
}
