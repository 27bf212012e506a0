/*
 * Axisymmetric in-plane wave mode. It offers model navigation nodes only for the "axi2d"
 * dimension, names itself from the equation formulation code, and widens one-element imported
 * dimension arrays to two names.
 */
package com.mivalio.em;

import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;

public class AxisymmetricWaves extends InPlaneWaves {

   public AxisymmetricWaves(ApplModeArgs args) {
      super(args);
   }

   public AxisymmetricWaves(EmptyApplModeArgs args) {
      super(args);
   }

   public ModNavNode[] getModNavNodes(int index, String sDimName) {
      return sDimName.equals("axi2d")
         ? this.createModNavNodes("Electromagnetic_Waves", true, sDimName)
         : new ModNavNode[0];
   }

   public String getName() {
      String formulation = this.getEquationFormulation();
      String name;
      // Any formulation outside the six TE/TM codes, including an unrecognised one, is named as
      // hybrid-mode.
      if (formulation.equals("TEH") || formulation.equals("TEE") || formulation.equals("TET")) {
         name = "TE_Waves";
      } else if (formulation.equals("TMH") || formulation.equals("TME") || formulation.equals("TMT")) {
         name = "TM_Waves";
      } else {
         name = "Hybrid-Mode_Waves";
      }

      return name;
   }

   /**
    * Arrays not of length one come back unchanged. For h2/e2 the given name goes in the second
    * slot after Ephidr; any other field puts it first, with Hphidr second.
    */
   public String[] convertImportedDim(String[] dim, String field) {
      if (dim.length != 1) {
         return dim;
      } else {
         String[] converted = new String[2];
         if (field.equals("h2") || field.equals("e2")) {
            converted[0] = "Ephidr";
            converted[1] = dim[0];
         } else {
            converted[0] = dim[0];
            converted[1] = "Hphidr";
         }

         return converted;
      }
   }
}
