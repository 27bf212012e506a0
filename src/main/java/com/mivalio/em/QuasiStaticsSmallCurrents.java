/*
 * Quasi-statics application mode for small currents, which takes its default properties from
 * QuasiStatics.SmallCurrentsApplProp and offers no model navigation nodes. Its updateDim widens a
 * single bare variable name into the full list of names before handing on to the parent.
 */
package com.mivalio.em;

import com.mivalio.api.QuasiStatics;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ModelImporter;

public class QuasiStaticsSmallCurrents
        extends QuasiStatics {
    public QuasiStaticsSmallCurrents(ApplModeArgs applmodeargs) {
        super(applmodeargs);
    }

    public QuasiStaticsSmallCurrents(EmptyApplModeArgs emptyapplmodeargs) {
        super(emptyapplmodeargs);
    }

    public ApplProp[] defaultApplProp() {
        return QuasiStatics.SmallCurrentsApplProp();
    }

    public ModNavNode[] getModNavNodes(int i, String string) {
        // Returns an empty array rather than null, so callers can iterate without a check.
        return new ModNavNode[0];
    }

    public String[] updateDim(Fem fem, String[] strings, String string, ModelImporter modelimporter) {
        String[] sDims = getSDim().sDimCompute();
        String[] names;
        // A single name without suffix is expanded to the full set of dependent variables
        if (strings.length == 1 && string.equals("")) {
            // For example, strings {"V"} with spatial dimensions x and y gives {"V", "Ax", "Ay",
            // "psi"}. sDimCompute must return at least two names, and because string is empty the
            // last entry is plain psi.
            names = new String[]{strings[0], new StringBuffer("A").append(sDims[0]).toString(), new StringBuffer("A").append(sDims[1]).toString(), new StringBuffer(string).append("psi").toString()};
        } else
            names = strings;
        return super.updateDim(fem, names, string, modelimporter);
    }
}
