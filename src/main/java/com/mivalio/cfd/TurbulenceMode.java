/*
 * Adds to the turbulence-model property of the flow mode three things: solver defaults that follow
 * the selected model, rewriting of initial values when the model changes, and cleanup of laminar
 * boundary types. The selected model is read with get(). convertEquation compares it with the
 * previous model passed in as a string and rewrites matching initial-value groups of the subdomain
 * equation in place.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Fem;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringUtil;

public class TurbulenceMode extends TurbulenceModelProp  {
  
  public TurbulenceMode(String name[], String spStr[],
                           String loc) {
           super( name, spStr, loc );
  }
  
 /**
  * Builds fresh defaults with the NavierStokes mode's Vanka variables first, then turbulence
  * defaults for k-epsilon or any k-omega variant and plain Navier-Stokes defaults for every other
  * model.
  */
 public GuiDefaults getSolverSettings(ApplMode mode)
 {
 	GuiDefaults defaults = new GuiDefaults();	
 	String vankaVars = ((NavierStokes)mode).getVankaVariables();
 	(defaults.getSolverDefaults()).init("vankavars", vankaVars, 7);
 	if((get().equals("k-epsilon")) || (get().startsWith("k-omega")))
 	{
 		NavierStokes_SolvDefaults.getTurbSolvDefaults(defaults.getSolverDefaults(), mode.getNSDims());
 	} else
 	{
 		NavierStokes_SolvDefaults.getNSDefaults(defaults.getSolverDefaults(), mode.getNSDims(), mode.getAbbrev());
 	}
 	return defaults;
 }


/**
 * Does nothing unless the solution is valid and the analysis is static. For each init group,
 * velocity, pressure and the two turbulence entries of the old model mod are compared with three
 * recognised patterns. On a match the entries for the selected model are written, and velocity and
 * pressure are set to their own variable names.
 */
protected void convertEquation(Fem fem, ApplMode am, ApplEqu saemodeEqu,
                                  String mod) {
    
    if ( !fem.isSolValid() )
      return;
    if ( !am.getAnalysisProp().equals( "static" ) )
      return;
      
    // Convert initial values for velocity, pressure, turbulence variables
    NavierStokes saform = (NavierStokes)am;
    CfdDimInfo info = NavierStokes.dimInfo;
    String vel[] = info.getDimNames( (NavierStokes) am, 0 );
    String pres = info.getDimNames( (NavierStokes) am, 1 )[0];
    String eps_omega = info.getDimNames( (NavierStokes) am, 4 )[0];
    String logk = info.getDimNames( (NavierStokes) am, 5 )[0];
    String k = info.getDimNames( (NavierStokes) am, 2 )[0];
    String logomega = info.getDimNames( (NavierStokes) am, 3 )[0];

    // These indices address the same dimension groups as the names above: 2 for k, 3 for the
    // eps/logomega entry, 4 for eps_omega and 5 for logk.
    int velInd[] = info.getDimIndices( (NavierStokes) am, 0 );
    int pInd = info.getDimIndices( (NavierStokes) am, 1 )[0];
    int eps_omegaInd = info.getDimIndices( (NavierStokes) am, 4 )[0];
    int logkInd = info.getDimIndices( (NavierStokes) am, 5 )[0];
    int kInd = info.getDimIndices( (NavierStokes) am, 2 )[0];
    int epsInd = info.getDimIndices( (NavierStokes) am, 3 )[0];
    
    Coeff initCoeff = saemodeEqu.get( "init" );
    
    int affSize = am.getDim().length;
    // arr1 is the plain zero array; arr2 and arr3 get velocity and pressure set to their variable
    // names, and their turbulence slots are filled for the old model inside the loop.
    String arr1[] = FlApiUtil.zeroStringArray(affSize);
    String arr2[] = FlApiUtil.zeroStringArray(affSize);
    String arr3[] = FlApiUtil.zeroStringArray(affSize);
    
    // Check for old values
    for (int i = 0; i < vel.length; i++) {
      arr2[i] = vel[i];
      arr3[i] = vel[i];
    }
    arr2[pInd] = pres;
    arr3[pInd] = pres;
    
    for ( int j = 0; j < initCoeff.length(); j++ ) {
      boolean fixMark = false;
      // Rebuilt for each group with only the compared entries read, so all other entries match the
      // patterns' defaults and cannot block a match.
      String curInit[] = FlApiUtil.zeroStringArray(affSize);
      for (int i = 0; i < vel.length; i++) {
        curInit[velInd[i]] = initCoeff.get( j ).getPlain( velInd[i], 0 );
      }
      curInit[pInd] = initCoeff.get( j ).getPlain( pInd, 0 );

      if(mod.startsWith("k-epsilon")) {
        arr2[kInd] = k;
        // Example: with k named K, logk named L and Cmu assigned C, arr2 expects L+K+log(C) in the
        // eps slot, so a group holding exactly that is converted.
        arr2[epsInd] = logk + "+" + k + "+log(" + am.getAssign( "Cmu" ) + ")";
        arr3[kInd] = "exp(" + k + ")";
        arr3[epsInd] = logk + "+log(" + eps_omega + ")+log(" + am.getAssign( "Cmu" ) + ")";
        curInit[kInd] = initCoeff.get( j ).getPlain( kInd, 0 );
        curInit[epsInd] = initCoeff.get( j ).getPlain( epsInd, 0 );
        if (FlStringUtil.equals( arr1, curInit ) || FlStringUtil.equals( arr2, curInit ) || FlStringUtil.equals( arr3, curInit ) ) {
          // convert
          fixMark = true;
          // If the selected model is k-epsilon too, neither branch runs: fixMark is still set but
          // the turbulence entries stay as they are.
          if(get().equals("k-omega_logk")) {
            initCoeff.get(j).set(kInd,k);
            initCoeff.get(j).set(logkInd,logomega + "-" + k + "-log(" + am.getAssign( "Cmu" ) + ")");
          } else if(get().equals("k-omega_k")) {
            initCoeff.get(j).set(eps_omegaInd,"exp("+k+")");
            initCoeff.get(j).set(logkInd,logomega + "-" + k + "-log(" + am.getAssign( "Cmu" ) + ")");
          }
        }
      } else if(mod.equals("k-omega_logk")) {
        arr2[kInd] = k;
        arr2[logkInd] = logomega + "-" + k + "-log(" + am.getAssign( "Cmu" ) + ")";
        arr3[kInd] = "log(" + eps_omega + ")";
        arr3[logkInd] = logk;
        curInit[kInd] = initCoeff.get( j ).getPlain( kInd, 0 );
        curInit[logkInd] = initCoeff.get( j ).getPlain( logkInd, 0 );
        if (FlStringUtil.equals( arr1, curInit ) || FlStringUtil.equals( arr2, curInit ) || FlStringUtil.equals( arr3, curInit ) ) {
          // convert
          fixMark = true;
          if(get().equals("k-epsilon")) {
            initCoeff.get(j).set(kInd,k);
            initCoeff.get(j).set(epsInd,logk + "+" + k + "+log(" + am.getAssign( "Cmu" ) + ")");
          } else if(get().equals("k-omega_k")) {
            initCoeff.get(j).set(eps_omegaInd,"exp("+k+")");
            initCoeff.get(j).set(logkInd,logk);
          }
        }
        
      } else if(mod.equals("k-omega_k")) {
        // For k-omega_k the plain pattern expects 1 rather than 0 in the eps_omega slot.
        arr1[eps_omegaInd] = "1";
        arr2[eps_omegaInd] = "exp(" + k + ")";
        arr2[logkInd] = logomega + "-" + k + "-log(" + am.getAssign( "Cmu" ) + ")";
        arr3[eps_omegaInd] = "exp(" + k + ")";
        arr3[logkInd] = logk;
        curInit[eps_omegaInd] = initCoeff.get( j ).getPlain( eps_omegaInd, 0 );
        curInit[logkInd] = initCoeff.get( j ).getPlain( logkInd, 0 );
        if (FlStringUtil.equals( arr1, curInit ) || FlStringUtil.equals( arr2, curInit ) || FlStringUtil.equals( arr3, curInit ) ) {
          // convert
          fixMark = true;
          if(get().equals("k-epsilon")) {
            initCoeff.get(j).set(kInd,"log(" + eps_omega + ")");
            initCoeff.get(j).set(epsInd,logk + "+log(" + eps_omega + ")+log(" + am.getAssign( "Cmu" ) + ")");
          } else if(get().equals("k-omega_logk")) {
            initCoeff.get(j).set(kInd,"log(" + eps_omega + ")");
            initCoeff.get(j).set(logkInd,logk);
          }
        }

      }
      // Velocity and pressure entries are replaced by their variable names only in converted
      // groups.
      if ( fixMark ) {
        for (int i = 0; i < vel.length; i++) {
          initCoeff.get( j ).set( velInd[i], vel[i] );
        }
        initCoeff.get( j ).set( pInd, pres );
      }
    }
  
  }
  
  /**
   * The superclass conversion runs first, so the changes here are applied on top of it. When the
   * mode does not use laminar inflow conditions and a walltype coefficient exists, each inflow or
   * outflow type of (laminar) is replaced by the default of the type coefficient. The loop runs
   * over the length of type, so intype and outtype must be at least as long.
   */
  protected void fixBoundaryTypes(ApplMode form, ApplEqu equ, String modid) {
    super.fixBoundaryTypes(form, equ, modid);
    // Now after this general conversion fix laminar stuff
    Coeff walltypec = equ.get( "walltype" ); // not always existing
    Coeff typec = equ.get( "type" );         
    Coeff intypec = equ.get( "intype" );      
    Coeff outtypec = equ.get( "outtype" );   
    int dim = typec.length();
    if (!((CfdApplMode)form).useLaminarInflowBc() && walltypec != null)
      for(int i = 0;i < dim; i++) {
        if(intypec.get( i ).get().equals( "(laminar)" ))
          intypec.set(i,typec.getDefault());
        if(outtypec.get( i ).get().equals( "(laminar)" )) 
          outtypec.set(i,typec.getDefault());
  }

  }

}
