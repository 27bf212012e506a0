/*
 * Pressure-acoustics mode for boundary modal analysis, built with one space dimension fewer than
 * the geometry. It sets up equations on two entity dimensions: edges through AcoBoundaryMode_Edg
 * and boundaries through AcoBoundaryMode_Bnd. It also turns off property-dependent disabling,
 * property defaults and scalar updates.
 */
package com.mivalio.aco;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.Variables;

import java.util.HashMap;

public class AcoBoundaryMode extends AcoPressure
{
    public AcoBoundaryMode(ApplModeArgs args) {
        // Takes the first frame's dimension count minus one, so a 3D frame gives 2.
        super(args, args.frames.get(0).getNSDims() - 1);
    }
    
    public AcoBoundaryMode(EmptyApplModeArgs args) {
        super(args, SDim.getNSDim(args.sdimtype) - 1);
    }
    
    public String getName() {
      return "Pressure_Acoustics_Boundary_Modal_Analysis";
    }
    
    public String defaultAbbrev() {
        return "acbm";
    }
    
    public int[] getEDims() {
        int sdim = getSDimMax();
        // Two entity dimensions, for example {2, 3} when getSDimMax returns 3; the equation dialog
        // uses the same pair.
        return new int[] {sdim-1, sdim};
    }
    
    public int[] getEquDlgDims(){
        return getEDims();
    }
    
    public ApplEqu[] applEqu(AppSpec s) {
        // Index 0 is the lower-dimension edge equation and index 1 the boundary equation, in the
        // same order as getEDims.
        ApplEqu[] eq = new ApplEqu[2];
        eq[1] = new AcoBoundaryMode_Bnd(this, s);
        eq[0] = new AcoBoundaryMode_Edg(this, s);
        return eq;
    }
    
    public ApplProp[] defaultApplProp() {
        // The eigenvalue can be reported as eigenvalue, propagation constant or phase velocity,
        // and propagation constant is the default.
        EigTypeProp prop = new EigTypeProp(new String[] {"lambda", "propconst", "c"},
                  new String[] {"Eigenvalue", "Propagation_constant", "Phase_velocity"},
                  "propconst");
        return new ApplProp[] {prop};      
      }
    
    public boolean disableProp(String prop, String refProp, HashMap refPropMap) {
        return false;
    }

    public String propDefault(String prop, HashMap refPropMap) {
        return null;
    }

    public void scalarUpdate(Variables pvsol, Variables dvsol) {}

    public String getEquationFormulation()
    {
      return "mode";
    }
    
    public ModNavNode[] getModNavNodes(int ndom, String form)
    {
      GuiDefaults gpd = new GuiDefaults();
      setSolverDefaults(gpd, "eig", ndom);
      gpd.setPlotTypes(new String[] {"Boundary"});
      NewApplNode appl = new NewApplNode(defaultApplProp(), "boundary_mode", 
                                         "pAcoustics", 
                                         "Boundary_modal_analysis", null, 
                                         "acobnd_descr");
      appl.setGuiDefaults(gpd);
      
      // The node is built in every case but offered only for 3D or axisymmetric 2D; other
      // geometries get an empty array.
      if (ndom == 3 || (ndom == 2 && form.equals("axi2d")))
        return new ModNavNode[] {appl};
      else
        return new ModNavNode[] {};
    }
}
