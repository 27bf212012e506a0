/*
 * Abstract acoustics application mode: both constructors pass their arguments straight to
 * ApplMode, getModules reports the single tag "ACO", and isUW always returns false.
 */
package com.mivalio.aco;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.util.FlStringUtil;

public abstract class AcoApplMode extends ApplMode
{
    public AcoApplMode(ApplModeArgs args, int femId) {
        super(args, femId);
    }
    
    public AcoApplMode(EmptyApplModeArgs args, int mapId) {
        super(args, mapId);
    }
    
    public String[] getModules() {
        return new String[] {"ACO"};
    }

    /**
     * Final, so subclasses can change the answer only by overriding getModules.
     */
    public final boolean isModule() {
        return FlStringUtil.contains(getModules(), "ACO");
    }
    
    public boolean isUW() {
       return false;
    }
}
