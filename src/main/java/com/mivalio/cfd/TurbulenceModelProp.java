/*
 * Handles a change of the turbulence model value. propConvert first adjusts the sigmak and Ck
 * constants in the mode's variables, then passes the domain equation to convertEquation, then
 * rewrites boundary types on both the boundary equation and its pair equation, and finally resets
 * artificial stabilization when the new model is None. fixBoundaryTypes compares the new value
 * from get() with oldv to pick one of three conversions. needElementReset reports that elements
 * need a reset after every change.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

public class TurbulenceModelProp extends ApplProp {
  
  public boolean needElementReset() {
    return true;
  }  

  public TurbulenceModelProp(String[] allowedValues, String[] labels,
                             String defaultValue) {
    super("turbmodel", "Turbulence_model", allowedValues, labels, defaultValue); 
  }
  
  public void propConvert(Fem fem, ApplMode am, String oldv, HashMap globalMap) {
    adjustModelConstants(am, oldv);
    ApplEqu equ = am.getEqu(am.getSDimMax());
    convertEquation(fem, am, equ, oldv);
    ApplEqu bndequ = am.getEqu(am.getSDimMax() - 1);
    fixBoundaryTypes(am, bndequ, oldv);
    // Pair boundaries get the same conversion as ordinary boundaries.
    bndequ = am.getPairEqu(am.getSDimMax() - 1);
    fixBoundaryTypes(am, bndequ, oldv);
    
    Coeff artStab = am.getEqu(am.getSDimMax()).get("artstabtype");
    // Only runs when the domain equation defines artstabtype at all.
    if (this.get().equals("None") && artStab != null) {
      // Without a turbulence model, reset the artificial stabilization to its defaults
      for (int i = 0; i < am.getEqu(am.getSDimMax()).length(); i++) {
        artStab.set(i, am.getEqu(am.getSDimMax()).get("artstabtype").getDefault());
      }
    }
  }

  /**
   * Adjusts the sigmak and Ck model constants when switching between
   * turbulence models. {@code oldv} is the turbulence model that the mode
   * is switching from.
   */
  private void adjustModelConstants(final ApplMode am, String oldv) {
    // A constant is swapped only while it still holds the other model's value: going from k-omega
    // to k-epsilon turns sigmak "0.5" into "1.0", but a user value such as "0.7" stays.
    if (am.getVar().contains("sigmak")) {
      if (this.get().startsWith("k-epsilon") && oldv.startsWith("k-omega")) {
        if (am.getVar().getScalarValue("sigmak").equals("0.5")) {
          am.getVar().set("sigmak", "1.0");
        }
      } else if (this.get().startsWith("k-omega") && oldv.startsWith("k-epsilon")) {
        if (am.getVar().getScalarValue("sigmak").equals("1.0")) {
          am.getVar().set("sigmak", "0.5");
        }
      }
    }

    // String comparison is exact, so switching to k-epsilon_nobub leaves a Ck of "1.0" unchanged;
    // only "1" becomes "0".
    if (am.getVar().contains("Ck")) {
      if (this.get().equals("k-epsilon_bub")) {
        if (am.getVar().getScalarValue("Ck").equals("0")) {
          am.getVar().set("Ck", "1", "Ck_bubble_induced_turbulence_modeling_constant");
        }
      } else if (this.get().equals("k-epsilon_nobub")) {
        if (am.getVar().getScalarValue("Ck").equals("1")) {
          am.getVar().set("Ck", "0", "Ck_bubble_induced_turbulence_modeling_constant");
        }
      }
    }
  }

  protected void convertEquation(Fem fem, ApplMode am, ApplEqu equ, String oldv) {
    // Does nothing here; subclasses may override.
  }

  /**
   * Modifies the boundary conditions when switching between different
   * turbulence models.
   */
  protected void fixBoundaryTypes(ApplMode am, ApplEqu bndequ, String oldv) {
    // Runs before the coefficients are read, so the loops below see the boundary equation after
    // its defaults are applied.
    bndequ.defaults(am.getSDim());
    
    Coeff type = bndequ.get("type");
    Coeff wallType = bndequ.get("walltype");
    Coeff inType = bndequ.get("intype");
    Coeff outType = bndequ.get("outtype");
    Coeff intType = bndequ.get("inttype");
    
    // The same cell count indexes every coefficient read in the loops below.
    int nCells = type.length();
    // Existing values are compared in their parenthesized form such as "(wall)", while
    // replacements are written bare.
    if (this.get().equals("None") && (oldv.startsWith("k-epsilon") 
                                      || oldv.startsWith("k-omega"))) {
      // Switching from some other model to None
      for (int i = 0; i < nCells; i++) {
        // The wall check comes first, so a cell with a wall type of wall never reaches the qw
        // test.
        if (wallType != null && wallType.get(i).get().equals("(wall)")){
          wallType.set(i, new CoeffValue("noslip"));
        } else if (type.get(i).get().equals("(qw)")){
          type.set(i, new CoeffValue("T"));
        }
      }
    } else if ((this.get().startsWith("k-epsilon") || this.get().startsWith("k-omega")) &&
               oldv.equals("None") && wallType != null) {
      // Switching from None model to some other model
      for (int i = 0; i <  nCells; i++) {
        if (wallType.get(i).get().equals("(noslip)")) {
          wallType.set(i, new CoeffValue("wall"));
        }
        if (inType.get(i).get().equals("(laminar)")){
          inType.set(i, new CoeffValue("uv"));
        }
        if (outType.get(i).get().equals("(laminar)")){
          outType.set(i, new CoeffValue("uv"));
        }
        if (intType.get(i).get().equals("(noslip)")){
          intType.set(i, new CoeffValue("cont"));
        }
      }
    } else if ((this.get().startsWith("k-epsilon") || this.get().equals("k-omega_logk")) && oldv.equals("k-omega_k")) {
      // Switching from k-omega_k to k-epsilon or k-omega_logk
      for (int i = 0; i < nCells; i++) {
        // noslip cells of the type coefficient become walltype; other cells are left as they are.
        if (type.get(i).get().equals("(noslip)")) {
          type.set(i, new CoeffValue("walltype"));
        }
      }
    }
  }

}
