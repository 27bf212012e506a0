/*
 * Writes the turbulence transport equations and their stabilization into the element's coefficient
 * strings, and derives inlet turbulence expressions from a turbulence intensity.
 * setTurbulenceCoeffs chooses the k-epsilon, k-omega_logk or k-omega_k form from the application
 * mode's turbulence model. For each group it fills the ga and f entries of the turbulence
 * variables, then appends streamline and isotropic diffusion terms to weak when the group switches
 * them on. Each expression is a string put together from names that getAssign returns.
 * computeTurbIntensityExprs is independent and returns k, epsilon and omega expressions.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

/** * 
 * Sets the turbulence coefficients. * 
 */

public abstract class CfdApplEqu extends ApplEqu {

  public CfdApplEqu(ApplMode apm, AppSpec spec, int nGrps) {
    super(apm, spec, nGrps);
  }

  /**
   * vel holds the velocity expressions, one per coordinate, that the convective terms use. index
   * is the weak slot just before the two turbulence equations, which sit at index+1 and index+2.
   * rhoAssign names the density assignment used in the f source and the isotropic basket.
   */
  public void setTurbulenceCoeffs(Fem fem, FemEqu element, String[] vel, int index, String rhoAssign) {
    int dim = fem.getNSDims();
    // Every term is multiplied by the radial-axis expression, which acts as the axisymmetric
    // weighting factor.
    String sDimAxisymmetry = app.getSDim().getRadialAxis();
    String[] sDimComp = app.getSDim().sDimCompute();
    String sizeExpr = app.getSizeName(fem);
    CfdDimInfo dimInfo = (app instanceof CfdApplMode) ? (((CfdApplMode)app).getDimInfo()) : null; 


    // beta_x, beta_y, ... assignments
    String[] beta = new String[dim];
    // beta collects one assigned name per coordinate and is passed to ASCompute as the convective
    // field of the streamline diffusion term.
    for (int i=0; i<dim; i++)
      beta[i] = getAssign( "beta_"+sDimComp[i]);

    // Variable index for k, and k name in the res expression.
    int kIndex = dimInfo.getEquIndices(((CfdApplMode)app), 2, dim)[0];
    String kName = dimInfo.getDimNames(((CfdApplMode)app), 2)[0];

    // k-epsilon
    int dIndex = dimInfo.getEquIndices(((CfdApplMode)app), 3, dim)[0];
    String dName = dimInfo.getDimNames(((CfdApplMode)app), 3)[0];

    // k-omega
    int wIndex = dimInfo.getEquIndices(((CfdApplMode)app), 5, dim)[0];
    String wName = dimInfo.getDimNames(((CfdApplMode)app), 5)[0];
    Coeff ga = element.get("ga");
    Coeff f = element.get("f");
    Coeff weak = element.get("weak");


    // Each group gets its own coefficient values. When a coefficient has no per-group entries, its
    // default is edited instead, so every group writes into the same default.
    for (int i = 0; i < length(); i++) {

      // Initialize nondefault coeffs
      CoeffValue fc = (f.length() > 0 ? f.get(i) : f.getDefault());
      CoeffValue gac = (ga.length() > 0 ? ga.get(i) : ga.getDefault());
      CoeffValue weakc = (weak.length() > 0 ? weak.get(i) : weak.getDefault());

    	
      // Write conservative version of convective acc. term, if needed.
      if ( ((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") ) {
        for (int j=0; j<dim; j++){
          gac.set(kIndex, j, "-"+sDimAxisymmetry+"*"
            +app.getAssign("Dlogk")+"*"+kName+sDimComp[j]);
          gac.set(dIndex, j, "-"+sDimAxisymmetry+"*"
            +app.getAssign("Dlogd")+"*"+dName+sDimComp[j]);
        }
      } else if (((CfdApplMode)app).getTurbulenceModel().equals("k-omega_logk") ) {
        for (int j=0; j<dim; j++){
          gac.set(kIndex, j, "-"+sDimAxisymmetry+"*"
            +app.getAssign("Dlogk")+"*"+kName+sDimComp[j]);
          gac.set(wIndex, j, "-"+sDimAxisymmetry+"*"
            +app.getAssign("Dlogw")+"*"+wName+sDimComp[j]);
        }
      } else if (((CfdApplMode)app).getTurbulenceModel().equals("k-omega_k") ) {
        // The k-omega_k form differentiates the assigned kh expression with d(...,x) rather than
        // the variable's own derivative names, and its k row comes from dimension group 4.
        int kIndex1 = dimInfo.getEquIndices(((NavierStokes)app), 4, dim)[0];
        for (int j=0; j<dim; j++){
          gac.set(kIndex1, j, "-"+sDimAxisymmetry+"*"
            +app.getAssign("Dk")+"*d("+app.getAssign("kh")+","+sDimComp[j]+")");
          gac.set(wIndex, j, "-"+sDimAxisymmetry+"*"
            +app.getAssign("Dlogw")+"*"+wName+sDimComp[j]);
        }
      }

      // Write the turbulence equation
      if ( ((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") ) {
        // The f source in 2D with coordinates x,y reads
        // r*(-rho*(+u*Kx+v*Ky)+Dlogk*(+Kx^2+Ky^2)+Slogk). That is minus the convection, plus the
        // diffusivity times the squared gradient, plus the source term.
        String kterm0 = sDimAxisymmetry + "*(-" + app.getAssign(rhoAssign) +
          "*(";
        String dterm0 = sDimAxisymmetry + "*(-" + app.getAssign(rhoAssign) +
          "*(";
        for (int j=0; j<dim; j++) {
          kterm0 += "+"+vel[j]+"*"+ kName + sDimComp[j];
          dterm0 += "+"+vel[j]+"*"+ dName + sDimComp[j];
        }
        kterm0 +=")+"+app.getAssign("Dlogk")+"*(";
        dterm0 +=")+"+app.getAssign("Dlogd")+"*(";
        for (int j=0; j<dim; j++) {
          kterm0 += "+"+ kName+sDimComp[j]+"^2";
          dterm0 += "+"+ dName+sDimComp[j]+"^2";
        }
        kterm0 +=")+"+app.getAssign("Slogk")+")";
        dterm0 +=")+"+app.getAssign("Slogd")+")";
        fc.set(kIndex, kterm0);
        fc.set(dIndex, dterm0);
      } else if (((CfdApplMode)app).getTurbulenceModel().equals("k-omega_logk") ) {
        String kterm0 = sDimAxisymmetry + "*(-" + app.getAssign(rhoAssign) +
          "*(";
        String wterm0 = sDimAxisymmetry + "*(-" + app.getAssign(rhoAssign) +
          "*(";
        for (int j=0; j<dim; j++) {
          kterm0 += "+"+vel[j]+"*"+ kName + sDimComp[j];
          wterm0 += "+"+vel[j]+"*"+ wName + sDimComp[j];
        }
        kterm0 +=")+"+app.getAssign("Dlogk")+"*(";
        wterm0 +=")+"+app.getAssign("Dlogw")+"*(";
        for (int j=0; j<dim; j++) {
          kterm0 += "+"+ kName+sDimComp[j]+"^2";
          wterm0 += "+"+ wName+sDimComp[j]+"^2";
        }
        kterm0 +=")+"+app.getAssign("Slogk")+")";
        wterm0 +=")+"+app.getAssign("Slogw")+")";
        fc.set(kIndex, kterm0);
        fc.set(wIndex, wterm0);
      } else if (((CfdApplMode)app).getTurbulenceModel().equals("k-omega_k") ) {
        int kIndex1 = dimInfo.getEquIndices(((NavierStokes)app), 4, dim)[0];
        String kterm0 = sDimAxisymmetry + "*(-" + app.getAssign(rhoAssign) +
          "*(";
        String wterm0 = sDimAxisymmetry + "*(-" + app.getAssign(rhoAssign) +
          "*(";
        for (int j=0; j<dim; j++) {
          kterm0 += "+"+vel[j]+"*d("+ app.getAssign("kh")+"," + 
                     sDimComp[j]+")";
          wterm0 += "+"+vel[j]+"*"+wName+ sDimComp[j];
        }
        // The k-omega_k k source has only convection and Sk, with no squared-gradient term, while
        // its omega equation keeps the same logarithmic form as the other models.
        kterm0 +=")";
        wterm0 +=")+"+app.getAssign("Dlogw")+"*(";
        for (int j=0; j<dim; j++)
          wterm0 += "+"+ wName+sDimComp[j]+"^2";
        kterm0 +="+"+app.getAssign("Sk")+")";
        wterm0 +=")+"+app.getAssign("Slogw")+")";
        fc.set(kIndex1, kterm0);
        fc.set(wIndex, wterm0);
      }

      // Stabilization is added only for the three handled models; with any other model, including
      // "None", setTurbulenceCoeffs writes nothing past the ga and f steps.
      if (  ((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") || 
        ((CfdApplMode)app).getTurbulenceModel().startsWith("k-omega") ) {
        
        // Loop over turbulent variables
        String[] turbVars = new String[0];
        if (((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") ) {
          turbVars = new String[] {kName, dName};
        } else if (((CfdApplMode)app).getTurbulenceModel().equals("k-omega_logk")) {
          turbVars = new String[] {dimInfo.getDimNames(((NavierStokes)app), 2)[0], dimInfo.getDimNames(((NavierStokes)app), 5)[0]};
        } else if (((CfdApplMode)app).getTurbulenceModel().equals("k-omega_k")) {
          turbVars = new String[] {dimInfo.getDimNames(((NavierStokes)app), 4)[0], dimInfo.getDimNames(((NavierStokes)app), 5)[0]};
        }

        // Streamline diffusion
        if (get("sdTon").get(i).get().equals("(1)")) {
          String[] trVars = new String[0];
          String[] tauLog = new String[0];
          // trVars and tauLog give each turbulence variable its diffusivity and time-scale
          // assignment, in the same order as turbVars; these arrays are filled only for k-epsilon
          // and k-omega_logk.
          if ( ((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") ) {
            trVars = new String[] { app.getAssign("Dlogk"),  app.getAssign("Dlogd") };
            tauLog = new String[] {  app.getAssign("tau_logk"),  app.getAssign("tau_logd") };
          } else if (((CfdApplMode)app).getTurbulenceModel().equals("k-omega_logk")) {
            trVars = new String[] {  app.getAssign("Dlogk"),  app.getAssign("Dlogw") };
            tauLog = new String[] {  app.getAssign("tau_logk"),  app.getAssign("tau_logw") };
          }

          for (int j=0; j<turbVars.length; j++) {
            String sdTtype = get("sdTtype").get(i).get();
            String eqnfactor = "1"; 
            // Only the "(gls)" type builds a full equation factor through getEquTstTurbExpr; the
            // other types use the factor 1.
            if (sdTtype.equals("(gls)")) {
              eqnfactor = ASCompute.getEquTstTurbExpr( dim, turbVars[j], 
                  vel, sDimComp, trVars[j], sDimAxisymmetry, getAssign("rho"));
            }
            String[] sdTerm = ASCompute.compute( turbVars[j], sDimComp, sdTtype,
                getAssign("res_"+turbVars[j]),eqnfactor,
                null, trVars[j], getAssign("da"), beta,
                get("delsdT").get(i).get(), sizeExpr, getAssign("rho"), tauLog[j]);

            // The term is appended as +first-second to what the weak slot already holds, so
            // existing weak contributions are kept and each further call adds the term again.
            String weakex = weakc.get(index+1+j);
            weakex += "+"+sdTerm[0]+"-"+sdTerm[1];
            weakc.set(index+1+j, weakex);
          }
        }

        // Isotropic diffusion
        if (get("idTon").get(i).get().equals("(1)")) {
          for (int j=0; j<turbVars.length; j++) {
            // The isotropic diffusion coefficient is density squared times the pT assignment,
            // passed as a one-element array.
            String[] basket = {getAssign(rhoAssign)+"^2*"+ getAssign("pT") };
            String[] idTerm = ASCompute.compute( turbVars[j], sDimComp, "(idT)",
                null, null, null, null, basket, 
                get("delidT").get(i).get(), sizeExpr);
            String weakex = weakc.get( index+1+j );
            // Both parts of the isotropic term are weighted separately by the radial factor before
            // being appended, matching the weighting of the f and ga terms above.
            String nameId = sDimAxisymmetry +"*("+idTerm[0]+")-"+sDimAxisymmetry +"*(" +idTerm[1]+")";
            weakex += "+"+nameId;
            weakc.set(index+1+j, weakex);
          }
        }
      }
    }
  }

  /**
   * Returns {k, epsilon, omega} as expression strings from the intensity IT, the length scale LT
   * and Cmu, all looked up with getAssign. scaletype "(U0in)" bases the velocity scale on UaRef;
   * any other value uses the squared magnitude of vel.
   */
  public String[] computeTurbIntensityExprs(int dim, String sdim, String[] vel, String UaRef, String scaletype) {          
    // Vel squared

    String velsquared = "(";
    if (scaletype.equals("(U0in)")) {
      velsquared = UaRef+"^"+"2";
    } else {   
      // All three velocity entries are read before dim is checked, so vel must have at least three
      // elements in either case.
      String u_expr = vel[0];
      String v_expr = vel[1];
      String w_expr = vel[2];
      // Only dim 2 with sdim "Off" leaves out the third component; every other combination sums
      // three squares.
      if ( dim == 2 && sdim.equals("Off")){
        velsquared += u_expr+"^"+"2"+"+"+v_expr+"^"+"2)";
      } else {
        velsquared += u_expr+"^"+"2"+"+"+v_expr+"^"+"2"+"+"+w_expr+"^"+"2)";
      }
    }
    // For example, scaletype "(U0in)" with UaRef "U0" gives k = 3/2*IT^2*U0^2, where IT and the
    // other names are the strings getAssign returns.
    String k = "3/2"+"*"+getAssign("IT")+"^"+"2*"+velsquared;
    // epsilon is Cmu^(3/4)*k^(3/2)/LT and omega is Cmu^(-1/4)*k^(1/2)/LT. k is wrapped in
    // parentheses so that the power applies to the whole product.
    String epsilon = getAssign("Cmu")+"^"+"(3/4)" +
      "*("+ k +")^("+"3/2)"+"/"+
      getAssign("LT");
    String omega = getAssign("Cmu")+"^"+"(-1/4)" +
      "*("+ k +")^("+"1/2)"+"/"+
      getAssign("LT"); 
    String[] exprs = {k,
      epsilon,
      omega};
    return exprs;
  }
}
