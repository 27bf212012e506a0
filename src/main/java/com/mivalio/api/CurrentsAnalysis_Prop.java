/*
 * An analysis-type property whose conversion step keeps the boundaries consistent with the new
 * analysis. propConvert reads the boundary-level type coefficient and the mode's valid boundary
 * types, then resets each group whose type is not among them to bndType. needResolveConflicts only
 * reports the flag passed to the constructor.
 */
package com.mivalio.api;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.util.FlStringUtil;

import java.util.HashMap;

/**
 * The analysis of an induction currents mode: static, time-harmonic or transient. When it changes,
 * boundaries whose type the new analysis does not offer get the type bndType.
 */
public class CurrentsAnalysis_Prop extends ApplProp {
    private static final long serialVersionUID = 1L;

    private final String bndType;
    private final boolean resolve;

    public CurrentsAnalysis_Prop(String analysis, String bndType, boolean resolve) {
        super("analysis", "Analysis_type", new String[] {"static", "harmonic", "transient"},
            new String[] {"Static", "Time-harmonic", "Transient"}, analysis);
        this.bndType = bndType;
        this.resolve = resolve;
    }

    public boolean needResolveConflicts() {
        return resolve;
    }

    public void propConvert(Fem fem, ApplMode mode, String oldValue, HashMap props) {
        ApplEqu equ = mode.getEqu(mode.getSDimMax() - 1);
        Coeff type = equ == null ? null : equ.get("type");
        String[][] valid = type == null ? null : mode.getValidBoundaryTypes("type");
        // The method returns with nothing changed when the mode has no boundary equation, no type
        // coefficient or no valid-type table; oldValue and props are not read.
        if (valid == null)
            return;
        // Only the first entry of each group is checked against the first row of the table; for
        // example, with valid types {V0, cont}, a group holding fp becomes bndType.
        for (int g = 0; g < type.length(); g++)
            if (!FlStringUtil.contains(valid[0], type.get(g).getPlain(0, 0)))
                type.set(g, new CoeffValue(bndType));
    }
}
