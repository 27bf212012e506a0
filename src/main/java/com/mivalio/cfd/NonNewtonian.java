/*
 * Application mode extending NavierStokes: both constructors forward to the parent,
 * defaultApplProp supplies its own property defaults, and appSpec passes the maximum space
 * dimension and getDim() length to NonNewtonian_Spec. It offers no model navigator nodes and
 * returns null from updateClass and getRelImportInfo.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.RelImportInfo;

public class NonNewtonian extends NavierStokes {

    public NonNewtonian(EmptyApplModeArgs e) {
        super(e);
    }
    
    public NonNewtonian(ApplModeArgs a) {
        super(a);
    }
    
    public ApplProp[] defaultApplProp() {
        return createApplProps(
          "time", "Off", 
          "On", "Off", "Off", "None", "Off"
        );
    }

    public ModNavNode[] getModNavNodes(int form, String formName) {
        return new ModNavNode[0];
    }
    public AppSpec appSpec() {
        int sdim = getSDimMax();
        int subtype = getDim().length;
        return new NonNewtonian_Spec(sdim, subtype, this);
    }
    protected String updateClass(ModelImporter j) {
        return null;
    }
    public RelImportInfo getRelImportInfo() {
        return null;
    }
}
