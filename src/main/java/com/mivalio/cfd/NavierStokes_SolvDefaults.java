/*
 * Seeds FlProperties with solver defaults for Navier–Stokes and related flow modes through p.init,
 * choosing direct or multigrid iterative solvers by space dimension. getNSDefaults is reached
 * through two shorter overloads and adds transient and stationary settings. The other methods add
 * a few keys for turbulence, thermal, Brinkman, level-set and two-phase cases.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.FlProperties;

public class NavierStokes_SolvDefaults {

    public NavierStokes_SolvDefaults() {
    }

    /**
     * Treats the run as non-stationary, so the next overload also sets the transient keys.
     */
    public static void getNSDefaults(FlProperties p, int dim, String prefix) {
        getNSDefaults(p, dim, prefix, false);
    }

    public static void getNSDefaults(FlProperties p, int dim, String prefix,
                                     boolean isstationary) {
        // istrsm is the negation of isstationary, so only stationary callers skip the
        // time-stepping keys.
        getNSDefaults(p, dim, prefix, isstationary, !isstationary);
    }

    public static void getNSDefaults(FlProperties p, int dim, String prefix,
                                     boolean isstationary, boolean istrsm) {
	// A null prefix gives bare keys such as "seggrp1.subiter"; prefix "ns" gives
	// "ns_seggrp1.subiter". Keys such as "linsolver" never take the prefix.
	prefix = prefix == null ? "": prefix + "_";
	p.init("estrat", "1");
	p.init("hnlin", "on");
	// In 2D the global solver and all three segregated groups use pardiso; group 2 gets three
	// subiterations and the others one.
	if (dim ==2) {
	  p.init("linsolver", "pardiso");
	  p.init(prefix + "seggrp1.subiter", "1");
	  p.init(prefix + "seggrp1.linsolver", "pardiso");
	  p.init(prefix + "seggrp1.itol", "1.0E-3");
	  p.init(prefix + "seggrp1.rhob", "20.0");
	  p.init(prefix + "seggrp2.subiter", "3");
	  p.init(prefix + "seggrp2.linsolver", "pardiso");
	  p.init(prefix + "seggrp2.itol", "1.0E-3");
	  p.init(prefix + "seggrp2.rhob", "20.0");
	  p.init(prefix + "seggrp3.subiter", "1");
	  p.init(prefix + "seggrp3.linsolver", "pardiso");
	  p.init(prefix + "seggrp3.itol", "1.0E-3");
	  p.init(prefix + "seggrp3.rhob", "20.0");
	} else if (dim == 3) {
	  p.init("linsolver", "bicgstab");
	  p.init("rhob", "20");
	  p.init("itrestart", "100");
	  p.init("prefuntype", "right");
	  p.init("prefun", "gmg");
	  p.init("mgauto", "anyshape");
	  p.init("presmooth", "vanka");
	  p.init("postsmooth", "vanka");
	  p.init("presmooth.iter", "1");
	  p.init("seconditer", "3");
	  p.init("relax", "0.8");
	  p.init("postsmooth.iter", "1");
	  p.init("vankasolv", "direct");
	  p.init("csolver", "pardiso");
	  p.init("preorder", "nd");
	  p.init(prefix + "seggrp1.subiter", "1");
	  p.init(prefix + "seggrp1.linsolver", "bicgstab");
	  p.init(prefix + "seggrp1.itol", "1.0E-3");
	  p.init(prefix + "seggrp1.rhob", "20.0");
	  p.init(prefix + "seggrp1.prefun", "gmg");
	  p.init(prefix + "seggrp1.mgauto", "anyshape");
	  p.init(prefix + "seggrp1.presmooth", "ssor");
	  p.init(prefix + "seggrp1.postsmooth", "ssor");
	  p.init(prefix + "seggrp1.presmooth.iter", "3");
	  p.init(prefix + "seggrp1.seconditer", "3");
	  p.init(prefix + "seggrp1.relax", "0.8");
	  p.init(prefix + "seggrp1.postsmooth.iter", "3");
	  p.init(prefix + "seggrp1.vankasolv", "direct");
	  p.init(prefix + "seggrp1.csolver", "pardiso");
	  p.init(prefix + "seggrp1.preorder", "nd");
	  p.init(prefix + "seggrp2.subiter", "3");
	  p.init(prefix + "seggrp2.linsolver", "gmres");
	  p.init(prefix + "seggrp2.itol", "1.0E-3");
	  p.init(prefix + "seggrp2.rhob", "20.0");
	  p.init(prefix + "seggrp2.prefun", "gmg");
	  p.init(prefix + "seggrp2.mgauto", "anyshape");
	  p.init(prefix + "seggrp2.presmooth", "ssor");
	  p.init(prefix + "seggrp2.postsmooth", "ssor");
	  p.init(prefix + "seggrp2.presmooth.iter", "3");
	  p.init(prefix + "seggrp2.postsmooth.iter", "3");
	  p.init(prefix + "seggrp2.relax", "0.8");
	  p.init(prefix + "seggrp2.vankasolv", "direct");
	  p.init(prefix + "seggrp2.csolver", "pardiso");
	  p.init(prefix + "seggrp2.preorder", "nd");
	  p.init( prefix + "seggrp3.subiter", "1");
	  p.init( prefix + "seggrp3.linsolver", "gmres");
	  p.init( prefix + "seggrp3.itol", "1.0E-3");
	  p.init( prefix + "seggrp3.rhob", "20.0");
	  p.init( prefix + "seggrp3.prefun", "gmg");
	  p.init( prefix + "seggrp3.mgauto", "anyshape");
	  p.init( prefix + "seggrp3.presmooth", "ssor");
	  p.init( prefix + "seggrp3.postsmooth", "ssor");
	  p.init( prefix + "seggrp3.presmooth.iter", "3");
	  p.init( prefix + "seggrp3.postsmooth.iter", "3");
	  p.init( prefix + "seggrp3.relax", "0.8");
	  p.init( prefix + "seggrp3.vankasolv", "direct");
	  p.init( prefix + "seggrp3.csolver", "pardiso");
	  p.init( prefix + "seggrp3.preorder", "nd");
	}
	p.init("uscale", "none");
	// Transient settings: genalpha with rhoinf 0.5 and the Jacobian formed once, damping 0.8 for
	// groups 1 and 2. For dim 2 and 3 the group-2 subiter of 3 matches the value set above.
	if (istrsm) {//Transient interface
	  p.init("odesolver", "genalpha");
	  p.init("symmetric", "off");
	  p.init("rhoinf", "0.5");
	  p.init("jtech", "once");
	  p.init("timemaxiter", "5");
	  p.init("tsteps", "manual");
	  p.init("maxlinit", "100");
	  p.init( prefix + "seggrp1.timesubdamp", "0.8");
	  p.init( prefix + "seggrp1.timesubjtech", "once");
	  p.init( prefix + "seggrp2.timesubdamp", "0.8");
	  p.init( prefix + "seggrp2.timesubjtech", "once");
	  p.init( prefix + "seggrp2.subiter", "3");
	}
	if (isstationary) {
	    // For stationary 3D runs, pardiso and mgauto "shape" are issued for keys already given
	    // bicgstab and anyshape above.
	    if (dim == 3) {
                p.init("linsolver", "pardiso");
                p.init("mgauto", "shape");
	    }
	}
    }

    /**
     * maxiter 50 is set for every dim; 3D adds fgmres with gmg and a gmres vanka solver.
     */
    public static void getTurbSolvDefaults(FlProperties p, int dim) {
        p.init("maxiter", "50");
	if (dim == 3) {
	    p.init("linsolver", "fgmres");
	    p.init("prefun", "gmg");
	    p.init("vankasolv", "gmres");
	    p.init("relax", "0.8");
	    p.init("seconditer", "3");
	}
    }

    public static void getFluidThermalDefaults(FlProperties p, int dim) {
	// Only 3D gets these relaxation settings.
	if( dim==3 ) {
	    p.init("relax", "0.8");
	    p.init("seconditer", "3");
	}
    }

    public static void getBrinkmanDefaults(FlProperties p, int dim) {
        if (dim == 3) {
            p.init("mgauto", "shape");
        }
    }

    public static void getLevelSetDefaults(FlProperties p, int dim) {
	// maxorder 2 is set whatever the dim.
	p.init("maxorder", "2");
    }

    public static void getMemsTwoPhaseFlowDefaults(FlProperties p, int dim) {
	// estrat and uscale repeat the getNSDefaults values, together with maxorder 2 and pardiso for
	// every dim.
	p.init("estrat", "1");
	p.init("uscale", "none");
   	p.init("maxorder", "2");
	p.init("linsolver", "pardiso");
    }
}
