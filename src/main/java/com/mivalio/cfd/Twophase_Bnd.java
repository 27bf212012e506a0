/*
 * Builds the boundary-condition expressions for a two-phase flow model. For each boundary group,
 * compute picks a flow condition from the group's type and its subtype coefficient. It writes
 * Dirichlet expressions of the form value minus variable into r, flux expressions into g and extra
 * constraints into constr. A second G-part then sets the gas-phase conditions from gtype. Variable
 * names come from the domain equation through dimCompute, protected helpers supply coefficient
 * names a subclass can replace, and defaults seeds the values compute reads back.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;

public class Twophase_Bnd extends CfdApplEqu {
  public Twophase_Bnd(ApplMode am, AppSpec p) {
    // The boundary has one dimension fewer than the space, so the space dimension count minus one
    // is passed on.
    super(am, p, am.getNSDims()-1);
  }

  public String[] dimCompute() {
    // Uses the variable names of the highest-dimension equation, so boundary expressions refer to
    // the same dependent variables as the domain.
    return app.getEqu(app.getSDimMax()).dimCompute();
  }

  public void compute(Fem fem, FemEqu fe) throws FlException {
    Coeff r = fe.get("r"),
          g = fe.get("g"),
          constr = fe.get("constr"),
          constrf = fe.get("constrf");

    Coeff type = get("type");
    Coeff gtype = get("gtype");
    Coeff gctype = get("gctype");
    Coeff turbtype = get("turbtype");

    boolean interf = app.getProp("interfacial").equals("on"); 

    int sdim = app.getNSDims();
    String dim[] = dimCompute();
    String xyz[] = app.getSDim().sDimCompute(); // xyz
    String raxis = app.getSDim().getRadialAxis();
    
    String gvel[] = getGasVelocityNames();
    String uvel[] = getInitVelocityNames();
    String uslip[] = new String[] {getAssign("uslip"), getAssign("vslip"),
                           getAssign("wslip")};
    String str = "";

    // A non-ideal constraint type adds the test-function expressions collected in cfExpr;
    // otherwise cfExpr stays empty, or all zero for walls.
    boolean useCtype = app.getProp("constrtype").equals("non-ideal");
    CfdDimInfo cdi = ( (CfdApplMode) app).getDimInfo();
    // indices of the turbulence variables k and epsilon among the dependent variables
    int kdim = cdi.getEquIndices( (CfdApplMode) app, 2, sdim-1)[0],
        edim = cdi.getEquIndices( (CfdApplMode) app, 3, sdim-1)[0];

    // Each group i starts from the default r, g and constr, so no expression from an earlier
    // compute survives.
    for (int i=0; i<length(); i++) {
      /*
       * R-part
       */
      g.set(i, g.getDefault());
      r.set(i, r.getDefault());
      constr.set(i, constr.getDefault());

      CoeffValue gval = g.get(i);
      CoeffValue rval = r.get(i);
      CoeffValue cval = constr.get(i);

      // The main type only selects which subtype coefficient holds the actual condition; that
      // subtype string drives the branches below.
      String id = type.get(i).get();
      Coeff tl;
      if (id.equals("(walltype)"))
        tl = get("walltype");
      else if (id.equals("(inlet)"))
        tl = get("intype");
      else if (id.equals("(outlet)"))
        tl = get("outtype");
      else if (id.equals("(open)"))
        tl = get("opentype");
      else if (id.equals("(sym)"))
        tl = get("symtype");
      else if (id.equals("(stress)"))
        tl = get("stresstype");
      else if (id.equals("(int)"))
        tl = get("inttype");
      else
        tl = null;
      if (tl!=null)
        str = tl.get(i).get();
      else {
        if (id.equals("(sym)"))
          str = "(sym)";
      }


      String cfExpr[] = new String[0];
      String gt = gtype.get(i).get();
      String gct = gctype.get(i).get();

      // Slip and symmetry constrain only the normal velocity: with sdim 2, dim {u, v, ...} and xyz
      // {x, y}, rexp becomes -u*nx-v*ny (with assigned normal names), stored in the first r entry.
      if (str.equals("(slip)") || str.equals("(sym)")) {
        String rexp = "";
        for (int j=0; j<sdim; j++)
          rexp += "-" + dim[j]
              + "*" + getAssign("n" + xyz[j]);
        rval.set(0, rexp);

        if (useCtype) {
          cfExpr = FlApiUtil.zeroStringArray(dim.length);
          cfExpr[0] = "test(" + rexp + ")";
        }
      }
      else if (str.equals("(noslip)")) {
        // Every velocity component is pinned to zero.
        for (int j=0; j<sdim; j++) {
          rval.set(j, "-" + dim[j]);
        }
      }
      else if (str.equals("(ax)")) {
        // Only the first velocity component is pinned to zero.
        rval.set(0, "-" + dim[0]);
      }
      else if (str.equals("(uv)")) {
        for (int j=0; j<sdim; j++) {
          // Each component is pinned to its inlet value, for example u0-u, with an unset value
          // becoming zero.
          rval.set(j, getAssignOrZero(uvel[j], i)
              + "-" + dim[j]);
        }

        // Turbulence values are also prescribed on a turbulent inlet, or on an interior boundary
        // whose turbtype marks it as an inlet.
        boolean inlet = ( (!((CfdApplMode) app).getTurbulenceModel().equals("None") &&
            id.equals("(inlet)")) || (id.equals("(int)") &&
                          (turbtype.get(i).get().equals("(inlet)"))));

        if (inlet) {
          String k0str, d0str;
          // With k0d0 the given k0 and d0 are used; otherwise both are derived from turbulence
          // intensity and the inlet velocity.
          if (get("TinType").get(i).getPlain(0, 0).equals("k0d0")) {
            k0str = getAssign("k0");
            d0str = getAssign("d0");
          } else {
            String exp[] = computeTurbIntensityExprs(sdim, "Off",
              new String[] { getAssign(uvel[0]), getAssign(uvel[1]), getAssign(uvel[2]) },
              "", "(u0)");
            k0str = exp[0];
            d0str = exp[1];
          }
          // The turbulence variables are set through logarithms; adding eps keeps log finite when
          // a value is zero.
          rval.set(kdim, "log(" + k0str + "+eps)" + "-" + dim[kdim]);
          rval.set(edim, "log(" + d0str + "+eps)" + "-" + dim[edim]);
        }
      }
      else if (str.equals("(p)")) {
        // Index sdim is the pressure variable, pinned to p0.
        rval.set(sdim, getAssignOrZero("p0", i)
            + "-" + dim[sdim]);

        if (!((CfdApplMode) app).getTurbulenceModel().equals("None") && id.equals("(inlet)")) {
          String k0str, d0str;
          if (get("TinType").get(i).getPlain(0, 0).equals("k0d0")) {
            k0str = getAssign("k0");
            d0str = getAssign("d0");
          } else {
            // Here the intensity is based on the reference velocity Uref instead of velocity
            // components.
            String exp[] = computeTurbIntensityExprs(sdim, "Off", new String[0],
              getAssign("Uref"), "(U0in)");
            k0str = exp[0];
            d0str = exp[1];
          }
          rval.set(kdim, "log(" + k0str + "+eps)" + "-" + dim[kdim]);
          rval.set(edim, "log(" + d0str + "+eps)" + "-" + dim[edim]);
        }

        // isRadialForm returns false in this class, so the plain flux in the else branch runs
        // unless a subclass overrides it.
        if (isRadialForm()) {
          // num is the slip flux factor raxis*rho*cd*(1-cd)*(uslip·n), later multiplied by each
          // slip component and subtracted.
          String num = raxis + "*" + getAssign("rho") + "*" + getAssign("cd")
                          + "*(1-" + getAssign("cd") + ")*(";
          for (int j=0; j<sdim; j++)
            num += "+" + uslip[j] + "*" + getAssign("n"+xyz[j]);
          num += ")";
          for (int j=0; j<sdim; j++) {
            String gexp = raxis + "*(-" + dim[sdim];
            if (!((CfdApplMode) app).getTurbulenceModel().equals("None")) {
              // The variable at kdim holds log k, so exp restores k for the 2/3*rho*k term added
              // to the pressure.
              gexp += "-2/3*" + getAssign("rho") + "*exp(" + dim[kdim] + ")";
            }
            gexp += ")*" + getAssign("n"+xyz[j]);
            gexp += "-" + num + "*" + uslip[j];
            gval.set(j, gexp);
          }
        }
        else {
          // Each flux entry is -raxis*p*n_j, the pressure acting along the normal.
          for (int j=0; j<sdim; j++)
            gval.set(j, "-" + raxis + "*" + dim[sdim]
                + "*" + getAssign("n" + xyz[j]));
        }
      }
      else if (str.equals("(notot)")) {
        // no contribution
      }
      else if (str.equals("(novisc)")) {
        // Same normal-stress flux as the pressure branch, but without fixing pressure or
        // turbulence values.
        if (isRadialForm()) {
          String num = raxis + "*" + getAssign("rho") + "*" + getAssign("cd")
                          + "*(1-" + getAssign("cd") + ")*(";
          for (int j=0; j<sdim; j++)
            num += "+" + uslip[j] + "*" + getAssign("n"+xyz[j]);
          num += ")";
          for (int j=0; j<sdim; j++) {
            String gexp = raxis + "*(-" + dim[sdim];

            if (!((CfdApplMode) app).getTurbulenceModel().equals("None")) {
              gexp += "-2/3*" + getAssign("rho") + "*exp(" + dim[kdim] + ")";
            }
            gexp += ")*" + getAssign("n"+xyz[j]);
            gexp += "-" + num + "*" + uslip[j];
            gval.set(j, gexp);
          }
        }
        else {
          for (int j=0; j<sdim; j++)
            gval.set(j, "-" + raxis + "*" + dim[sdim]
                + "*" + getAssign("n" + xyz[j]));
        }
      }
      else if (str.equals("(wall)")) {
        // Liquid property names come from a helper, so a subclass can point the wall function at
        // other coefficients.
        String rhol = getLiquidPropertyNames()[0];
        String etal = getLiquidPropertyNames()[1];
        String sum = "";
        for (int j=0; j<sdim; j++) {
          sum += "-" + dim[j] +
            "*" + getAssign("n" + xyz[j]);
          // Wall-function shear: exp(0.5*log k) gives sqrt(k), so the flux is
          // -raxis*rho*Cmu^0.25*sqrt(k)/(ln|dwplus|/kappa+Cplus) times the velocity component,
          // also scaled by phil in the non-radial form.
          gval.set(j, "-" + raxis + "*" + getAssign(rhol) + (isRadialForm() ? "" : "*" + getAssign("phil")) +
                "*" + getAssign("Cmu") + "^0.25*exp(0.5*" +
                dim[kdim] + ")/(log(abs(" + getAssign("dwplus") +
                ")+eps)/" + getAssign("kappa") + "+" +
                getAssign("Cplus") + ")*" + dim[j]);
        }
        // The sum is the no-penetration condition -u·n, held in the first r entry.
        rval.set(0, sum);
        // cfExpr is always sized here because its epsilon entry is set below even without a
        // non-ideal constraint type.
        cfExpr = FlApiUtil.zeroStringArray(dim.length);
        if (useCtype)
          cfExpr[0] = "test(" + sum + ")";
        // Epsilon is fixed through constr in log form: with dwplus, eps =
        // rhol*Cmu*k^2/(kappa*dwplus*etal); otherwise eps = Cmu^0.75*k^1.5/(kappa*dw).
        if (get("dwType").get(i).get().equals("(dwplus)"))
          cval.set(edim, "-" + dim[edim]
            + "+log(" + getAssign(rhol) + "*" + getAssign("Cmu") + ")"
            + "+2*" + dim[kdim]
            + "-log(" + getAssign("kappa") + "*" + getAssign("dwplus") + "*"
          + getAssign(etal) + ")");
        else
          cval.set(edim, "-" + dim[edim]
                 + "+0.75*log(" + getAssign("Cmu") + ")"
                 + "+1.5*" + dim[kdim]
                 + "-log(" + getAssign("kappa") + "*" + getAssign("dw") + ")");
        cfExpr[edim] = "test(-" + dim[edim] + ")";
      }
      else if (str.equals("(uvke)")) {
        // Velocity and turbulence values are prescribed here regardless of turbulence model or
        // boundary type.
        for (int j=0; j<sdim; j++) {
          rval.set(j, getAssignOrZero(uvel[j], i)
            + "-" + dim[j]);
        }
        String k0str, d0str;
        if (get("TinType").get(i).getPlain(0, 0).equals("k0d0")) {
          k0str = getAssign("k0");
          d0str = getAssign("d0");
        } else {
          String exp[] = computeTurbIntensityExprs(sdim, "Off",
            new String[] { getAssign(uvel[0]), getAssign(uvel[1]), getAssign(uvel[2]) },
            "", "(u0)");
          k0str = exp[0];
          d0str = exp[1];
        }
        rval.set(kdim, "log(" + k0str + "+eps)" + "-" + dim[kdim]);
        rval.set(edim, "log(" + d0str + "+eps)" + "-" + dim[edim]);
      }

      /*
       * G-Part.
       */
      if (gt.equals("(C)")) {
        // Index sdim+1 holds the effective gas density, pinned to its given value.
        String rhogeff[] = getRhogeffNames(i);
        rval.set(sdim+1, getAssign(rhogeff[0]) +
          "-" + dim[sdim+1]);
        // The length check skips test terms when no branch above sized cfExpr.
        if (useCtype && cfExpr.length > 0)
          cfExpr[sdim+1] = "-test(" + dim[sdim+1] + ")";
        // With interfacial area on, the last index holds the number density and gets a matching
        // condition.
        if (interf) {
          if (gct.equals("(n)"))
            rval.set(dim.length-1, getAssign("n0") +
                   "-" + dim[dim.length-1]);
          else // number density from the gas fraction and the bubble diameter
            rval.set(dim.length-1, "-" + dim[dim.length-1] +
                   "+" + rhogeff[1] + "*(6/(pi*" +
                   getAssignOrZero("diam", i) + "^3))");
          if (useCtype && cfExpr.length > 0)
            cfExpr[dim.length-1] = "-test(" + dim[dim.length-1] + ")";
        }
      }
      else if (gt.equals("(uvg)")) {
        String sum = "";
        // The boundary flux is -raxis*rhogeff*(ug0·n), built from the given gas velocity
        // components.
        String gvel0[] = new String[] { "ug0", "vg0", "wg0" };
        for (int j=0; j<sdim; j++)
          sum += "+" + getAssign(gvel0[j]) + "*" +
            getAssign("n" + xyz[j]);
        gval.set(sdim+1, "-" + raxis + "*" + dim[sdim+1] + "*(" +
                 sum +
                 ")");
        if (interf) {
          gval.set(dim.length-1, "-" + raxis + "*" + dim[dim.length-1] + "*(" +
                 sum + ")");
        }
      }
      else if (gt.equals("(Nc)")) {
        // Like (uvg), but uses the gas velocity variables, so the flux follows the computed gas
        // flow.
        String sum = "";
        for (int j=0; j<sdim; j++)
          sum += "+" + gvel[j] + "*" +
            getAssign("n" + xyz[j]);
        gval.set(sdim+1, "-" + raxis + "*" + dim[sdim+1] + "*(" +
                 sum +
                 ")");
        if (interf) {
          gval.set(dim.length-1, "-" + raxis + "*" + dim[dim.length-1] + "*(" +
                 sum + ")");
        }
      }
      else if (gt.equals("(N)")) {
        // Prescribed inward fluxes, with unset values becoming zero.
        String gv[] = getSourceNames();
        gval.set(sdim+1, raxis + "*" + getAssignOrZero(gv[0], i));
        if (interf) {
          gval.set(dim.length-1, raxis + "*" + getAssignOrZero(gv[1], i));
        }
      }

      // cfExpr is stored even when empty, replacing any earlier constraint-form value for this
      // group.
      constrf.set(i, new CoeffValue(cfExpr));
    }
  }

  public void defaults(SDim sdim) {
    get("k0").setDefault(new CoeffValue("1"));
    get("d0").setDefault(new CoeffValue("1"));
    get("n0").setDefault(new CoeffValue("1000"));
    get("gtype").setDefault(new CoeffValue("N0"));
    get("gctype").setDefault(new CoeffValue("n"));
    get("diam").setDefault(new CoeffValue("1e-3"));

    // Turbulence defaults are only set when the turbmodel property exists.
    if (app.getProp("turbmodel") != null) {
      get("LT").setDefault(new CoeffValue("0.01"));
      get("IT").setDefault(new CoeffValue("0.05"));
      get("TinType").setDefault(new CoeffValue("LTIT"));
      get("dwType").setDefault(new CoeffValue("dw"));
      get("dw").setDefault(new CoeffValue("h/2"));
      get("dwplus").setDefault(new CoeffValue("100"));
      get("turbtype").setDefault(new CoeffValue("open"));
    }
    get("type").setDefault(new CoeffValue("walltype"));
    get("type").setDefault(3, new CoeffValue("int"));
    get("type").setDefault(50, new CoeffValue("int"));
    // Walls default to wall functions under k-epsilon and to no-slip otherwise.
    if ( ( (CfdApplMode) app).getTurbulenceModel().equals("k-epsilon")) {
      get("walltype").setDefault(new CoeffValue("wall"));
    }
    else {
      get("walltype").setDefault(new CoeffValue("noslip"));
    }
    get("intype").setDefault(new CoeffValue("uv"));
    get("outtype").setDefault(new CoeffValue("p"));
    // A symmetry default is only given for axisymmetric geometry.
    if (sdim.isAxisymmetric())
      get("symtype").setDefault(new CoeffValue("sym"));
    get("inttype").setDefault(new CoeffValue("cont"));
    get("gtype").setDefault(3, new CoeffValue("cont"));
    get("gtype").setDefault(50, new CoeffValue("cont"));
  }

  protected String[] getInitVelocityNames() {
    // Plain names, not assigned, because compute applies getAssign or getAssignOrZero itself.
    return new String[] { "u0", "v0", "w0" };
  }
  protected String[] getGasVelocityNames() {
    // Already assigned, because compute places them directly into expressions.
    return new String[] { getAssign("ug"), getAssign("vg"), getAssign("wg") };
  }
  protected String[] getSourceNames() {
    return new String[] { "Nrhogeff", "Nnbub" };
  }
  protected String[] getRhogeffNames(int i) {
    // The second entry is the gas fraction rhogeff0/rhog0, used to derive the number density.
    return new String[] {"rhogeff0", getAssign("rhogeff0") + "/"
          + getAssignOrZero("rhog0", i) };
  }
  protected String[] getLiquidPropertyNames() {
    return new String[] { "rhol", "etal" };
  }
  protected boolean isRadialForm() {
    return false;
  }
}
