/*
 * Builds the HTML-formatted boundary-condition equations that an equation dialog shows for a
 * bubbly-flow model. The constructor fixes how many equation rows there will be, from the
 * turbulence model and the interfacial property. update reads the boundary type, its subtype and
 * the gas and option coefficients for the first selected boundary from the dialog's local
 * equation. It then chooses formula strings for liquid flow, turbulence, gas and number density,
 * and hands them to setEqu in that order.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.util.FlStringList;

public class BubblyFlow_BndDescr extends EquDescription {
  private ApplMode app;
  private EquDlg dlg;

  public BubblyFlow_BndDescr(ApplMode app, EquDlg dlg) {
    // Row count: k-epsilon with interfacial on gives 4, neither gives 2, and exactly one of them
    // gives 3. This matches update, which always adds flow and gas, adds turbulence only for
    // k-epsilon and adds density only when interfacial is on. The cast requires app to be a
    // CfdApplMode.
    super(app.getProp("interfacial").equals("on") && ((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") ? 4 : (
        !((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") && 
        !app.getProp("interfacial").equals("on") ? 2 : 3));
    this.app = app;
    this.dlg = dlg;
  }

  public void update() {
    // Every string starts empty, so a type that matches no branch leaves its row blank rather than
    // null.
    String flowEqu = "";
    String turbEqu = "";
    String gasEqu = "";
    String densityEqu = "";
    String bndType = "";
    String gasType = "";
    String subType = "";
    String dwType = "";
    String turbInType = "";
    String gasCondType = "";
    String turbType = "";
    
    boolean kEps = ((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon");
    boolean lowGc = app.getProp("lowgc").equals("on");
    Equ le = dlg.getLocalEqu();
    int[] si = dlg.getSelInd();
    String visc;
    // Under k-epsilon the viscosity shown includes the turbulent part, which changes every stress
    // and flux formula below.
    if (kEps)
      visc = "(η<sub>l</sub> + η<sub>T</sub>)";
    else
      visc = "η<sub>l</sub>";
    
    String etag = "\u0278";
    
    // Only the first selected boundary, si[0], is read. With no selection every type stays empty
    // and all rows are blank strings.
    if (si.length > 0) {
      Coeff typeCoeff = le.get("type");
      Coeff gasTypeCoeff = le.get("gtype");
      Coeff gasCondTypeCoeff = le.get("gctype");
      Coeff dwTypeCoeff = le.get("dwType");
      Coeff turbInTypeCoeff = le.get("TinType");
      Coeff turbTypeCoeff = le.get("turbtype");
      if (typeCoeff != null)
        bndType = typeCoeff.get(si[0]).get();
      Coeff subTypeCoeff;
      // The subtype coefficient is looked up under a different key for each boundary type. An
      // unrecognised type leaves it null, so subType stays empty.
      if (bndType.equals("(walltype)"))
        subTypeCoeff = le.get("walltype");
      else if (bndType.equals("(inlet)"))
        subTypeCoeff = le.get("intype");
      else if (bndType.equals("(outlet)"))
        subTypeCoeff = le.get("outtype");
      else if (bndType.equals("(open)"))
        subTypeCoeff = le.get("opentype");
      else if (bndType.equals("(sym)"))
        subTypeCoeff = le.get("symtype");
      else if (bndType.equals("(stress)"))
        subTypeCoeff = le.get("stresstype");
      else if (bndType.equals("(int)"))
        subTypeCoeff = le.get("inttype");
      else
        subTypeCoeff = null;
      // A symmetry boundary with no "symtype" coefficient falls back to "(sym)" so that the slip
      // branch below still applies.
      if (subTypeCoeff != null)
        subType = subTypeCoeff.get(si[0]).get();
      else if (bndType.equals("(sym)"))
        subType = "(sym)";
      if (gasTypeCoeff != null)
        gasType = gasTypeCoeff.get(si[0]).get();
      // These option coefficients are read as the plain (0, 0) entry rather than through get().
      if (dwTypeCoeff != null)
        dwType = dwTypeCoeff.get(si[0]).getPlain(0, 0);
      if (turbInTypeCoeff != null)
        turbInType = turbInTypeCoeff.get(si[0]).getPlain(0, 0);
      if (gasCondTypeCoeff != null)
        gasCondType = gasCondTypeCoeff.get(si[0]).getPlain(0, 0);
      if (turbTypeCoeff != null)
        turbType = turbTypeCoeff.get(si[0]).getPlain(0, 0);
    }
    
    // Slip and symmetry share the same conditions: zero normal velocity and zero normal flux of k
    // and ε.
    if (subType.equals("(slip)") || subType.equals("(sym)")) {
      
      String uv = "<b>u</b><sub>l</sub>";
      flowEqu = uv + "∙<b>n</b> = 0";
      turbEqu = "<b>n</b>"+'∙'+"[("+visc+"/"+'σ'+"<sub>k</sub>)"+'∇'+"k - "+('ρ')+uv+"k] = 0, "+
           "<b>n</b>"+'∙'+"[("+visc+"/"+'σ'+"<sub>ε</sub>)"+'∇'+'ε' + " - "+('ρ')+uv+'ε'+"] = 0";
    } else if (subType.equals("(noslip)")) {
      
      String uv = "<b>u</b><sub>l</sub>";
      flowEqu = uv + " = 0";
      
    } else if (subType.equals("(uv)")) {
      
      String uv = "<b>u</b><sub>l</sub>";
      flowEqu = uv + " = " + uv + "<sup>0</sup>";
      // The turbulence inlet condition applies on inlets and on interior boundaries whose turbtype
      // is "inlet". Every other velocity boundary gets zero-gradient k and ε.
      if (bndType.equals("(inlet)") || (bndType.equals("(int)") && turbType.equals("inlet"))) {
        // "k0d0" prescribes k and ε directly. Any other value derives k from the intensity I_T and
        // the inlet velocity, then ε from k and the length scale L_T.
        if (turbInType.equals("k0d0"))
          turbEqu = "k = k<sub>0</sub>, "+'ε'+" = "+'ε'+"<sub>0</sub>";
        else {
          String kuv = "(3I<sub>T</sub><sup>2</sup>/2)("+uv+"<sup>0</sup>∙"+uv+"<sup>0</sup>)";
          turbEqu = "k = "+kuv+", "+'ε'+" = C<sub>"+'μ'+"</sub><sup>0.75</sup>["+
            kuv+"]<sup>1.5</sup>/L<sub>T</sub>";
        }
      } else
        turbEqu = "<b>n</b>∙"+'∇'+"k = 0, " + "<b>n</b>∙"+'∇'+'ε' + " = 0";
    } else if (subType.equals("(p)")) {
      
      String uv = "<b>u</b><sub>l</sub>";
      String uu = "∇";
      String mu = "[" + etag + "<sub>l</sub>" + visc + 
                 "("+uu+uv+" + "+uu+uv+"<sup>T</sup>";
      
      if (!lowGc)
        mu += "-2/3("+'∇'+'∙'+uv+")I";
      mu += ")]";
      
      flowEqu = mu + "<b>n</b> = <b>0</b>, p = p<sub>0</sub>";
      turbEqu = "<b>n</b>"+'∙'+'∇'+"k = 0, " +
           "<b>n</b>"+'∙'+'∇'+'ε'+ " = 0";
      // Unlike the velocity branch, only a plain "(inlet)" overrides the zero-gradient default
      // here. Interior boundaries are not checked.
      if (bndType.equals("(inlet)")) {
        if (turbInType.equals("k0d0"))
          turbEqu = "k = k<sub>0</sub>, "+'ε'+" = "+'ε'+"<sub>0</sub>";
        else {
          // With pressure prescribed, k uses the reference velocity U_ref in place of an inlet
          // velocity.
          String kuv = "(3I<sub>T</sub><sup>2</sup>U<sub>ref</sub><sup>2</sup>/2)";
          turbEqu = "k = "+kuv+", "+'ε'+" = C<sub>"+'μ'+"</sub><sup>0.75</sup>["+
            kuv+"]<sup>1.5</sup>/L<sub>T</sub>";
        }
      }
    } else if (subType.equals("(novisc)")) {
      
      String uv = "<b>u</b><sub>l</sub>";
      String uu = "∇";
      String mu = "[" + etag + "<sub>l</sub>" + visc + 
                 "("+uu+uv+" + "+uu+uv+"<sup>T</sup>";
      
      if (!lowGc)
        mu += "-2/3("+'∇'+'∙'+uv+")<b>I</b>";
      mu += ")]";
      
      flowEqu = mu + "<b>n</b> = 0";
      turbEqu = "<b>n</b>"+'∙'+'∇'+"k = 0, " +
           "<b>n</b>"+'∙'+'∇'+'ε'+ " = 0";
      
    } else if (subType.equals("(notot)")) {
      
      String uv = "<b>u</b><sub>l</sub>";
      String uu = "∇";
      // This variant places -pI inside the bracket, so the total stress, not only the viscous
      // part, is set to zero.
      String mu = "[-p<b>I</b> + "+etag + "<sub>l</sub>"+visc+ 
                 "("+uu+uv+" + "+uu+uv+"<sup>T</sup>";
      
      if (!lowGc)
        mu += "-2/3("+'∇'+'∙'+uv+")I";
      mu += ")]";
      
      flowEqu = mu + "<b>n</b> = 0";
      turbEqu = "<b>n</b>"+'∙'+'∇'+"k = 0, " +
           "<b>n</b>"+'∙'+'∇'+'ε'+ " = 0";
      
    } else if (subType.equals("(ax)")) {
      // The axisymmetric condition names the radial axis of the model's space dimension.
      flowEqu = app.getSDim().getRadialAxis() + " = 0";
    } else if (subType.equals("(wall)")) {
      
      String uv = "<b>u</b><sub>l</sub>";
      String uu = "∇";
      String k = "<b>n</b>"+'∙'+'∇'+"k = 0,   "+'ε'+" = ";
      // The wall-function condition shows zero normal velocity and a tangential stress K given by
      // a log law with constant 5.5.
      String uplus = "<b>n</b>"+'∙'+uv+" = 0, "+"<b>K</b> = [" +
         ('ρ')+"C<sub>"+'μ'+"</sub><sup>0.25</sup>k<sup>0.5</sup>/(ln("+'δ'+"<sub>w</sub><sup>+</sup>)/"+'κ'+" + 5.5)]"+uv;
      flowEqu = flowEqu + uplus + ", " + " where <b>K</b> = [" + visc + 
         "("+uu+uv+" + ("+uu+"<b>u</b>)<sup>T</sup>)]<b>n</b>";
      // "dw" writes ε in terms of the wall distance δ_w and appends the definition of δ_w+. Any
      // other value writes ε in terms of δ_w+ directly.
      if (dwType.equals("dw")) {
        turbEqu = turbEqu + k + 
        "C<sub>"+'μ'+"</sub><sup>0.75</sup>k<sup>1.5</sup>/("+'κ'+'δ'+"<sub>w</sub>)";
        turbEqu = turbEqu + ", and " + 
             'δ'+"<sub>w</sub><sup>+</sup> = "+
             'δ'+"<sub>w</sub>"+" "+('ρ')+"C<sub>"+'μ'+"</sub><sup>0.25</sup>k<sup>0.5</sup>/"+visc; 
      } else
        turbEqu = turbEqu + k + 
        ('ρ')+"C<sub>"+'μ'+"</sub>k<sup>2</sup>/("+'κ'+'δ'+"<sub>w</sub><sup>+</sup>"+visc+")";
    } else if (subType.equals("(cont)")) {
      
    }
    if (gasType.equals("(C)")) {
      gasEqu = ('ρ')+"<sub>g</sub>"+etag+"<sub>g</sub>"+" = "+('ρ')+"̃"+"<sub>g</sub><sup>0</sup>";
      
      // Gas condition type "n" gives the bubble number density directly. Otherwise n is the gas
      // density divided by the mass of one bubble of diameter d.
      if (gasCondType.equals("n"))
        densityEqu = "n = n<sub>0</sub>";
      else
        densityEqu = "n = "+'ρ'+'̃'+"<sub>g</sub><sup>0</sup>"+"/"+("ρ")+"<sub>g</sub>(6/("+'π'+"d<sup>3</sup>))";
      
    } else if (gasType.equals("(uvg)")) {
      gasEqu = "<b>u</b><sub>g</sub> = <b>u</b><sub>g</sub><sup>0</sup>";
    } else if (gasType.equals("(N0)")) {
      gasEqu = "<b>u</b><sub>g</sub>"+'∙'+"<b>n</b> = 0";
    } else if (gasType.equals("(ax)")) {
      gasEqu = app.getSDim().getRadialAxis() + " = 0";
    } else if (gasType.equals("(N)")) {
      // Only the flux condition also sets a number-density flux. The other gas types leave
      // densityEqu empty.
      gasEqu = "-<b>n</b>"+'∙'+"("+('ρ')+'̃'+"<sub>g</sub><b>u</b><sub>g</sub>) = N<sub>"+'ρ'+"</sub>";
      
      densityEqu = "-<b>n</b>"+'∙'+"(n<b>u</b><sub>g</sub>) = N<sub>n</sub>";
      
    }
    
    // The rows must be added in the order flow, turbulence, gas, density, and their count must
    // equal the count passed to super.
    FlStringList bufeq = new FlStringList(new String[] { flowEqu });
    if (kEps)
      bufeq.add(turbEqu);
    bufeq.add(gasEqu);
    if (app.getProp("interfacial").equals("on"))
      bufeq.add(densityEqu);
    
    setEqu(bufeq.toArray());
  }
}
