/*
 * Defines the "twophase" setting with five values: off, level set (conservative or not) and phase
 * field (conservative or not). On a change, propConvert gets the previous value as str while get()
 * gives the new one. It adjusts the default element and two stabilization flags on the domain
 * equations, then rewrites boundary and pair conditions that only make sense under the old
 * setting. needElementReset returning true asks the host to rebuild elements after a change.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

public class TwoPhaseProp extends ApplProp {

    public TwoPhaseProp(String str) {
        super("twophase", "Two-phase_flow", new String[]{"Off", "cons", "noncons", "pfcons", "pfnoncons"}, new String[]{"Single-phase_flow", "Conservative_level_set", "Non-conservative_level_set", "Conservative_phase_field", "Non-conservative_phase_field"}, str);
    }

    @Override
    public boolean needElementReset() {
        return true;
    }

    @Override
    public void propConvert(Fem fem, ApplMode applMode, String str, HashMap hashMap) {
        // The domain equation sits at the top dimension, and the boundary and pair equations one
        // dimension below it.
        setStabilityFlags(applMode, applMode.getEqu(applMode.getSDimMax()), str);
        convertBoundaryTypes(applMode, applMode.getEqu(applMode.getSDimMax() - 1), str);
        convertBoundaryTypes(applMode, applMode.getPairEqu(applMode.getSDimMax() - 1), str);
    }

    private void setStabilityFlags(ApplMode applMode, ApplEqu applEqu, String str) {
        int sDimMax = applMode.getSDimMax();
        ApplProp prop = applMode.getProp("elemdefault");
        // 2D only: the conservative formulations move the default from Lagp2p1 to p2p-1, and the
        // non-conservative ones move it back, matching TwoPhaseElemInfo.getDefault.
        if ((get().equals("cons") || get().equals("pfcons")) && prop.equals("Lagp2p1") && sDimMax == 2) {
            prop.set("p2p-1");
        }
        if ((get().equals("noncons") || get().equals("pfnoncons")) && prop.equals("p2p-1") && sDimMax == 2) {
            prop.set("Lagp2p1");
        }
        boolean isPhaseField = get().equals("pfcons") || get().equals("pfnoncons");
        boolean wasPhaseField = str.equals("pfcons") || str.equals("pfnoncons");
        // Leaving or staying in phase field first turns both flags on for every domain; the next
        // block then switches them off again when the new setting is phase field or the mode is
        // MEMS, so it takes priority.
        if (wasPhaseField) {
            for (int i = 0; i < applEqu.length(); i++) {
                applEqu.get("sdon").set(i, new CoeffValue("1"));
                applEqu.get("cdon").set(i, new CoeffValue("1"));
            }
        }
        if (isPhaseField || ((CfdApplMode) applMode).isMems()) {
            for (int i = 0; i < applEqu.length(); i++) {
                applEqu.get("sdon").set(i, new CoeffValue("0"));
                applEqu.get("cdon").set(i, new CoeffValue("0"));
            }
        }
    }

    private void convertBoundaryTypes(ApplMode applMode, ApplEqu applEqu, String str) {
        // Defaults are applied before reading, so every coefficient read below has one entry per
        // boundary.
        applEqu.defaults(applMode.getSDim());
        Coeff typeCoeff = applEqu.get("type");
        Coeff wallType = applEqu.get("walltype");
        Coeff intType = applEqu.get("inttype");
        Coeff stressType = applEqu.get("stresstype");
        int length = typeCoeff.length();
        boolean isLevelSet = get().equals("cons") || get().equals("noncons");
        boolean wasLevelSet = str.equals("cons") || str.equals("noncons");
        boolean isPhaseField = get().equals("pfcons") || get().equals("pfnoncons");
        boolean wasPhaseField = str.equals("pfcons") || str.equals("pfnoncons");
        // Any parenthesised interface or wall value left from the old setting is replaced with a
        // plain one; walls pick the laminar value only when no turbulence model is active.
        if (wasLevelSet && get().equals("Off")) {
            for (int i = 0; i < length; i++) {
                if (intType.get(i).get().equals("(init)")) {
                    intType.set(i, new CoeffValue("cont"));
                }
                if (wallType.get(i).get().equals("(ww)")) {
                    if (((CfdApplMode) applMode).getTurbulenceModel().equals("None")) {
                        wallType.set(i, new CoeffValue("noslip"));
                    } else {
                        wallType.set(i, new CoeffValue("wall"));
                    }
                }
            }
        }
        // This case does not return, but none of the later conditions can hold when the old value
        // was a level set.
        if (wasLevelSet && isPhaseField) {
            for (int i = 0; i < length; i++) {
                if (intType.get(i).get().equals("(init)")) {
                    intType.set(i, new CoeffValue("cont"));
                }
                if (wallType.get(i).get().equals("(lwall)")) {
                    wallType.set(i, new CoeffValue("mvww"));
                }
            }
        }
        if (wasPhaseField && get().equals("Off")) {
            for (int i = 0; i < length; i++) {
                if (intType.get(i).get().equals("(init)")) {
                    intType.set(i, new CoeffValue("cont"));
                }
                // The wall value is read once, so both checks below compare against the value
                // before this pass.
                String wall = wallType.get(i).get();
                if (wall.equals("(ww)")) {
                    if (((CfdApplMode) applMode).getTurbulenceModel().equals("None")) {
                        wallType.set(i, new CoeffValue("noslip"));
                    } else {
                        wallType.set(i, new CoeffValue("wall"));
                    }
                }
                if (wall.equals("(mvww)")) {
                    if (((CfdApplMode) applMode).getTurbulenceModel().equals("None")) {
                        wallType.set(i, new CoeffValue("lwall"));
                    } else {
                        wallType.set(i, new CoeffValue("wall"));
                    }
                }
            }
        }
        // Moving between phase field and level set, or a switch between two variants of the same
        // kind, leaves stress types untouched; the latter matches no branch at all.
        if (wasPhaseField && isLevelSet) {
            for (int i = 0; i < length; i++) {
                if (intType.get(i).get().equals("(init)")) {
                    intType.set(i, new CoeffValue("cont"));
                }
                if (wallType.get(i).get().equals("(mvww)")) {
                    if (((CfdApplMode) applMode).getTurbulenceModel().equals("None")) {
                        wallType.set(i, new CoeffValue("lwall"));
                    } else {
                        wallType.set(i, new CoeffValue("wall"));
                    }
                }
            }
            return;
        }
        // Turning on any two-phase model maps the parenthesised total-stress value to the plain
        // one; phase field also maps the parenthesised laminar wall to its own wall type.
        if (str.equals("Off") && isLevelSet) {
            for (int i = 0; i < length; i++) {
                if (stressType.get(i).get().equals("(ntotnflow)")) {
                    stressType.set(i, new CoeffValue("ntotstress"));
                }
            }
            return;
        }
        if (str.equals("Off") && isPhaseField) {
            for (int i = 0; i < length; i++) {
                if (wallType.get(i).get().equals("(lwall)")) {
                    wallType.set(i, new CoeffValue("mvww"));
                }
                if (stressType.get(i).get().equals("(ntotnflow)")) {
                    stressType.set(i, new CoeffValue("ntotstress"));
                }
            }
        }
    }
}
