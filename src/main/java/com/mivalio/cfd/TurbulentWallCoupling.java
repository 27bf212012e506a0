/*
 * Couples three modes: index 0 is the fluid mode with temperature as first variable, 1 the solid
 * mode and 2 the flow mode, matching the class order given to the superclass. getElemInfo and
 * getMappedShortDescr turn one combined element choice into per-mode element names, with extra J
 * variants when the fluid mode's modules include HT. addNamedIndGroups pre-fills domain and wall
 * groups for each mode using the other modes' variable names, and getDim names the combined
 * unknowns.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsCplElemInfo;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringList;

public class TurbulentWallCoupling extends MultiphysicsCpl {

  public TurbulentWallCoupling(ApplMode am1, ApplMode am2, ApplMode am3,
          String turbulenceModel, String selection) {

    // The class order fixes the indices used as propNr in addNamedIndGroups and as dim in
    // getMappedShortDescr.
    super(new Class[]{am1.getClass(), am2.getClass(), am3.getClass()}, selection);
    turbulenceMode = am3;
    fluidMode = am1;
    solidMode = am2;
    this.turbulenceModel = turbulenceModel;
  }

  public ElemInfo getElemInfo() {
    return
      new MultiphysicsCplElemInfo() {  // inner class
	FlStringList modules;
	{
	  // modules is read once, when getElemInfo builds this object, so a later module change needs
	  // a new getElemInfo call.
	  modules = new FlStringList(fluidMode.getModules());
	}
	public String[] getDescriptions() {
	  // getDescriptions and getShortDescr must stay parallel: seven entries with HT, five without,
	  // in the same order; getDefault must name one of the short entries.
	  if (modules.contains("HT")) return new String[]{"Lagrange_Linear", 
		    "Lagrange_P2P1_T1_J1",
		    "Lagrange_P2P1_T2_J1",
		    "Lagrange_P2P1_T2_J2",
		    "Lagrange_P3P2_T2_J1",
		    "Lagrange_P3P2_T3_J1",
		    "Lagrange_P3P2_T3_J3"
      };
	  else return new String[]{"Lagrange_Linear", 
		    "Lagrange_P2P1_T1", 
		    "Lagrange_P2P1_T2", 
		    "Lagrange_P3P2_T2", 
		    "Lagrange_P3P2_T3"  
      };
	}
	public String[] getShortDescr() {
	  if (modules.contains("HT")) return new String[]{"Lag1", 
		    "LagP2P1T1J1",
		    "LagP2P1T2J1",
		    "LagP2P1T2J2",
		    "LagP3P2T2J1",
		    "LagP3P2T3J1",
		    "LagP3P2T3J3"
      };
	  else return new String[]{"Lag1", 
		    "LagP2P1T1", 
		    "LagP2P1T2", 
		    "LagP3P2T2",
		    "LagP3P2T3",  
      };
	}
	public String getDefault() {
    if (modules.contains("HT")) return "LagP2P1T2J1";
    else return "LagP2P1T2"; 
	}
      };
  }

  public String getMappedShortDescr(int dim, String descr) {
    // index 2 is the turbulence mode
    if (dim==2) {
      // Example: LagP2P1T2J1 contains P2P1 at index 3, so the flow mode gets Lagp2p1; a match at
      // index 0 is ignored, which the Lag prefix makes moot.
      if (descr.indexOf("P2P1")>0) return "Lagp2p1";
      else if (descr.indexOf("P3P2")>0) return "Lagp3p2";
      else return descr;
    } else {
	if (new FlStringList(fluidMode.getModules()).contains("HT")) {
	  // With HT, LagP3P2T2J1 gives LagT2J1 and LagP2P1T2J2 gives Lag2; Lag1 itself falls through
	  // unchanged.
	  if (descr.indexOf("T1J1")>0) return "Lag1";
	  else if (descr.indexOf("T2J1")>0) return "LagT2J1";
	  else if (descr.indexOf("T2J2")>0) return "Lag2";
	  else if (descr.indexOf("T3J1")>0) return "LagT3J1";
	  else if (descr.indexOf("T3J3")>0) return "Lag3";
	  else return descr;
	} else {
	  // Without HT, LagP3P2T3 contains neither T1 nor T2, so it maps to Lag3.
	  if (descr.indexOf("T1")>0) return "Lag1";
	  else if (descr.indexOf("T2")>0) return "Lag2";
	  else if (descr.indexOf("T3")>0) return "Lag3";
	  else return descr;	  
	}
    }
  }

  public void addNamedIndGroups(int propNr, ApplEqu equ, ApplMode[] aps) {
    int curSDim = aps[propNr].getNSDims();
    int ng;
    // At domain level two groups are added, default first and then the localized solid group; each
    // mode sets usage 0 on the group that is not its own.
    if (equ.getEDim() == curSDim) {
      // add Default_fluid group
      ng = equ.addDefaultIndGroup();
      equ.get("name").get(ng).set("default");
      int solidGroup = equ.addDefaultIndGroup();
      equ.get("name").get(solidGroup).set(FlLocale.getString("Solid_domain"));
      Coeff sdon = null;
      Coeff sdtype = null;
      Coeff convOn = null;
      if (propNr == 0 || propNr == 2) {
      	equ.get("usage").get(solidGroup).setInt(0);
	if (propNr==0) {
	  // fluid domain group
	  if (equ.get("kT") != null) {
	    // Set only when a kT coefficient exists; the value multiplies the fluid mode's C name by
	    // the flow mode's etaT name.
	    equ.get("kT").get(ng).set(aps[propNr].getAssign("C")+"*"+aps[2].getAssign("etaT"));
	  }
      	  convOn = equ.get("convOn");
      	  if (convOn != null) convOn.get(ng).setInt(1);
      	  equ.get("u").get(ng).set(aps[2].getDim()[0]);
      	  equ.get("v").get(ng).set(aps[2].getDim()[1]);
      	  if (curSDim > 2) {
      	    equ.get("w").get(ng).set(aps[2].getDim()[2]);
      	  }
      	  // aps[2] must be a NavierStokes mode or this cast throws.
      	  NavierStokes ns = (NavierStokes)aps[2];
      	  CfdDimInfo cdi = ns.getDimInfo();
      	  // Without a p coefficient, pA is set to 101325 plus the flow mode's pressure name.
      	  if (equ.get("p")!=null) {
      	    equ.get("p").get(ng).set(cdi.getDimNames(ns, 1)[0]);
      	  } else {
      	    equ.get("pA").get(ng).set("101325+"+cdi.getDimNames(ns, 1)[0]);
      	  }
      	  equ.get("eta").get(ng).set(ns.getAssign("eta"));
      	  equ.get("etaT").get(ng).set(ns.getAssign("etaT"));
      	  if (aps[1].getNSDims()>1) { // solid mode dim > 1D
                  equ.get("cdtypesystem").get(ng).set("system"); 
                  equ.get("cdon").get(ng).set("1"); 
          	}
	  sdon = equ.get("sdon");
      	  sdtype = equ.get("sdtype");
              if (sdon!=null) equ.get("sdon").get(ng).set("1");
              // gls here is the value GlsCheck requires before enabling its control.
              if (sdtype!=null) equ.get("sdtype").get(ng).set("gls");
	} else {
      	  // fluid domain group: non-isothermal flow
	  String tr = aps[0].getAssign("rho");
	  String t = aps[0].getDim()[0]; // T
	  equ.get("rho").get(ng).set(tr);
      	  equ.get("rhofcnp").get(ng).set("1");
	  equ.get("rhofcnT").get(ng).set("1");
	  equ.get("rhofcnTname").get(ng).set(t);
          equ.get("Tflowtype").get(ng).set("nonisoT");
      	  NavierStokes ns = (NavierStokes)aps[2];
      	  // Marks the flow mode itself as heat coupled, a side effect beyond filling equ.
      	  ns.setHeatCoupled(true);
	}
      } else if (propNr == 1) { // solid domain
      	equ.get("usage").get(ng).setInt(0);
	if (equ.get("sdon") != null) {
	  equ.get("sdon").get(solidGroup).set("0");
	}
      }
    }
    if (propNr==0 && equ.getEDim() == curSDim-1) {
      // heat flux groups
      String t =  aps[propNr].getDim()[0]; // T
      String ts = aps[1].getDim()[0]; // T for solid comp
      ng = equ.addDefaultIndGroup();
      equ.get("name").get(ng).set("wall");
      equ.get("type").get(ng).set("qw");
      String tplus;
      // With a dwplus coefficient the wall quantities pass through from the flow mode; otherwise
      // q0 and Tplus are written as expressions, e.g. q0 =
      // rho*C*Cmu^(1/4)*sqrt(k0)*(Ts-T)/(Tplus), each name taken from its owning mode.
      if (equ.get("dwplus")!=null) {
        equ.get("k0").get(ng).set(aps[2].getAssign("k0")); 
	equ.get("Tw").get(ng).set(ts); 
	equ.get("dw").get(ng).set(aps[2].getAssign("dw")); 
	equ.get("dwplus").get(ng).set(aps[2].getAssign("dwplus")); 
      } else {
        equ.get("q0").get(ng).set( 
            aps[propNr].getAssign("rho") + "*" + aps[propNr].getAssign("C") + "*" +
            aps[2].getAssign("Cmu") + "^(1/4)*sqrt(" + aps[2].getAssign("k0") +")" +
            "*(" + ts + "-" + t + ")" +
            "/(" + aps[propNr].getAssign("Tplus") + ")"
            );
            tplus = "1/" + aps[2].getAssign("kappa") + 
            "*log(" + aps[2].getAssign("dwplus") + ")" + 
            "+15*0.7^(2/3)-1/(2*" + aps[2].getAssign("kappa") + ")" +
            "*(1+log(" +  aps[2].getAssign("kappa") + "/1e-3))";
            equ.get("Tplus").get(ng).set(tplus);
      }
      // T0 gets the solid temperature in both branches.
      equ.get("T0").get(ng).set(ts);
    }
    if (propNr==1 && equ.getEDim() == curSDim-1) { // interface
       ng = equ.addDefaultIndGroup();
       equ.get("name").get(ng).set("wall");
	if (new FlStringList(fluidMode.getModules()).contains("HT")) {
	  equ.get("type").get(ng).set("q");
	  // The solid side takes the negated heat flux from the fluid mode, qwf with HT and q0
	  // otherwise, so the same flux enters the solid with opposite sign.
	  equ.get("q0").get(ng).set("-" + aps[0].getAssign("qwf")); // qwf
	} else {
	  equ.get("type").get(ng).set("q");
	  equ.get("q0").get(ng).set("-" + aps[0].getAssign("q0")); // q0
	}
    }
  }

  public String[] getDim() {
    FlStringList l = new FlStringList();
    // Example: if both fluid and solid default names were {T}, the list starts Tf, Ts; turbulence
    // names follow without a suffix.
    String[] dim = fluidMode.defaultDim(fluidMode.getNSDims());
    for (int i=0; i<dim.length; i++) { dim[i] = dim[i]+"f" ; }
    l.addAll(dim);
    dim = solidMode.defaultDim(solidMode.getNSDims());
    for (int i=0; i<dim.length; i++) { dim[i] = dim[i]+"s" ; }
    l.addAll(dim);
  
    l.addAll(turbulenceMode.defaultDim(turbulenceMode.getNSDims()));
    // Only k-epsilon and k-omega_logk add two log variables; any other model name adds none.
    if (turbulenceModel.equals("k-epsilon")) {
       l.add("logk");
       l.add("logd");
    } else if (turbulenceModel.equals("k-omega_logk")) {
       l.add("logk");
       l.add("logw");
    }
    return l.toArray();
  }

  private ApplMode turbulenceMode;
  private ApplMode fluidMode;
  private ApplMode solidMode;
  private String turbulenceModel;
}
