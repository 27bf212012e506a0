/*
 * Navier-Stokes application mode tied to the ES and CHEM modules. It builds model navigator
 * entries: a fluid-flow group node, and in 2D and 3D, Navier-Stokes and Brinkman nodes below it.
 * It also builds the application properties and extends the dimension variable names.
 * createApplProps is the shared property builder: defaultApplProp reaches it through
 * createDefaultProps, and subclasses call it with their own defaults. Only solverDefault and
 * brinkmanDefault change what it builds.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.SDim;
import com.mivalio.chem.AnalysisTypeProp;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;

public class EsNavierStokes extends NavierStokes {

    public EsNavierStokes(EmptyApplModeArgs emptyappl) {
        super(emptyappl);
    }

    public EsNavierStokes(ApplModeArgs amargs) {
        super(amargs);
    }

    public String[] getModules() {
        return new String[]{"ES", "CHEM"};
    }

    public ModNavNode[] getModNavNodes(int nSpaceDims, String nodePrefix) {
        GroupNode gn = new GroupNode("fluidflowes", "esmodule",
                "Fluid_Flow", null, "ESFluidFlow_descr");
        // In 1D only the group node is returned.
        if (nSpaceDims > 1) {
            ModNavNode[] nsNodes = this.createNavNodes(nSpaceDims, nodePrefix,
                    "ES_NavierStokesChem", "fluidflowes",
                    "Incompressible_Navier-Stokes", "NavierStokes_descr", 0, false);
            ModNavNode[] brinkmanNodes = this.createNavNodes(nSpaceDims, nodePrefix,
                    "ES_Brinkman_Equations", "fluidflowes",
                    "Brinkman_Equations", "Brinkman_descr", brinkmanMode, false);
            // The order is kept: the group node first, then the Navier-Stokes nodes, then the
            // Brinkman nodes.
            ArrayList list = new ArrayList();
            list.add(gn);
            for (int i = 0; i < nsNodes.length; ++i) {
                list.add(nsNodes[i]);
            }
            for (int i = 0; i < brinkmanNodes.length; ++i) {
                list.add(brinkmanNodes[i]);
            }
            ModNavNode[] nodes = new ModNavNode[list.size()];
            list.toArray(nodes);
            return nodes;
        } else {
            ModNavNode[] nodes = {gn};
            return nodes;
        }
    }

    public ApplProp[] defaultApplProp() {
        return this.createDefaultProps("time");
    }

    protected ApplProp[] createDefaultProps(String solverDefault) {
        return this.createApplProps(solverDefault, "Off", null, "Off", "Off",
            null, null);
    }

    protected ApplProp[] createApplProps(
            String solverDefault, String compflowDefault, String singlePrecisionDefault,
            String weakCompflowDefault, String brinkmanDefault, String artificialViscosityDefault,
            String weakHypersonicFlowDefault) {
        SDim sdim = this.getSDim();
        // Axisymmetric geometries get a fifth slot for the swirl property; a missing SDim is
        // treated as not axisymmetric.
        ApplProp[] appProps = sdim != null && sdim.isAxisymmetric()
                ? new ApplProp[5] : new ApplProp[4];
        // staticGmg is shown as plain static analysis; any other solver name passes through
        // unchanged.
        if (solverDefault.equals("staticGmg")) {
            appProps[0] = new AnalysisTypeProp("static", true);
        } else {
            appProps[0] = new AnalysisTypeProp(solverDefault, true);
        }

        appProps[1] = new ApplProp("cornersmoothing", "Corner_smoothing", new String[]{"On", "Off"},
                new String[]{"On", "Off"}, "Off") {
            // Changing corner smoothing requires the elements to be reset.
            public boolean needElementReset() {
                return true;
            }
        };
        appProps[2] = new ApplProp("weakcompflow", "Weakly_compressible_flow",
                new String[]{"On", "Off"}, new String[]{"On", "Off"}, "Off");
        appProps[3] = new ApplProp("brinkmandef", "Brinkman_on_by_default",
                new String[]{"On", "Off"}, new String[]{"On", "Off"}, brinkmanDefault) {
            // Hidden from the user, but its value still carries the Brinkman default.
            public boolean isVisible() {
                return false;
            }
        };
        if (sdim != null && sdim.isAxisymmetric()) {
            appProps[4] = new SwirlProp("Off");
        }

        return appProps;
    }

    public String[] addDimVars(String[] sdimNames) {
        try {
            // Working on a clone leaves the caller's array unchanged.
            String[] dimnames = sdimNames.clone();
            // 2D axisymmetric flow without swirl gets an extra component name at position 2: w, or
            // v_sw if w is already taken.
            if (this.getNSDims() == 2 && this.getSDim().isAxisymmetric()
                    && this.getSwirl().equals("Off")) {
                if (FlStringUtil.contains(sdimNames, "w")) {
                    dimnames = FlStringUtil.addString(dimnames, "v_sw", 2);
                } else {
                    dimnames = FlStringUtil.addString(dimnames, "w", 2);
                }
            }

            String[] sdims = this.getSDim().sDimCompute();
            // One name per spatial coordinate is appended at the end, for example nrw and nzw for
            // coordinates r and z.
            for (int i = 0; i < sdims.length; i++) {
                dimnames = FlStringUtil.addString(dimnames, "n" + sdims[i] + "w", dimnames.length);
            }

            return dimnames;
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged without adding it to the
            // signature.
            throw sneakyThrow(thrown);
        }
    }

    protected String updateClass(ModelImporter fullmod) {
        // Returning null reports no replacement class when a model is imported.
        return null;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast is never checked and the original throwable is
        // thrown without wrapping; the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
