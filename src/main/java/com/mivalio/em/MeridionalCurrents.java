/*
 * Reuses everything from InPlaneCurrents except the display name and the model-navigator entries.
 * Only the "axi2d" geometry type gets entries: two transient nodes, a time-harmonic node and a
 * static node. Any other geometry type gets an empty array.
 */
package com.mivalio.em;

import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;

public class MeridionalCurrents extends InPlaneCurrents
{
  public MeridionalCurrents(ApplModeArgs args) {
    super(args);
  }
  
  public MeridionalCurrents(EmptyApplModeArgs args) {
    super(args);
  }
  
  public String getName() {
    return "Meridional_Induction_Currents_Magnetic_Field";
  }
  
  public ModNavNode[] getModNavNodes(int dim, String geomType) {
    if (geomType.equals("axi2d")) {
      NewApplNode transientNode = new NewApplNode(transientApplProp(), "meridional_curr_stat", "meridional_curr", "Transient_analysis", null, "meridionaltrans_descr");
      NewApplNode mainNode = new NewApplNode(transientApplProp(), "meridional_curr", "qsmagnetic", "Meridional_Induction_Currents_Magnetic_Field", "modnav_meridional_curr.gif", "meridional_descr", 2);
      // Both transient nodes get time-solver defaults; the harmonic and static nodes are created
      // inline without them.
      applyTimeSolverDefaults(transientNode);
      applyTimeSolverDefaults(mainNode);
      // mainNode comes first in the array, ahead of its transient variant, followed by the
      // harmonic and static nodes.
      return new ModNavNode[] { mainNode, transientNode, new NewApplNode(harmonicApplProp(), "meridional_curr_harm", "meridional_curr", "Time-harmonic_analysis", null, "meridionalharm_descr"), new NewApplNode(staticApplProp(), "magstat_meridional", "magnetostat", "Meridional_Induction_Currents_Magnetic_Field", "modnav_meridional_curr.gif", "meridionalstat_descr", 1) };
    } 
    return new ModNavNode[0];
  }
}
