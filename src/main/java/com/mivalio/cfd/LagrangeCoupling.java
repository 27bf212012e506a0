/*
 * Couples a NavierStokes mode with a partner application mode through a multiphysics coupling
 * whose element choices depend on whether the partner reports isModule(). getElemInfo offers
 * parallel long and short element names plus a default. getMappedShortDescr turns a chosen short
 * name into the name used for mode index 0 or for the partner. addNamedIndGroups fills each mode's
 * subdomain equation with a default group and a solid-domain group. The partner mode stored by the
 * constructor is the state the element lists and mappings read, and addNamedIndGroups expects
 * forms[0] to be the NavierStokes mode and forms[1] the partner.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsCplElemInfo;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.controls.FlLocale;

public class LagrangeCoupling extends MultiphysicsCpl {
  
  /**
   * Fixed at construction; its isModule() flag selects between the seven-entry and five-entry
   * element lists and between the two name-mapping rules.
   */
  private ApplMode partnerMode;
  
  public LagrangeCoupling( NavierStokes sm, ApplMode partnerMode, String extra ){
    // The coupling is keyed by the runtime classes of both modes, with the NavierStokes mode
    // first.
    super( new Class[] {sm.getClass(), partnerMode.getClass() }, extra );
    this.partnerMode = partnerMode;
  }

  public ElemInfo getElemInfo() {
      return new MultiphysicsCplElemInfo(){
        // Long names here and short names below are parallel arrays where one index means one
        // element, so an entry added to one list needs a matching entry at the same place in the
        // other.
        public String[] getDescriptions() {
          if ( getPartnerMode( LagrangeCoupling.this ).isModule() )
            return new String[] {
              "Lagrange_Linear",
              "Lagrange_P2P1_T1_J1",
              "Lagrange_P2P1_T2_J1",
              "Lagrange_P2P1_T2_J2",
              "Lagrange_P3P2_T2_J1",
              "Lagrange_P3P2_T3_J1",
              "Lagrange_P3P2_T3_J3" };
          else
            return new String[] {
                "Lagrange_Linear",
                "Lagrange_P2P1_T1",
                "Lagrange_P2P1_T2",
                "Lagrange_P3P2_T2",
                "Lagrange_P3P2_T3" };
        }
        public String[] getShortDescr() {
          if ( getPartnerMode( LagrangeCoupling.this ).isModule() )
            return new String[] {
                "Lag1",
                "LagP2P1T1J1",
                "LagP2P1T2J1",
                "LagP2P1T2J2",
                "LagP3P2T2J1",
                "LagP3P2T3J1",
                "LagP3P2T3J3" };
          else
            return new String[] {
                "Lag1",
                "LagP2P1T1",
                "LagP2P1T2",
                "LagP3P2T2",
                "LagP3P2T3" };
        }
        // Each default is present in the short-name list for the same partner state.
        public String getDefault() {
          if ( getPartnerMode( LagrangeCoupling.this ).isModule() )
            return "LagP2P1T2J1";
          else
            return "LagP2P1T2";
        }
      };
  }
  
  /**
   * Index 0 gets the family name and other indices get the partner-side name. indexOf(...)>0
   * accepts a match anywhere after the first character, which every listed name allows because
   * each starts with Lag. Example: ed = LagP3P2T3 gives Lagp3p2 for i = 0 and, with a non-module
   * partner, Lag3 for i = 1.
   */
  public String getMappedShortDescr(int i, String ed) {
    if ( i == 0) {
      if (ed.indexOf("P2P1")>0) 
        return "Lagp2p1";
      else if(ed.indexOf("P3P2")>0)
        return "Lagp3p2";
      else
        return ed;
    } else {
      // "Lag1" matches none of these tests and is returned unchanged.
      if ( partnerMode.isModule() ) {
        // Module names are tested by full suffix such as T2J1 or T2J2, so the two T2 variants map
        // to different names; an unmatched name falls through to the final return.
        if (ed.indexOf("T1J1")>0) 
          return "Lag1";
        else if (ed.indexOf("T2J1")>0) 
          return "LagT2J1";
        else if(ed.indexOf("T2J2")>0)
          return "Lag2";
        if (ed.indexOf("T3J1")>0) 
          return "LagT3J1";
        else if(ed.indexOf("T3J3")>0)
          return "Lag3";
      }
      else {
        if (ed.indexOf("T1")>0) 
          return "Lag1";
        else if (ed.indexOf("T2")>0) 
          return "Lag2";
        else if(ed.indexOf("T3")>0)
          return "Lag3";
      }
      return ed;
    }
  }

  /**
   * Adds groups only when the equation's element dimension equals the mode's maximum space
   * dimension, so lower-dimension equations are left alone. For formIdx 0 or 1 a default group is
   * added before the solid-domain group.
   */
  public void addNamedIndGroups( int formIdx, ApplEqu equ, ApplMode[] forms ) {
    if ( formIdx == 0 && equ.getEDim() == forms[formIdx].getSDimMax() ) {
      // Include density.
      String parab_API = forms[1].getAssign( "rho" );
      int i = equ.addDefaultIndGroup();
      equ.get( "name" ).get( i ).set( "default" );
      equ.get( "rho" ).get( i ).set( parab_API );
      // auxiliary code to set heat equation coupling
      if (forms[0].getProp("weakcompflow" ) != null) {
        String T = forms[1].getDim()[0];
        equ.get( "rhofcnp" ).get( i ).set( "1" );
        equ.get( "rhofcnT" ).get( i ).set( "1" );
        equ.get( "rhofcnTname" ).get( i ).set( T );
        equ.get( "Tflowtype" ).get( i ).set( "nonisoT" );
        ((NavierStokes)forms[0]).setHeatCoupled( true );
      }
    }
    if ( formIdx == 1 && equ.getEDim() == forms[formIdx].getSDimMax() ) {
      
      NavierStokes sIdm = (NavierStokes)forms[0];
      
      CfdDimInfo dim = sIdm.getDimInfo();
      // Dimension group 0 holds the velocity names and group 1 the pressure name; the third
      // velocity name is read only above two dimensions.
      String uS = dim.getDimNames( sIdm, 0 )[0];
      String vS = dim.getDimNames( sIdm, 0 )[1];
      String wS = "";
      if (forms[0].getNSDims()>2) {
        wS = dim.getDimNames( sIdm, 0 )[2];
      }
      String pS = dim.getDimNames( sIdm, 1 )[0];
      
      // Include the velocity and pressure variables u, v, w and p
      int i = equ.addDefaultIndGroup();
      equ.get( "name" ).get( i ).set( "default" );
      // Optional coefficients are guarded with null checks; u and v are set without one and must
      // exist in the partner equation.
      if ( equ.get( "convOn" ) != null )
        equ.get( "convOn" ).get( i ).setInt( 1 );
      equ.get( "u" ).get( i ).set( uS );
      equ.get( "v" ).get( i ).set( vS );
      if (forms[0].getNSDims() > 2)
        equ.get( "w" ).get( i ).set( wS );
      if ( equ.get( "p" ) != null )
        equ.get( "p" ).get( i ).set( pS );
      // Absolute pressure is the flow pressure offset by 101325 Pa, e.g. pressure p gives
      // 101325[Pa]+p.
      if ( equ.get( "pA" ) != null )
        equ.get( "pA" ).get( i ).set( "101325[Pa]+" + pS );
      if ( equ.get( "eta" ) != null )
        equ.get( "eta" ).get( i ).set( sIdm.getAssign( "eta" ) );
      if ( forms[0].getNSDims() > 1 ){
        equ.get( "cdtypesystem" ).get( i ).set( "system" );
        equ.get( "cdon" ).get( i ).set( "1" );
      }
      // streamline diffusion on
      Coeff sdon  = equ.get( "sdon" );
      Coeff sdtype = equ.get( "sdtype" );
      if ( sdon != null )
        equ.get("sdon").get(i).set( "1" );
      if ( sdtype != null )
        equ.get("sdtype").get(i).set( "gls" );
    }
    if (equ.getEDim() == forms[formIdx].getSDimMax()) {
      int i = equ.addDefaultIndGroup();
      equ.get( "name" ).get( i ).set( FlLocale.getString("Solid_domain") );
      // In the partner's solid group convection is off and every coupled flow quantity is 0.
      if ( formIdx == 1 ) {
        if ( equ.get( "convOn" ) != null )
          equ.get( "convOn" ).get( i ).setInt( 0 );
        if ( equ.get( "sdon" ) != null )
          equ.get("sdon").get(i).set( "0" );
        equ.get( "u" ).get( i ).set( "0" );
        equ.get( "v" ).get( i ).set( "0" );
        if ( forms[0].getNSDims() > 2 )
          equ.get( "w" ).get( i ).set( "0" );
        if ( equ.get( "p" ) != null )
          equ.get( "p" ).get( i ).set( "0" );
        if ( equ.get( "pA" ) != null )
          equ.get( "pA" ).get( i ).set( "0" );
        if ( equ.get( "eta" ) != null )
          equ.get( "eta" ).get( i ).set( "0" );
      }
      // In the flow mode the solid group is marked unused.
      if ( formIdx == 0 ) {
        equ.get( "usage").get( i ).setInt( 0 );
      }
      
    }
    
  }
  
  /**
   * Lets the anonymous ElemInfo read the private partnerMode of its enclosing coupling.
   */
  static ApplMode getPartnerMode(LagrangeCoupling cpl) { return cpl.partnerMode; }

}
