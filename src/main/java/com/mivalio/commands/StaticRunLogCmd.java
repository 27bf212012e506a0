/*
 * Starts or ends a static run log on the server, chosen by type. Code 1 sets it up from the stored
 * description, progress, scale and message, and code 2 reports whether it was cancelled, then
 * clears it. The one-argument constructor supplies an empty description, zero progress and scale,
 * and a null message.
 */
package com.mivalio.commands;

import com.mivalio.server.StaticRunLog;
import com.mivalio.util.FlException;

public class StaticRunLogCmd extends FlCommand {
    private int type;
    private String description;
    private double progress;
    private double progressScale;
    private String message;

    public StaticRunLogCmd( int type ) {
        this( type, "", 0.0, 0.0, null );
    }

    public StaticRunLogCmd( int type, String description, 
                            double progress, double progressScale, 
                            String message ) {
        this.type = type;
        this.description = description;
        this.progress = progress;
        this.progressScale = progressScale;
        this.message = message;
    }
    
    public boolean canBePipedFromRoot() {
        return false;
    }
    
    public CommandOutput evalOnServer() throws FlException {
        switch( type ) {
            case 1: {
                StaticRunLog.initStaticRunLog( description, progress, progressScale, message );
                break;
            }
            case 2: {
                CommandOutput out = new CommandOutput(1);
                // The cancel flag is sampled before clearStaticRunLog runs; code 1 and unknown
                // codes return null.
                out.set(0, StaticRunLog.wasCancelled());
                StaticRunLog.clearStaticRunLog();
                return out;
            }
        }
        
        return null;
    }
}
