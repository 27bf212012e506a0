/*
 * Queries the license on the server through one lazily created FlLicense shared by all instances.
 * Type 1, set by the feature constructor, checks a feature and returns null; types 2 to 4 return
 * the license number, vendor string or days left in slot 0; any other type returns an empty
 * one-slot output. clearStatic drops the shared instance so the next query reloads it.
 */
package com.mivalio.commands;

import com.mivalio.util.FlException;
import com.mivalio.util.FlLicense;
import com.mivalio.util.FlUtil;

/** Queries the license: feature check, license number, vendor string
 or days left.
 */

public class LicenseCommand extends FlCommand {

    public LicenseCommand(String feature) {
        this.feature = feature;
        // The feature constructor always means a feature check.
        type = 1;
    }
    
    /**
     * Here feature stays null, so any error message names null as the feature.
     */
    public LicenseCommand(int type) {
        this.type = type;
    }
    
    public CommandOutput evalOnServer() throws FlException {
        CommandOutput output = new CommandOutput(1);
        
        try {
            output = new CommandOutput(1);
            if (license == null) {
                // Which native loader runs depends on whether the platform is Mac OS X.
                if (FlUtil.isMacOSX())
                    FlLicense.loadUtil();
                else FlLicense.loadMivalio();
                license = new FlLicense();
            }
            switch (type) {
            case 1:
                // The returned value is not used; only an FlException from the check reaches the
                // caller.
                license.hasFeature(feature);
                break;
            case 2:
                output.set(0, license.getLicenseNumber());
                return output;
            case 3:
                output.set(0, license.getVendorString());
                return output;
            case 4:
                output.set(0, license.getDaysLeft());
                return output;
            default:
                return output;
            }
            return null;
        }
        catch (FlException ex) {
            // Keeps the original exception and adds a message naming the feature.
            FlException ex2 = new FlException(ex);
            ex2.addMessage("Could_not_obtain_license_for#" + feature);
            throw ex2;
        }
    }

    public static void clearStatic() {
        license = null;
    }

    public boolean canBePipedFromRoot() {
        // False for just one feature name; every other feature, including null, may be piped.
        return !"COMSOLGUI".equals(feature);
    }

    private int type;
    private String feature;
    /**
     * Static, so the loaded license outlives single commands until clearStatic runs.
     */
    private static FlLicense license = null;

} // end of class LicenseCommand
