/*
 * Builds the boundary conditions of an acoustic application mode as expression strings for the
 * finite element solver. defaults sets the starting "type" values and, when solved per spatial
 * dimension, the Z and kdir defaults. compute writes one constraint and one weak expression per
 * boundary, chosen by its plain type name. slaveCompute fills the pair-based types (SH, pIMP, VSH)
 * using each pair's source operator. computeCommon and compute both rebuild the index arrays of
 * this equation and of sel for "(VSH)" pairs, so that the two stay aligned before their entries
 * are filled.
 */
package com.mivalio.aco;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.Pair;
import com.mivalio.api.server.SDim;
import com.mivalio.em.Scaling;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;

/**
 * Equation set for entities one dimension below the mode's highest spatial dimension; the
 * constructor passes getSDimMax()-1 to the base class.
 */
public class Aeroacoustics_Bnd extends ApplEqu {

  public Aeroacoustics_Bnd(ApplMode app_, AppSpec spec) {
    super(app_, spec, app_.getSDimMax()-1);
  }

  /**
   * Sets "SH" as the general type default and overrides it with "cont" at positions 3 and 50; Z
   * and kdir get defaults only when this equation is solved on every spatial dimension.
   */
  public void defaults(SDim sdim) {
    String[] allsd = sdim.sDimCompute(); // spatial dim variables
    int nsd = sdim.getNSDims();
    get("type").setDefault(new CoeffValue("SH"));
    get("type").setDefault(3, new CoeffValue("cont"));
    get("type").setDefault(50, new CoeffValue("cont"));
    if (nsd==app.getSDimMax()) { // solved per spatial dim.
      get("Z").setDefault(new CoeffValue("1.25*343"));
      String[] kval = new String[nsd];
      // Makes kdir point against the normal, one entry per spatial variable; for allsd {"x","y"}
      // the default is {"-nx","-ny"}.
      for (int i=0; i<nsd; i++)
        kval[i] = "-n"+allsd[i];
      get("kdir").setDefault(new CoeffValue(kval));
    }
  }

  /**
   * For each "(VSH)" pair group, gives every destination domain its own new index and then
   * switches those boundaries' shape functions to the auxiliary field w.
   */
  public void computeCommon(Fem fem, FemEqu sel) throws FlException {
    super.computeCommon(fem, sel);
    // Find pressure trace boundaries that have to be coupled with others:
    Coeff shco = sel.get("shape");
    ApplEqu pairs = app.getPairEqu(app.getSDimMax() - 1);
    Coeff ptype = pairs.get("type");

    int totalcases = app.getShapeMeshCase().getNCases();
    // Index ii below holds the pair entries whose pair index equals ipairs, so one pass handles
    // all entries of that group.
    for (int ipairs=0; ipairs<pairs.length(); ipairs++) {
      if(ptype.get(ipairs).get().equals("(VSH)")){
        int[] ii = FlArrayUtil.find(pairs.getInd(), ipairs);
        // A copy is edited so the unchanged index array can still be passed as the first input to
        // mergeInds.
        int[] destinationMergeInd = this.getInd().clone();
        int[][] dstdoms = new int[ii.length][];
        int counter = 0;
        for (int ic=0; ic<ii.length; ic++) {
          Pair cp = pairs.getPairs()[ii[ic]];
          dstdoms[ic] = FlArrayUtil.merge(new int[][] {cp.getDstDomains()});
          for (int idst=0; idst<dstdoms[ic].length; idst++) {
            // New indices start after the current entries and counter runs across all pair
            // entries, so they never collide; with length 4 and three destination domains they
            // become 4, 5 and 6.
            destinationMergeInd[dstdoms[ic][idst]] = this.length() + counter;
            counter++;
          }
        }
        // The first result becomes the shared index array, and the other two reorder this
        // equation's and sel's entries; both must be applied together or the coefficients would
        // belong to the wrong boundaries.
        int[][] mergeinds = this.mergeInds(new int[][] {this.getInd(), sel.getInd(), destinationMergeInd});
        this.setInd(mergeinds[0]);
        this.reorder(mergeinds[1]);
        sel.setInd(mergeinds[0]);
        sel.reorder(mergeinds[2]);

        // Set shape functions to w on merged boundaries:
        for (int i=0; i<this.length(); i++) {
          for (int ic=0; ic<ii.length; ic++) {
            // Takes the first domain carrying index i and checks whether it is a destination of
            // pair entry ic; this requires every index from 0 to length-1 to still be in use.
            if (FlArrayUtil.contains(dstdoms[ic],FlArrayUtil.find(this.getInd(),i)[0])) {
              for (int ishape=0; ishape<totalcases; ishape++) {
                String wname = "w" + app.getAssignSuffix(); 
                String sname = "shlag";
                String essl = "";
                int[] shapeorder = FlApiUtil.getShapeOrder(app); 
		// Produces for example shlag(2,'w' plus suffix) when the shape order of case ishape is 2,
		// stored at row ishape, column 1 of that boundary's shape entry.
		essl = new StringBuffer().append(sname).append("(").append(shapeorder[ishape]).append(",'").append(wname).append("')").toString();
		shco.get(i).set(ishape,1,essl);
              }
            } 
          } 
        }
      }
    } 
  }

  /**
   * Resets every boundary's weak term to its default, then writes zero constraints for the pair
   * types and builds weak terms through pairs[i]'s source operator, where name(expr) evaluates
   * expr across the pair.
   */
  protected void slaveCompute(Fem fem, FemEqu sel) throws FlException {
    super.slaveCompute(fem, sel);
    Coeff constr = sel.get("constr");
    Coeff constrf = sel.get("constrf");
    Coeff weak = sel.get("weak");
    Coeff type = get("type");
    String[] allsd = dimCompute();                // dependent variables
    String[] spdimcomp = app.getSDim().sDimCompute();  // spatial dim variables
    // Uses "modal" when fewer dimensions are solved than exist, otherwise the analysis property.
    String anstype = (app.getSDimMax() < app.getNSDims() ? "modal" : app.getAnalysisProp().get()); 

    // what type of default impedance boundaries do we need
    String raxis = app.getSDim().getRadialAxis();
    ApplEqu pmleq = app.getEqu(app.getSDimMax());
    Coeff pmltype = pmleq.get("PMLtype");
    // If any domain has a PMLtype other than "none" in a harmonic analysis, the radial factor is
    // replaced by the detJbnd assignment; a missing PMLtype coefficient counts as "none".
    for (int jj=0; jj<pmleq.length(); jj++) {
      if (!(pmltype == null ? "none" : pmltype.get(jj).getPlain(0,0)).equals("none") &&
          anstype.equals("harm"))
      {
        raxis = getAssign("detJbnd");
        break;
      }
    }

    for (int i=0; i<length(); i++) {
	weak.set(i,weak.getDefault());
        // Only entry 0 of each array is ever replaced below, so the other dependent variables keep
        // the values from zeroStringArray.
        String[] defconst = FlApiUtil.zeroStringArray(allsd.length);
        String[] defweak = FlApiUtil.zeroStringArray(allsd.length);

        String ctyp = type.get(i).get();
        // SH keeps the default weak term set above and gets zero constraints.
        if(ctyp.equals("(SH)")) {
          constr.set(i, new CoeffValue(defconst));
          constrf.set(i, new CoeffValue(defconst));
        } 
        else if(ctyp.equals("(pIMP)")) {    
          String pname = pairs[i].getSrcOperator().getName();       
          // Integrals from original boundary:
          String zw = raxis+"*"+getAssign("rho")+"/"+getAssignOrZero("Z",i);
          // Builds (p - pname(p))*(zw*(-u_test + 1/i/omega*(...))), where u is the first dependent
          // variable and the two loops add one velocity term per spatial variable, and then
          // subtracts the same form with pname applied to zw, the test function and the
          // velocities.
          String alp = new StringBuffer().append("(").append(getAssign("p")).append("-").append(pname).append("(").
             append(getAssign("p")).append("))*(").append(zw).append("*(-").append(allsd[0]).
             append("_test+1/i/").append(getAssign("omega")).append("*(").toString();
          for (int jj=0; jj<spdimcomp.length; jj++)
            alp = new StringBuffer().append(alp).append("+").append(getAssign("V"+spdimcomp[jj])).append("*").append(allsd[0]).append("T").append(spdimcomp[jj]).append("_test").toString();
          alp = new StringBuffer().append(alp).append("))-").append(pname).append("(").append(zw).append(")*(-test(").append(pname).append("(").append(allsd[0]).append("))+1/i/").append(getAssign("omega")).append("*(").toString();
          for (int jj=0; jj<spdimcomp.length; jj++)
            alp = new StringBuffer().append(alp).append("+").append(pname).append("(").append(getAssign("V"+spdimcomp[jj])).append(")*test(").append(pname).append("(").append(allsd[0]).append("T").append(spdimcomp[jj]).append("))").toString();
          alp = new StringBuffer().append(alp).append(")))").toString();
          defweak[0] = alp;
          weak.set(i, new CoeffValue(defweak));
          constr.set(i, new CoeffValue(defconst));
          constrf.set(i, new CoeffValue(defconst));
        } 
        else if(ctyp.equals("(VSH)")) {
          String origname = pairs[i].getSrcOperator().getName();
          // VSH weak term: i*omega*w times the difference between the source-side raxis*rho*u_test
          // and the local one, minus w times the same difference of the velocity terms, minus
          // raxis*(p - origname(p))*w_test, which couples the pressure jump to w.
          String alp = new StringBuffer(). 
             append("i*").             
             append(getAssign("omega")).append("*").
      	     append(getAssign("w")).append("*(").
             append(origname).append("(").append(raxis).append("*").append(getAssign("rho")).
             append(")*test(").append(origname).append("(").append(allsd[0]).append("))-"). 
             append(raxis).append("*").append(getAssign("rho")).append("*").append(allsd[0]).append("_test").
	     append(")-").append(getAssign("w")).append("*(").append(origname).append("(").append(raxis).append("*").
	     append(getAssign("rho")).append(")*(").toString();
          for (int jj=0; jj<spdimcomp.length; jj++)
            alp = new StringBuffer().append(alp).append("+").append(origname).append("(").append(getAssign("V"+spdimcomp[jj])).append(")*test(").append(origname).append("(").append(allsd[0]).append("T").append(spdimcomp[jj]).append("))").toString();
          alp = new StringBuffer().append(alp).append(")-").append(raxis).append("*").append(getAssign("rho")).append("*(").toString();
          for (int jj=0; jj<spdimcomp.length; jj++)
            alp = new StringBuffer().append(alp).append("+").append(getAssign("V"+spdimcomp[jj])).append("*").append(allsd[0]).append("T").append(spdimcomp[jj]).append("_test").toString();
          alp = new StringBuffer().append(alp).append("))-").append(raxis).append("*(").append(getAssign("p")).append("-").append(origname).append("(").append(getAssign("p")).append("))*").append(getAssign("w")).append("_test").toString();
          defweak[0] = alp;
          weak.set(i, new CoeffValue(defweak));
          constr.set(i, new CoeffValue(defconst));
          constrf.set(i, new CoeffValue(defconst));
        } 
    }
  }

  /**
   * Selects each boundary's constraint and weak expression by its plain type name (SS, NM, IMP,
   * NV, phi0, RAD); any other type keeps the defaults read at the start of the loop.
   */
  public void compute(Fem fem, FemEqu sel) throws FlException {
    Coeff constr = sel.get("constr");
    Coeff weak = sel.get("weak");
    Coeff type = get("type");
    int dim = app.getSDimMax();
    String anstype = (dim < app.getNSDims() ? "modal" : app.getAnalysisProp().get()); 
    String rxax = app.getSDim().getRadialAxis();
    String[] spdimcomp = app.getSDim().sDimCompute();  // spatial dim variables
    boolean isax = app.getSDim().isAxisymmetric();
    // The third spatial name gives the out-of-plane velocity V<ax3d> used in the reduced-dimension
    // RAD terms.
    String ax3d = app.getSDim().getSDim()[2];
    String varerr = dimCompute()[0];
    ApplEqu pmleq = app.getEqu(app.getSDimMax());
    String raxis = rxax;
    Coeff pmltype = pmleq.get("PMLtype");
    for (int jj=0; jj<pmleq.length(); jj++) {
      if (!(pmltype == null ? "none" : pmltype.get(jj).getPlain(0,0)).equals("none") &&
          anstype.equals("harm"))
      {
        raxis = getAssign("detJbnd");
        break;
      }
    }

    // The wave number term carries a leading minus, so ikz squared or multiplied below already
    // includes that sign.
    String ikz = new StringBuffer().append("-").append(getAssign("ikz")).toString();

  	for (int i=0; i<length(); i++) {
      // Here plain names are compared, without the parentheses that slaveCompute's "(SH)"-style
      // tests use.
      String ctyp = type.get(i).getPlain(0,0);
  		String defconst = constr.getDefault().get();
  		String defweak = weak.getDefault().get();
  		if(ctyp.equals("SS")) {
  			// SS sets the constraint expression to the assigned pressure variable.
  			defconst = getAssign(new StringBuffer().append("p").toString());
  		} 
  		else if(ctyp.equals("NM")) {
        // NM weak term is raxis*nm*u_test.
        defweak = new StringBuffer().
                             append(raxis).append("*").
                             append(getAssignOrZero("nm",i)).append("*").
                             append(varerr).append("_test").toString();
  		} 
  		else if(ctyp.equals("IMP") || ctyp.equals("NV")) {
  			// IMP uses p/Z and NV uses nv as the normal value; with x and y the weak term becomes
  			// raxis*rho*nval*(-u_test+1/i/omega*(+Vx*uTx_test+Vy*uTy_test)).
  			String nval = "";
        if(ctyp.equals("IMP"))
           nval = new  StringBuffer().append(getAssign("p")).append("/").append(getAssignOrZero("Z",i)).toString();
        else 
           nval = new StringBuffer().append(getAssignOrZero("nv",i)).toString();
        String sval =  new StringBuffer().append(raxis).append("*").
                   append(getAssign("rho")).append("*").append(nval).append("*(-").
                   append(varerr).append("_test+1/i/").
                   append(getAssign("omega")).append("*(").toString();
        for (int jj=0; jj<spdimcomp.length; jj++)
           sval = new StringBuffer().append(sval).append("+").append(getAssign("V"+spdimcomp[jj])).append("*").append(varerr).append("T").append(spdimcomp[jj]).append("_test").toString();
  			defweak = new StringBuffer().append(sval).append("))").toString();
  		}
      else if(ctyp.equals("phi0")) {
        defconst = new StringBuffer().
            append(getAssignOrZero("phi0",i)).append("-").append(varerr).toString();
      }
      else if(ctyp.equals("RAD")) {
        // For x and y, sdiff becomes +nx*Vx+ny*Vy and sumkdir2 becomes sqrt(+kdirx^2+kdiry^2 with
        // its closing parenthesis added by each user, so kdirV reads
        // (+kdirx*Vx+kdiry*Vy)/sqrt(+kdirx^2+kdiry^2).
        String sdiff = "", kdirV = "(", kdirN = "(", kdirsc=""; 
        String sumkdir2 = "sqrt(";
        for (int jj=0; jj<spdimcomp.length; jj++) {
           sdiff = new StringBuffer().append(sdiff).append("+").append(getAssign("n"+spdimcomp[jj])).append("*").append(getAssign("V"+spdimcomp[jj])).toString();
           kdirV = new StringBuffer().append(kdirV).append("+").append(getAssignOrZero("kdir"+spdimcomp[jj],i)).append("*").append(getAssign("V"+spdimcomp[jj])).toString();
           kdirN = new StringBuffer().append(kdirN).append("+").append(getAssignOrZero("kdir"+spdimcomp[jj],i)).append("*").append(getAssign("n"+spdimcomp[jj])).toString();
           // kdirsc is kdir dotted with the coordinates, used in the phase factor of the incoming
           // wave.
           kdirsc = new StringBuffer().append(kdirsc).append("+").append(getAssignOrZero("kdir"+spdimcomp[jj],i)).append("*").append(spdimcomp[jj]).toString();
           sumkdir2 = new StringBuffer().append(sumkdir2).append("+").append(getAssignOrZero("kdir"+spdimcomp[jj],i)).append("^2").toString();
        }
	kdirV = new StringBuffer().append(kdirV).append(")/").append(sumkdir2).append(")").toString();
	kdirN = new StringBuffer().append(kdirN).append(")/").append(sumkdir2).append(")").toString();
        if (anstype.equals("harm") || anstype.equals("modal")) {
          // comgm is omega divided by the sound speed plus the normal flow component; comgmkd uses
          // the flow component along kdir instead.
          String comgm = new StringBuffer().append(getAssign("omega")).append("/(").append(getAssign("cs")).append("+").append(sdiff).append(")").toString();
	  String comgmkd = new StringBuffer().append(getAssign("omega")).append("/(").append(getAssign("cs")).append("+").append(kdirV).append(")").toString();

          // Out-of-plane wave number contributions
          if (dim==2 && !isax || dim==1 && isax) { 
	    defweak = new StringBuffer().
              append("-").append(raxis).append("*").append(getAssign("rho")).
              append("*(-i*sqrt((").append(comgm).append(")^2-(").append(ikz).append(")^2)*").
              append(varerr).append("+").append(ikz).append("*").append(varerr).
              append("*(").append(sdiff).append(")*").append(getAssign("V"+ax3d)).append("/").
              append(getAssign("cs")).append("^2").toString(); 
          } else defweak = new StringBuffer().
              append("-").append(raxis).append("*").append(getAssign("rho")).
              append("*(-i*").append(comgm).append("*").append(varerr).toString();
          defweak = new StringBuffer().append(defweak).append("-(").
              append(sdiff).append(")/").append(getAssign("cs")).append("^2*(i*").
              append(getAssign("omega")).append("*").
              append(varerr).append("-i*").append(comgm).append("*(").
              append(sdiff).append(")*").append(varerr).toString();
          defweak = new StringBuffer().
              append(defweak).append("))*").append(varerr).append("_test").toString(); 
          // phi0 scales the kdir terms; a missing value yields zero, so only the self-adjoint part
          // remains.
          String phi0test = getAssignOrZero("phi0",i);
          // Non-self-adjoint terms involving kdir
          defweak = new StringBuffer().
               append(defweak).append("+").append(raxis).append("*").append(getAssign("rho")).
               append("*(-i*").append(comgmkd).append("*").append(kdirN).append("+(").
               append(sdiff).append(")/").append(getAssign("cs")).append("^2*").
               append("i*").append(comgmkd).append("*(").append(kdirV).append(")").
               append("-(").append(sdiff).append(")/").append(getAssign("cs")).
               append("^2*").append("i*").append(comgm).append("*(").append(sdiff).append(")").toString();
          if (dim==2 && !isax || dim==1 && isax) { 
	    defweak = new StringBuffer().append(defweak).
               append("+i*sqrt((").append(comgm).append(")^2-(").append(ikz).append(")^2)-(").append(ikz).append(")*(").append(sdiff).append(")*").
                 append(getAssign("V"+ax3d)).append("/").append(getAssign("cs")).
                 append("^2").toString();
          } else defweak = new StringBuffer().append(defweak).
	        append("+i*").append(comgm).toString();
          // Multiplies the kdir terms by phi0*exp(-i*comgmkd*(kdir·coordinates)/|kdir|) and by the
          // test function.
          defweak = new StringBuffer().
               append(defweak).append(")*").append(phi0test).append("*exp(-i*").append(comgmkd).append("*(").
               append(kdirsc).append(")/").append(sumkdir2).append("))*").append(varerr).append("_test").toString(); 
        } else {
	  // Time-domain RAD replaces i*omega with time derivatives, writing varerr+"t", and uses the
	  // plain radial axis rxax, so the detJbnd substitution above does not reach this branch.
	  String comgm = new StringBuffer().append("1/(").append(getAssign("cs")).append("+").append(sdiff).append(")").toString();
	  defweak = new StringBuffer().
              append("-").append(rxax).append("*").append(getAssign("rho")).
                 append("*(-").append(comgm).append("*").append(varerr).append("t-(").
                 append(sdiff).append(")/").append(getAssign("cs")).append("^2*(").
                 append(varerr).append("t-").append(comgm).append("*(").append(sdiff).append(")*").
                 append(varerr).append("t))*").append(varerr).append("_test").toString(); 
	  // Non-self-adjoint terms involving kdir
          String comgmkd = new StringBuffer().append("1/(").append(getAssign("cs")).append("+").append(kdirV).append(")").toString();
          String phi0test = getAssignOrZero("phi0",i);
          defweak = new StringBuffer().
               append(defweak).append("+").append(rxax).
               append("*").append(getAssign("rho")).
               append("*(-").append(comgmkd).append("*").append(kdirN).append("+(").
               append(sdiff).append(")/").append(getAssign("cs")).append("^2*").
               append(comgmkd).append("*(").append(kdirV).append(")").
               append("+").append(comgm).append("-(").
               append(sdiff).append(")/").append(getAssign("cs")).append("^2*").
               append(comgm).append("*(").append(sdiff).
               append("))*").append(FlApiUtil.diffOrZero(phi0test,"t")).append("*").
               append(varerr).append("_test").toString();            
        }  
      }
      String[] weakval = new String[1];
	    // Each boundary ends with exactly one constraint and one weak expression, even when the
	    // type matched no branch.
	    constr.set(i, new CoeffValue(new String[] {defconst}));
      weakval[0] = defweak;
	    weak.set(i, new CoeffValue(weakval));
    }

    // Find pressure trace boundaries that have to be coupled with others:
    if (!handlingPairs()) {
      // add VSH extra terms
      ApplEqu pairs = app.getPairEqu(app.getSDimMax() - 1);
      Coeff ptype = pairs.get("type");

      // Repeats computeCommon's index merge for "(VSH)" groups, only when handlingPairs() is
      // false, and then extends those boundaries' weak terms.
      for (int ipairs=0; ipairs<pairs.length(); ipairs++) {
        if(ptype.get(ipairs).get().equals("(VSH)")){
          int[] ii = FlArrayUtil.find(pairs.getInd(), ipairs);
          int[] destinationMergeInd2 = this.getInd().clone();
          int[][] dstdoms = new int[ii.length][];
          int counter = 0;
          for (int ic=0; ic<ii.length; ic++) {
            Pair cp = pairs.getPairs()[ii[ic]];
            dstdoms[ic] = FlArrayUtil.merge(new int[][] {cp.getDstDomains()});
            for (int idst=0; idst<dstdoms[ic].length; idst++) {
               destinationMergeInd2[dstdoms[ic][idst]] = this.length() + counter;
               counter++;
            }
          }
          int[][] mergeinds = this.mergeInds(new int[][] {this.getInd(), sel.getInd(), destinationMergeInd2});
          this.setInd(mergeinds[0]);
          this.reorder(mergeinds[1]);
          sel.setInd(mergeinds[0]);
          sel.reorder(mergeinds[2]);

          // Set extra terms on merged boundaries:
          for (int i=0; i<this.length(); i++) {
            for (int ic=0; ic<ii.length; ic++) {
              if (FlArrayUtil.contains(dstdoms[ic],FlArrayUtil.find(this.getInd(),i)[0])) {
                // extend equation
                String eslval = weak.get(i).getPlain(0,0);
                for (int ishape=0; ishape<dim; ishape++) {
                  eslval = new StringBuffer().append(eslval).append("+w").append(app.getAssignSuffix()).append("T").append(spdimcomp[ishape]).append("*w").
		             append(app.getAssignSuffix()).append("T").append(spdimcomp[ishape]).append("_test").toString();  
                }            
                String[] feqs = new String[1];
                feqs[0] = eslval;
                weak.set(i, new CoeffValue(feqs));
              } // end of selection
            } // end of loop over copy boundaries
          } // end of loop over all boundaries
        } // end of check if VSH
      } // end of loop over pairs
    } // end of pair check

    // Boundary scaling for PMLs
    if (!handlingPairs() &&
        dim>1 && !anstype.equals("trans") &&
        dim==spdimcomp.length) {
      // The PML variable of the first spatial direction is passed only for axisymmetric models;
      // otherwise null is passed.
      Scaling.setBoundaryDvolAco(app, fem, sel, "detJbnd", "PMLtype",
                 (isax ? getAssign(new StringBuffer().append("PML").append(spdimcomp[0]).toString()) : null));
    }
  }

}
