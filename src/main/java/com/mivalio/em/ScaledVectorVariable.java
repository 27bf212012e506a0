/*
 * Vector variable whose gradients are left-multiplied by an "invJ" matrix built from a one-or-zero
 * assignment; in axisymmetric geometry its radial axis is the S-prefixed assigned name.
 * RfApplMode_Equ wraps test vectors in it before taking curls.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.AssignOrZero;
import com.mivalio.api.server.MatrixVariable;
import com.mivalio.api.server.VectorVariable;

public class ScaledVectorVariable extends VectorVariable {
    AssignOrZero zeroAssign;

    public ScaledVectorVariable(AssignOrZero zeroAssign, VectorVariable v) {
      super(v.toArray());
      this.zeroAssign = zeroAssign;
    }

    protected String getRadialAxis(ApplMode appl) {
      return (appl.getSDim().isAxisymmetric()) ? appl.getAssign("S" + super.getRadialAxis(appl)) : super.getRadialAxis(appl);
    }

    /**
     * Applies invJ over the compute dimensions to the base gradient.
     */
    public MatrixVariable gradient(ApplMode appl, String var) {
      String[] comp = appl.getSDim().sDimCompute();
      return new MatrixVariable(zeroAssign,"invJ", comp).mul(super.gradient(appl,var));
    }

    /**
     * Static counterpart applying the same invJ factor to a plain diff over dim.
     */
    public static VectorVariable diff(String var, AssignOrZero zeroAssign, String[] dim, String tr) {
      return new MatrixVariable(zeroAssign, "invJ", dim).mul(diff(var,dim,tr));
    }

}
