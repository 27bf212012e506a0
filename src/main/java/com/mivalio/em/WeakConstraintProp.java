/*
 * Base for weak-constraint properties of gauge-constrained modes. It registers the boundary
 * coefficients the constraint needs, names the weak variables and maps model dimensions to them.
 * The dimToWeak and dimIsVector arrays, set through initDimList in defaultDim, drive defaultDim,
 * dimIndex, dimCompute and getElementConstrUsage. In dimIndex and dimCompute, vector dimensions
 * take part only when the mode enables vector weak constraints. Subclasses supply elemInfo.
 */
package com.mivalio.em;

import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.OrderCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public abstract class WeakConstraintProp extends WeakConstrProp {
  
  public WeakConstraintProp(int[] sdims, ApplMode mode) {
    super(sdims, mode);
  }
  
  public void appSpec(AppSpec spec, ApplMode mode) {
    // All four coefficients sit on the boundary level sDimMax-1. wcshape reuses the domain shape
    // spec, and the order and initial-value specs are sized by the number of weak dimensions.
    int sDimMax = mode.getSDimMax();
    int nd = getDim(mode).length;
    TensorCoeffSpec s1 = 
      new TensorCoeffSpec(nd, true, "Initial_value");
    CoeffSpec s2 = spec.getSpec(sDimMax, "shape");
    OrderCoeffSpec s3 =
    	new OrderCoeffSpec(nd, "Integration_order", 0);
    spec.add(sDimMax-1, "weakconstr", new ScalarCoeffSpec());
    spec.add(sDimMax-1, "wcshape", s2);
    spec.add(sDimMax-1, "wcgporder", s3);
    spec.add(sDimMax-1, "wcinit", s1);
  }
  
  public String[] defaultDim(String[] dim) {
    String[] sdim = app.getSDim().sDimCompute();
    initDimList(((GaugeConstraints)app).getWeakDimList());
    FlHashMap map = new FlHashMap();
    int counter = 1;
    int scaleShift = 0;
    // Example with coordinates x, y, z and dimension kinds vector, vector, vector, scalar, vector,
    // each with its own weak index: the first three give tlmx, tlmy and tlmz, and the scalar gives
    // lm1. The last gives tri = (4-1)/3 = 1 and so tlm1x.
    for (int i = 0; i < dim.length; i++) {
      // A weak index already named by an earlier dimension keeps that first name.
      if (dimToWeak[i] >= 0 && 
          map.get(new Integer(dimToWeak[i])) == null) {
        if (dimIsVector[i]) {
          int tri = (i-scaleShift)/sdim.length;
          map.put(new Integer(dimToWeak[i]), "tlm" + 
            (tri>0 ? String.valueOf(tri) : "") + 
            sdim[(i-scaleShift)%sdim.length]);
        } else {
          map.put(new Integer(dimToWeak[i]), "lm" + counter++);
        }
      }
      // scaleShift counts every scalar dimension seen so far, including those without a weak
      // index, so vector dimensions index the coordinates as if the scalars were absent.
      if (!dimIsVector[i]) scaleShift++;
    }
    String[] res = new String[map.size()];
    // Values are copied in the key order that keys(true) gives, one name per distinct weak index.
    map.copyValues(map.keys(true), res);
    return res;
  }
  
  public int[] dimIndex(ApplMode mode, int eqn, int nEdim) {
    String[] model_dim = mode.getDim(); 
    // Without gauge fixing, the last model dimension is dropped before matching.
    if (!((GaugeConstraints)mode).gaugeFixing()) {
      model_dim = FlStringUtil.removeString(model_dim, model_dim.length-1);
    }
    String[] ext_dim = FlApiUtil.addString(model_dim, "t"); // time
    
    String[] equ_dim = mode.getEqu(eqn).dimCompute();
    FlIntList inds = new FlIntList();
    boolean vecWeak = ((GaugeConstraints)mode).vectorWeakConstraints();
    for (int i = 0; i < model_dim.length; i++) {
      if (dimToWeak[i] >= 0 && (!dimIsVector[i] || vecWeak)) {
        int[] tmp = FlStringUtil.find(equ_dim, model_dim[i]);
        // A vector dimension missing from the equation is looked up again under the ext_dim entry
        // at the same index. Only the first match is kept, and an unmatched dimension adds
        // nothing.
        if (tmp.length == 0 && dimIsVector[i]) {
          tmp = FlStringUtil.find(equ_dim, ext_dim[i]);
        }
        if (tmp.length > 0) inds.add(tmp[0]);
      }
    }
    return inds.toArray();
  }
  
  public String[] dimCompute(ApplMode mode, int nEdim) {
    String[] res;
    // A value of off, or an element dimension this property does not cover, gives no dimensions.
    if (get().equals("off") || !hasEDim(nEdim)) {
      res = new String[0];
    } else {
      String[] mdim = mode.getDim();
      String[] equ_dim = mode.getEqu(mode.getSDimMax()).dimCompute();
      boolean vecWeak = ((GaugeConstraints)mode).vectorWeakConstraints();
      String[] wdim = getDim(mode);
      FlStringList v = new FlStringList();
      for (int i = 0; i < mdim.length; i++) {
        if (dimToWeak[i] >= 0) {
          // Only dimensions present in the domain equation count, and vector ones also need vector
          // weak constraints enabled.
          if (vecWeak && dimIsVector[i] && FlStringUtil.contains(equ_dim, mdim[i]))
            v.add(wdim[dimToWeak[i]]);
          else if (!dimIsVector[i] && FlStringUtil.contains(equ_dim, mdim[i]))
            v.add(wdim[dimToWeak[i]]);
      }
      }
      res = v.toArray();
    }
    return res;
  }

  protected boolean[] getElementConstrUsage(boolean[] gfUsed, int[] scaleSdims,
      String[] scaleDim, int dim, Coeff[] coeff, int[] ind) {
    // tr counts vector components across all coefficients and stops at the space dimension count.
    // Example with three space dimensions and kinds v, v, v, s: coefficient 0 sets elConstr[0..2]
    // from components 0 to 2. Coefficient 1 then only updates gfUsed[3], from its (0,0) entry.
    int tr = 0;
    boolean[] elConstr = new boolean[scaleSdims.length];
    for (int i = 0; i < coeff.length; i++) {
      // With several indices each coefficient uses its own index; otherwise all of them share
      // ind[0].
      CoeffValue vals = coeff[i].get(ind[ind.length > 1 ? i : 0]);
      for (int j = 0; j < scaleSdims.length; j++) {
        if (tr < app.getNSDims() && isVector(scaleDim[j])) {
          elConstr[j] |= !vals.getPlain(0, tr++).equals("0");
        } else if (i > 0 && j > 0 && !isVector(scaleDim[j])) {
          gfUsed[j] |= !vals.getPlain(0, 0).equals("0");
        }
      }
    }
    return elConstr;
  }

  public boolean needElementReset() {
    return true;
  }

  public abstract ElemInfo elemInfo(ApplMode mode, int nEdim);
}
