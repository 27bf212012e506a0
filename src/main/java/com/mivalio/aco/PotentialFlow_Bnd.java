/*
 * Sets boundary defaults and turns each boundary's chosen type into entries of the h and g
 * coefficients of the FEM equation.
 */
package com.mivalio.aco;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlException;

public class PotentialFlow_Bnd extends ApplEqu {
  public PotentialFlow_Bnd(ApplMode app,
                 AppSpec aspec) {
    // The boundary equation sits one dimension below the mode's maximal space dimension.
    super(app, aspec, app.getSDimMax() - 1);
  }

  public void defaults(SDim sDim)
  {
    get("type").setDefault(new CoeffValue("slip"));
    get("type").setDefault(3, new CoeffValue("cont"));
    get("type").setDefault(50, new CoeffValue("cont"));
    get("nv").setDefault(new CoeffValue(getAssign("v0")));
    get("rhobnd").setDefault(new CoeffValue(getAssign("rho0")));
  }

  public void compute(Fem fem, FemEqu femEqu) throws FlException
  {
    Coeff coeffU = femEqu.get("h");
    Coeff coeffG = femEqu.get("g");
    Coeff type = get("type");
    String rsym = app.getSDim().getRadialAxis();
    for (int i = 0; i < length(); ++i) {
      String mType = type.get(i).get();
      // h and g are reset first, so a boundary whose type has changed keeps nothing from its
      // earlier type.
      coeffU.set(i, coeffU.getDefault());
      coeffG.set(i, coeffG.getDefault());
      if (mType.equals("(strout)")) {
        coeffU.set(i, new CoeffValue(new String[]{"1", "0", "0", "0"}));
      }
      if (mType.equals("(m)")) {
        // The mass flux is the radial coordinate times boundary density times normal velocity; the
        // second entry stays 0.
        coeffG.set(i, new CoeffValue(new String[]{rsym + "*" + getAssignOrZero("rhobnd", i) + "*" + getAssignOrZero("nv", i), "0"}));
      }
    }
  }

}
