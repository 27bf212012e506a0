package com.mivalio.chem;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlHashMap;

import java.util.Set;

public abstract class RelVariableData extends VarData {

  /**
   * Base class with extra reaction help variables.
   * @param ow the owner
   * @param app the appl mode
   * @param impex passed on to VarData
   */
  public RelVariableData(Fem ow, ApplMode app, boolean impex) {
    super(ow, app, impex);
    if (app.getRelImportInfo() != null) {
      addCrelVariables();
    }
  }

  /**
   * Runs for the boundary level, then the subdomain level. relExpr entries come in name/expression
   * pairs. Each name becomes one variable with an expression per domain, and "0" where a domain
   * does not define it. For example, r set only in domain 0 becomes {k*c, 0}.
   */
  public void addCrelVariables() {
    int nscalar = app.getSDimMax();
    // Subdomain and boundary
    for (int dim = nscalar - 1; dim <= nscalar; dim++) {
      Coeff c = getEqu(dim).get("relExpr");
      if (c == null) {
        continue;
      }
      FlHashMap h = new FlHashMap();
      // Group the relExpr values by variable name.
      for (int i = 0; i < c.length(); i++) {
        CoeffValue cv = c.get(i);
        for (int j=0; j< cv.length(); j+=2) {
          String vname = cv.getPlain(j, 0);
          String value = cv.getPlain(j+1, 0);
          String[] expr;
          if (h.containsKey(vname)) {
            expr = (String[])h.get(vname);
          } else {
            expr = new String[c.length()];
            for (int k=0; k<c.length(); k++) {
              expr[k] = "0";
            }
            h.put(vname, expr);
          }
          // If a name repeats within one domain, the later pair wins.
          expr[i] = value;
        }
      }
      Set<String> varnames = h.keySet();
      for (String vname:varnames) {
        addVar(vname, dim, "Reaction_help_variable", (String[])h.get(vname));
      }
    }
  }
}
