package com.mivalio.aco;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.controls.FlLocale;

/**
 * Coupling between a fluid application mode and a structural application mode.
 * Sets up default groups for fluid and solid domains and for the coupling
 * conditions on their boundaries.
 */
public class FluidStructureCpl extends MultiphysicsCpl {
  public FluidStructureCpl(ApplMode mode1, ApplMode m2, String descr) {
    // The coupling is keyed on the classes of the two modes in this order.
    super(new Class[] {mode1.getClass(), m2.getClass()}, descr);
  }
  
  /**
   * Called when setting up the default groups.
   * @param modeIdx         The index of the mode to use.
   * @param ae              The equation to add the groups to.
   * @param modes           An array of the modes included in this coupling.
   */
  public void addNamedIndGroups(int modeIdx, ApplEqu ae, ApplMode[] modes) {
    // The dimension comes from the mode at modeIdx, but dimension names come from mode 0.
    int domain = modes[modeIdx].getNSDims();
    String[] fdims = modes[0].getSDim().sDimCompute();
    String[] shortDims = modes[0].getSDim().defaultSDim().sDimCompute();
    String[] mod0dims = modes[0].getEqu(domain).dimCompute();
    String[] mod1dims = modes[1].getEqu(domain).dimCompute();
    // Frequency analysis changes the acceleration variable names built below.
    boolean freq = modes[0].getProp("analysis").equals("freq");
    boolean axisym = modes[0].getSDim().isAxisymmetric();
    int ig1 = 0;
    int ig2 = 0;
    if (ae.getEDim() == domain) {
      ig1 = ae.addDefaultIndGroup();
      ae.get("name").get(ig1).set(FlLocale.getString("Fluid_domain"));      
      ig2 = ae.addDefaultIndGroup();
      ae.get("name").get(ig2).set(FlLocale.getString("Solid_domain"));
      // Each mode gets both groups but has usage set to 0 on the one that is not its own: mode 1
      // on the solid group, mode 0 on the fluid group.
      if (modeIdx == 1) {
        ae.get("usage").get(ig2).setInt(0);        
      } else {
        ae.get("usage").get(ig1).setInt(0);        
      }
    } else if (ae.getEDim() == domain-1) {
      if (modeIdx == 1) {
        ig1 = ae.addDefaultIndGroup();
        ae.get("name").get(ig1).set(FlLocale.getString("Structural_acceleration"));
        ae.get("type").get(ig1).set("NA");       
        String nacc = "";
        // In axisymmetric geometry the first normal term uses uaxi_tt, and the loop starts at
        // index 1.
        if (axisym) {
          String n0 = "n" + fdims[0];
          String rvar = "uaxi_tt";
          nacc += modes[0].getAssign(n0) + "*" + modes[0].getAssign(rvar);
        }
        for (int i = axisym ? 1 : 0; i < domain; ++i) {
          String n = "n" + fdims[i];
          String dvar = mod0dims[i];
          // Frequency analysis inserts an underscore, so "u" becomes "u_tt" rather than "utt".
          dvar = dvar + (freq ? "_" : "") + "tt";
          // In 2D, not axisymmetric, nacc reads nx*utt+ny*vtt, using mode 0's normals and
          // displacements.
          nacc += (i > 0 ? "+" : "") + modes[0].getAssign(n) + "*" + modes[0].getAssign(dvar);
        }
        ae.get("nacc").get(ig1).set(nacc);
      } else {
        ig1 = ae.addDefaultIndGroup();
        ae.get("name").get(ig1).set(FlLocale.getString("Fluid_load"));        
        for (int i = 0; i < domain; ++i) {
          // Each load component is mode 1's normal component times its first dependent variable.
          String n = "F" + shortDims[i];
          ae.get(n).get(ig1).set(modes[1].getAssign("n" + fdims[i]) + "*" +
                                 mod1dims[0]);
        }
      }
    }
  }
}
