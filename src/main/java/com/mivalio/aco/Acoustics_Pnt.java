/*
 * Builds the weak-form source terms for the point sources of the acoustic pressure equation. In
 * axisymmetric models it also handles edge sources. `defaults` fills in the source type, pulse
 * bandwidth and pulse peak time, deriving the peak time from `f0`. `compute` reads the analysis
 * type once and then, for each entry, writes an expression string into the `weak` coefficient of
 * `femEqu`. That string is chosen by `pnttype` and multiplied by the test function, the radius
 * factor and the delta factor.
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
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;

public class Acoustics_Pnt extends ApplEqu {

  /**
   * Entity dimension this equation is defined on; `compute` compares it with `nsDim-2` to choose
   * between the line-source and point-source forms of the intensity and power terms.
   */
  private int edim;

  public Acoustics_Pnt(ApplMode applMode, AppSpec appSpec, int n) {
    super(applMode, appSpec, n);
    this.edim = n;
  }

  public void defaults(SDim sDim) {
    this.get("pnttype").setDefault(new CoeffValue("S"));
    this.get("f0").setDefault(new CoeffValue("100"));

    // f0 dependent parameter tp
    this.get("tp").setDefault(new CoeffValue("1/"+getAssign("f0")));

    if (sDim.isAxisymmetric()) {
      this.get("pntaxitype").setDefault(new CoeffValue("edg"));
    }
  }

  public void compute(Fem fem, FemEqu femEqu) throws FlException {
    Coeff weak = femEqu.get("weak");
    String radius = this.app.getSDim().getRadialAxis();
    String testVar = this.dimCompute()[0];
    int nsDim = this.app.getNSDims();

    boolean isHarmonic = this.app.getAnalysisProp().equals("harmonic");

    boolean isTransient = this.app.getAnalysisProp().equals("wave");

    boolean isAxiSym = this.app.getSDim().isAxisymmetric();
    boolean isuw = ((AcoPressure)this.app).isUW();

    // delta factor that multiplies all source terms
    String deltaFactor = "1";
    if (isHarmonic && !isuw) {
      deltaFactor = getAssign("delta");
    }
    
    Coeff pnttype = get("pnttype");
    // Can be null when no `pntaxitype` coefficient exists, so each entry then treats its axial
    // type as an empty string.
    Coeff pntaxitype = get("pntaxitype");

    for (int i=0; i<this.length(); i++) {
      String pntType = pnttype.get(i).get();
      String pntAxiType = pntaxitype == null ? "" : pntaxitype.get(i).get();

      // The radius is reset on every entry so that one entry's `(pnt)` choice of 1 does not carry
      // over to later edge entries.
      if (isAxiSym) {
	if (pntAxiType.equals("(pnt)")) {
	  radius = "1";
	} else {
	  radius = this.app.getSDim().getRadialAxis();
	}
      }

      // Starts from the default weak expression; in transient analysis a type other than `(S)` or
      // `(G)` leaves the entry untouched, because `set` is never called.
      String newWeak = weak.getDefault().getPlain(0, 0);

      if (isTransient) {
	if (pntType.equals("(S)")) {
	  newWeak = FlApiUtil.timeDerivative(app, fem, getAssignOrZero("S", i)) + "*test(" +
	    testVar + ")*"+radius+"*"+deltaFactor;
	  weak.set(i, new CoeffValue(newWeak));
	}
	if (pntType.equals("(G)")) {
	  // Gaussian-pulse derivative `-A*2*pi^2*f0^2*(t-tp)*exp(-pi^2*f0^2*(t-tp)^2)`, forced to 0
	  // outside one period `1/f0` on each side of `tp`.
	  newWeak = "if(" + 
	    getAssignOrZero("tp", i) + "-1/" + getAssignOrZero("f0", i) + "<t&&t<" +
	    getAssignOrZero("tp", i) + "+1/" + getAssignOrZero("f0", i) + ","+
	    "-"+getAssignOrZero("A", i) + "*2*pi^2*" + getAssignOrZero("f0", i) + "^2*(t-" + 
	    getAssignOrZero("tp", i) + ")*exp(-pi^2*" + getAssignOrZero("f0", i) + "^2*(t-" + 
	    getAssignOrZero("tp", i) + ")^2),0)"
	    +"*test(" + testVar + ")*"+radius+"*"+deltaFactor;
	  weak.set(i, new CoeffValue(newWeak));
	}
      } else {
	if (pntType.equals("(S)")) {
	  newWeak = getAssignOrZero("iS", i) + "*" + getAssign("omega") + "*test(" + testVar + ")*" +
	    radius+"*"+deltaFactor;
	} else if (pntType.equals("(I)")) {
	  // With `nsDim=3` and `edim=1`, an edge not marked `(pnt)` uses the form with
	  // `freq*distance*I`; other cases use the point form scaled by `distance`.
	  if (edim == nsDim-2 && !pntAxiType.equals("(pnt)")) {
	    newWeak = "4*pi*sqrt(" + getAssign("freq") + "*" + 
	      getAssignOrZero("distance", i) + "*" + getAssignOrZero("I", i) +
	      "/" + getAssign("rho") + ")*test(" + testVar + ")*" + 
	      radius + "*"+deltaFactor;
	  } else {
	    String prefix = pntAxiType.equals("(pnt)") ?
	      "2*" : "4*pi*";
	    newWeak = prefix + getAssignOrZero("distance", i) + "*sqrt(" + 
	      getAssignOrZero("I", i) + "/" + getAssign("rho") + "*" + 
	      getAssign("cs") + ")*test(" + testVar + ")*" + radius +
	      "*"+deltaFactor;
	  }
	} else if (pntType.equals("(P)")) {
	  if (edim == nsDim-2 && !pntAxiType.equals("(pnt)")) {
	    newWeak = "2*sqrt(" +getAssign("omega")+"*"+
	      getAssignOrZero("P",i)+"/"+getAssign("rho")+")*test("+
	      testVar+")*"+radius+"*"+deltaFactor;
	  } else {
	    String prefix = pntAxiType.equals("(pnt)") ?
	      "sqrt(1/pi*" : "2*sqrt(pi*";
	    newWeak = prefix + getAssignOrZero("P", i) + "/" + getAssign("rho") + "*" +
	      getAssign("cs") + ")*test(" + testVar + ")*" + radius+"*"+deltaFactor;
	  }
	}

	// Applied after any harmonic branch, including the default expression, when `isUW` is set.
	if (isuw) {
	  newWeak += "*(-2)*i";
	}

	weak.set(i, new CoeffValue(newWeak));
      }
    }
  }
}
