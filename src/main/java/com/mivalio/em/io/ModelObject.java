/*
 * Parses a model statement into a name, a model type and parameters, then fills each parameter
 * left unset from defaults that each subclass supplies, and offers a builder for a junction
 * capacitance expression.
 */
package com.mivalio.em.io;

import com.mivalio.api.server.Variables;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

public abstract class ModelObject implements SpiceConstants, BlockElement {
    protected String name;
    protected String modelType;
    protected Variables params;
    protected SpiceImport importer;

    public ModelObject(Statement stat, String modelParam, SpiceImport importer) throws FlException {
        this.name = stat.getTokenUpper(0);
        this.modelType = stat.getTokenUpper(1);
        this.importer = importer;
        this.params = new Variables();
        int j = 0;
        // Tokens from index 2 on are parameters; bare values need modelParam and are stored as
        // modelParam, modelParam0, modelParam1 and so on.
        for (int i = 2; i < stat.tokenCount(); ++i) {
            String[] as = stat.getAssignment(i);
            if (as[0].equals("#")) {
                if (modelParam == null) {
                    throw new FlException("Syntax_error_in_model_statement_x#");
                }
                String mParam = this.params.contains(modelParam) ? new StringBuffer().append(modelParam).append(j++).toString() : modelParam;
                this.params.set(mParam, stat.getNormalizedToken(i));
            } else
                this.params.set(as[0], as[1]);
        }
        // Defaults run after parsing, so explicitly given values are kept.
        applyDefaults();
    }

    public void applyDefaults() {
        String[] defaultNames = getDefaultParamNames();
        FlHashMap ht = getDefaultValues();
        // Only the names listed by the subclass get defaults, each taken from the map under the
        // same key.
        for (int i = 0; i < defaultNames.length; ++i)
            if (!this.params.contains(defaultNames[i]))
                this.params.set(defaultNames[i], (String)ht.get(defaultNames[i]));
    }

    protected abstract String[] getDefaultParamNames();

    protected abstract FlHashMap getDefaultValues();

    /**
     * Only the model name is checked.
     */
    public void validate() throws FlException {
        if (!DeviceObject.isIdentifier(this.name))
            throw new FlException("Invalid_identifier_for_model_x#" + this.name);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Junction capacitance expression; above <code>fc*vj</code> the depletion formula is replaced
     * by its linear extrapolation.
     */
    public static String juctionCap(String vname, String cj0, String vj, String m, String fc) {
        String dep1 = new StringBuffer().append("((abs(1-").append(vname).append("/").append(vj).append("))^(-").append(m).append("))").toString();
        String dep2 = new StringBuffer().append("(1-").append(fc).append(")^(-1-").append(m).append(")*(1-").append(fc).append("*(1+").append(m).append(")+").append(m).append("*").append(vname).append("/").append(vj).append(")").toString();
        // Traced with plain names, juctionCap("v","c","vj","m","fc") yields
        // c*if(v<(fc*vj),((abs(1-v/vj))^(-m)),(1-fc)^(-1-m)*(1-fc*(1+m)+m*v/vj)).
        return new StringBuffer().append(cj0).append("*if(").append(vname).append("<(").append(fc).append("*").append(vj).append("),").append(dep1).append(",").append(dep2).append(")").toString();
    }
}
