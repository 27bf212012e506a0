/*
 * Eigenvalue-type property that seeds the mode's beta variable when the type changes from another
 * value to manual. It first asks whether a solution exists and whether eigenvalues can be updated.
 * If both checks report true, it fetches the eigenvalue arrays and reads the index selected in the
 * eigen solver settings. It then writes beta as a simplified complex expression built from that
 * entry.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFem;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.SolutionInfoCmd;
import com.mivalio.commands.UpdateEigenvalueCommand;
import com.mivalio.gui.Gui;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.util.HashMap;

public class ManualEigenTypeProp extends EigTypeProp {

    public ManualEigenTypeProp(String[] choices, String[] desc, String def) {
        super(choices, desc, def);
    }

  @Override
    public void propConvert(Fem fem, ApplMode amd, 
                            String prop, HashMap processedSubsOnParent) {
      super.propConvert(fem, amd, prop, processedSubsOnParent);
    
    // processedSubsOnParent must hold a String under eigtype. A missing entry leaves null, and the
    // equals call then throws NullPointerException.
    String oldEigType = (String)processedSubsOnParent.get("eigtype");
    String nEigType = this.get();
    if (!oldEigType.equals("manual")  &&  nEigType.equals("manual")) {
      XFem topFem = null;
      // An FlException from any call in this block is ignored. Switching to manual still takes
      // effect, and beta is not written if the exception occurs before the set.
      try {
        topFem = CoreUtil.getXFem();
        CommandOutput co = 
          FL.getCommandManager().execute(new SolutionInfoCmd(
                                     3, 
                                     topFem.getTag(), topFem));
        // Because of &&, the second command runs only when the first reports true.
        if (co.getBoolean(0) == true
            &&
            FL.getCommandManager()
            .execute(new UpdateEigenvalueCommand(
                      2,
                      topFem.getTag()))
            .getBoolean(0) == true)
          {
          co = 
            FL.getCommandManager().execute(new UpdateEigenvalueCommand(
                                       1,
                                       topFem.getTag()));
          // Both arrays are indexed by the first selected index in the eigen solver selection.
          double[] l = (double[]) co.get(0);
          double[] i = (double[]) co.get(1);
          // Index of the selected eigenvalue
          int ii = Gui.getModelManager().getCurrentModel().getSolver().getEigenSolver()
            .getSelection().getSelectedIndices()[0];
          // The entry from i is negated as the real part and the entry from l becomes the
          // imaginary part. If i[ii] is 2.0 and l[ii] is 5.0, the string is -(2.0)+i*(5.0) before
          // simplify.
          String eigBetaString 
            = "-("+Double.toString(i[ii])+")+i*("+Double.toString(l[ii])+")";
          eigBetaString = CoreUtil.simplify(eigBetaString);
          amd.getVar().set("beta", eigBetaString);
        }
      }
      catch (FlException exc) {}
    }
    
  }
  
}
