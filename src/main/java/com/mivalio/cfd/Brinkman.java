/*
 * Brinkman application mode built on the NavierStokes mode that changes only a few hooks: it
 * offers no model-navigator nodes, particle forces or relative import info, and defaults to a time
 * analysis. appSpec builds a Brinkman_Spec from the frame and dimension counts, and updateClass
 * can switch the mode to another class when older models are imported.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.ParticleForce;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.util.FlVersion;

/**
 *      Brinkman appl mode class.
 */

public class Brinkman extends NavierStokes {

    public Brinkman(EmptyApplModeArgs eargs) {
        super(eargs);
    }

    public Brinkman(ApplModeArgs args) {
        super(args);
    }

    public ModNavNode[] getModNavNodes(int n, String space) {
        return new ModNavNode[]{};
    }

    public ApplProp[] defaultApplProp() {
        return createApplProps("time", "Off", "Off", "Off", "On", "None", "Off");
    }

    public AppSpec appSpec() {
        // The value of getSDimMax() is passed as the frame count, and the length of getDim() as
        // the dimension.
        int frameCount = this.getSDimMax();
        int dim = this.getDim().length;
        return new Brinkman_Spec(frameCount, dim, this);
    }

    public ParticleForce[] getParticleForces() {
        return new ParticleForce[0];
    }

    /**
     * When importing a model saved by Mivalio 3.2 or older, this mode becomes "EsBrinkman" if the
     * CHEM license is missing but ES is present. Null keeps this class.
     */
    protected String updateClass(ModelImporter importer) {
        FlVersion comsolVersion = importer.getMivalioVersion();
        // Without a known version there is nothing to compare, so the class is kept.
        if (comsolVersion != null) {
            // Example: a 3.2 model opened without a CHEM license but with an ES license becomes
            // EsBrinkman; if CHEM is present, or ES is absent, it stays.
            if (comsolVersion.isMivalio32OrOlder()) {
                if (!this.hasLicenseFor("CHEM")) {
                    if (this.hasLicenseFor("ES")) {
                        return "EsBrinkman";
                    }
                }
            }
        }
        return null;
    }


    public RelImportInfo getRelImportInfo() {
        return null;
    }
}
