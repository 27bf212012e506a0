/*
 * Builds weak-form expression strings for an electromagnetic equation by joining the owning mode's
 * assigned variable names with test() wrappers, covering Ampere and Faraday terms, divergence
 * conditions and Poisson-type terms. getVectorInds chooses which vector components each term uses.
 * In 2D that choice depends on whether vector elements are in use and whether curl components are
 * wanted. The class also fills coefficient defaults, resets point-source values that equal their
 * guess assignment, and, during import, repairs nTsrcpnt and nTsrcaxis entries whose lengths
 * disagree with maxwell, reporting an error for each.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplEquAssignOneOrZero;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;

public abstract class AcdcApplMode_Equ extends ApplEqu {

   public AcdcApplMode_Equ(ApplMode mode, AppSpec spec, int index) {
      super(mode, spec, index);
   }

   /**
    * Acts only in a module mode whose dimension count equals the maximum space dimension.
    * Axisymmetric geometries skip the source point and axis defaults but still get mapping
    * defaults. In 3D, nTsrcpnt defaults to one row of three zeros and nTsrcaxis to the third axis.
    */
   public void defaults(SDim sDim) {
      if (this.app.isModule() && this.app.getSDimMax() == this.app.getNSDims()) {
         if (!sDim.isAxisymmetric()) {
            this.get("nTsrcpnt")
               .setDefault(new CoeffValue(FlApiUtil.zeroStringArray(1, sDim.getNSDims())));
            if (sDim.getNSDims() == 3) {
               this.get("nTsrcaxis").setDefault(new CoeffValue(new String[][]{{"0", "0", "1"}}));
            }
         }

         Scaling.setMappingDefaults(this.app, this, sDim.isAxisymmetric());
      }
   }

   /**
    * In 2D the XOR gives in-plane indices when exactly one of vector elements and curl is true,
    * and the single out-of-plane index otherwise. For example, vector elements with curl=true
    * gives true^true=false, so the out-of-plane index. 3D always uses all three components.
    */
   protected int[] getVectorInds(boolean curlComponents) {
      boolean usingVectorElems = Em_Util.usingVectorElems(this.app, this.app.getEqu(this.app.getSDimMax()));
      if (this.app.getNSDims() == 2) {
         return usingVectorElems ^ curlComponents ? this.app.getSDim().inPlaneIndices() : new int[]{this.app.getSDim().outOfPlaneIndex()};
      } else {
         return new int[]{0, 1, 2};
      }
   }

   /**
    * Produces dVol*(J·test(depA)-(H·test(curlA))), where the curl components come from
    * getVectorInds(true) and may differ from the field components.
    */
   protected String computeWeakAmpere() {
      String[] sDimNames = this.app.getSDim().getSDim();
      String weak = this.app.getAssign("dVol") + "*(";
      int[] inds = this.getVectorInds(false);

      for(int i = 0; i < inds.length; ++i) {
         weak = weak
            + this.app.getAssign("J" + sDimNames[inds[i]])
            + "*test("
            + this.app.getAssign("depA" + sDimNames[inds[i]])
            + ")+";
      }

      // Drops the trailing '+' left by the loop, then opens the subtracted curl group that the
      // final "))" closes.
      weak = weak.substring(0, weak.length() - 1) + "-(";
      int[] curlInds = this.getVectorInds(true);

      for(int i = 0; i < curlInds.length; ++i) {
         weak = weak
            + this.app.getAssign("H" + sDimNames[curlInds[i]])
            + "*test("
            + this.app.getAssign("curlA" + sDimNames[curlInds[i]])
            + ")+";
      }

      return weak.substring(0, weak.length() - 1) + "))";
   }

   /**
    * Writes the Ampere weak expression into slot 0 of every coefficient entry. In axisymmetric
    * geometry each entry i gets its own expression, which uses the curl of the test potential in
    * place of curlA. That potential is scaled per entry through ScaledVectorVariable in
    * full-dimension module mode.
    */
   protected void computeWeakAmpereInd(Coeff coeff) {
      VectorVariable current = VectorVariable.threeCompVector("J", this.getVectorInds(false), this.app);
      VectorVariable potential = VectorVariable.threeCompVector("A", this.getVectorInds(false), this.app);
      VectorVariable depPotential = VectorVariable.threeCompVector("depA", this.getVectorInds(false), this.app);
      VectorVariable magField = VectorVariable.threeCompVector("H", this.getVectorInds(true), this.app);
      VectorVariable curlPotential = VectorVariable.threeCompVector("curlA", this.getVectorInds(true), this.app);
      VariableExpression expression = new VariableExpression(this.app);
      expression.appendAssign("dVol").append("*(").append(current.dot(depPotential.op("test"))).append("-").append(magField.dot(curlPotential.op("test"))).append(")");
      // A length mismatch with this equation means the existing entries cannot be trusted, so each
      // is replaced by the default before slot 0 is overwritten.
      boolean resetValues = this.length() != coeff.length();
      boolean axisymmetric = this.app.getSDim().isAxisymmetric();
      boolean scaled = this.app.isModule() && this.app.getNSDims() == this.app.getSDimMax();

      for(int i = 0; i < this.length(); ++i) {
         if (axisymmetric) {
            expression = new VariableExpression(this.app);
            ApplEquAssignOneOrZero assignOneOrZero = new ApplEquAssignOneOrZero(this, i);
            VectorVariable testCurl;
            if (scaled) {
               testCurl = new ScaledVectorVariable(assignOneOrZero, potential.op("test"));
            } else {
               testCurl = new VectorVariable(potential.op("test").toArray());
            }

            testCurl = testCurl.curl(this.app, null);
            expression.appendAssign("dVol").append("*(").append(current.dot(potential.op("test"))).append("-").append(magField.dot(testCurl)).append(")");
         }

         if (resetValues) {
            coeff.set(i, coeff.getDefault());
         }

         coeff.get(i).set(0, expression.toString());
      }

   }

   /**
    * Produces -dVol*(dB/dt·test(H)+E·test(curlH)) in time mode. Frequency mode uses j*omega*B in
    * place of dB/dt, and static mode drops that first term entirely. The app must be an
    * AcdcApplMode for the casts to succeed.
    */
   protected String computeWeakFaraday(Fem fem) {
      VariableExpression expression = new VariableExpression(this.app);
      boolean time = ((AcdcApplMode)this.app).isTime();
      VectorVariable magField = VectorVariable.threeCompVector("H", this.getVectorInds(false), this.app);
      VectorVariable fluxDensity = VectorVariable.threeCompVector("B", this.getVectorInds(false), this.app);
      VectorVariable curlMagField = VectorVariable.threeCompVector("curlH", this.getVectorInds(true), this.app);
      VectorVariable elecField = VectorVariable.threeCompVector("E", this.getVectorInds(true), this.app);
      expression.append("-").appendAssign("dVol").append("*(");
      if (!((AcdcApplMode)this.app).isStatic()) {
         expression.append(
               (time ? fluxDensity.diff(fem.getMeshTime()) : fluxDensity.mul("j*" + this.app.getAssign("omega"))).dot(
                  magField.op("test")
               )
            )
            .append("+");
      }

      expression.append(elecField.dot(curlMagField.op("test"))).append(")");
      return expression.toString();
   }

   /**
    * Symmetric and non-symmetric forms with the test prefix equal to the field prefix.
    */
   protected String computeDivCond(String fieldPrefix, String depVar, String factor, boolean symmetric, int index) {
      return this.computeDivCond(fieldPrefix, fieldPrefix, depVar, factor, symmetric, index);
   }

   /**
    * Builds factor*(sum of field_i*test(dep_i)), adding dep_i*test(testPrefix_i) per component
    * when symmetric. In 2D non-symmetric this gives factor*(F1*test(u1)+F2*test(u2)).
    */
   protected String computeDivCond(String fieldPrefix, String testPrefix, String depVar, String factor, boolean symmetric, int index) {
      String[] sDimNames = this.app.getSDim().sDimCompute();
      String weak = factor + "*(";
      String[] vectorAssign = Em_Util.getVectorAssign(this.app, depVar, sDimNames);

      for(int i = 0; i < sDimNames.length; ++i) {
         weak = weak
            + this.app.getAssign(fieldPrefix + sDimNames[i])
            + "*test("
            + vectorAssign[i]
            + ")+"
            + (symmetric ? "(" + vectorAssign[i] + ")*test(" + this.app.getAssign(testPrefix + sDimNames[i]) + ")+" : "");
      }

      return weak.substring(0, weak.length() - 1) + ")";
   }

   /**
    * Mirrors the other computeWeakPoisson but maps each test argument through the invJ matrix row
    * for the given domain. When the mode's maximum dimension is below its dimension count, the
    * "T"-suffixed dependent variable is used instead. The optional source term tests the
    * unsuffixed depVar and is skipped for an empty sourceName.
    */
   protected String computeWeakPoisson(ApplMode mode, String fieldPrefix, String sourceName, String depVar, int domain) {
      int sDimMax = mode.getSDimMax();
      String[] sDimNames = mode.getSDim().sDimCompute();
      String terms = "";
      String suffix = sDimMax < mode.getNSDims() ? "T" : "";
      String[] vectorAssign = Em_Util.getVectorAssign(mode, depVar + suffix, sDimNames);

      for(int i = 0; i < sDimNames.length; ++i) {
         terms = terms
            + mode.getAssign(fieldPrefix + sDimNames[i])
            + "*"
            + "test("
            + this.matVecMul("invJ", vectorAssign, i, domain)
            + ")+";
      }

      String weak = mode.getAssign("dVol") + "*((" + terms.substring(0, terms.length() - 1) + ")";
      if (sourceName.length() > 0) {
         weak = weak + "+" + mode.getAssign(sourceName) + "*" + "test(" + mode.getAssign(depVar) + ")";
      }

      return weak + ")";
   }

   /**
    * negate flips the sign of the flux group only; the source term is always added with '+'.
    */
   protected String computeWeakPoisson(ApplMode mode, String fieldPrefix, String testPrefix, String sourceName, String depVar, boolean negate) {
      String[] sDimNames = mode.getSDim().sDimCompute();
      String terms = "";

      for(int i = 0; i < sDimNames.length; ++i) {
         terms = terms
            + mode.getAssign(fieldPrefix + sDimNames[i])
            + "*"
            + "test("
            + mode.getAssign(testPrefix + sDimNames[i])
            + ")+";
      }

      String weak = mode.getAssign("dVol") + "*(" + (negate ? "-" : "") + "(" + terms.substring(0, terms.length() - 1) + ")";
      if (sourceName.length() > 0) {
         weak = weak + "+" + mode.getAssign(sourceName) + "*" + "test(" + mode.getAssign(depVar) + ")";
      }

      return weak + ")";
   }

   /**
    * Sums matrix[row][col]*vector[col] over all columns, reading each entry from the name
    * matrix+rowName+colName through getAssignOrZero for the domain. With names a and b, row 0
    * gives M_aa*v0+M_ab*v1. The leading '+' is then removed.
    */
   public String matVecMul(String matrix, String[] vector, int row, int domain) {
      String[] sDimNames = this.app.getSDim().sDimCompute();
      String result = "";

      for(int col = 0; col < sDimNames.length; ++col) {
         result = result + "+" + this.getAssignOrZero(matrix + sDimNames[row] + sDimNames[col], domain) + "*" + vector[col];
      }

      return result.substring(1);
   }

   /**
    * Uses the default space dimension's names. Any component still equal to its assigned "_guess"
    * value becomes "0", and the coefficient is marked updated at most once per call.
    */
   protected void updateSrcpnt() {
      Coeff coeff = this.get("srcpnt");
      String[] sDimNames = this.app.getSDim().defaultSDim().sDimCompute();
      if (coeff != null) {
         boolean updated = false;

         for(int i = 0; i < coeff.length(); ++i) {
            for(int j = 0; j < sDimNames.length; ++j) {
               String guess = this.app.getAssign("srcpnt" + sDimNames[j] + "_guess");
               if (coeff.get(i).getPlain(j, 0).equals(guess)) {
                  coeff.get(i).set(j, "0");
                  updated = true;
               }
            }
         }

         if (updated) {
            this.markAsUpdated("srcpnt");
         }
      }

   }

   /**
    * For each maxwell entry i, a source point or axis entry whose row count differs from maxwell's
    * is reported and rebuilt with max(1, length) rows. The mismatch is allowed when maxwell is
    * empty and the source has exactly one row. Existing rows are kept in order, missing rows are
    * copied from the default's first row, and extra rows are dropped. For example, maxwell length
    * 3 against one row gives an error, and rows 2 and 3 come from the default.
    */
   protected void errorCheckMaxwell(XFemImporter importer, String prefix) {
      Coeff maxwell = this.get("maxwell");
      Coeff srcPoint = this.get("nTsrcpnt");
      Coeff srcAxis = this.get("nTsrcaxis");
      if (maxwell != null) {
         for(int i = 0; i < maxwell.length(); ++i) {
            int length = maxwell.get(i).length();
            if (srcPoint != null
               && (length != 0 || srcPoint.get(i).length() != 1)
               && srcPoint.get(i).length() != length) {
               importer.error(
                  "X_must_have_the_same_length_as_Y#"
                     + prefix
                     + "."
                     + "nT"
                     + "srcpnt"
                     + "{"
                     + String.valueOf(i + 1)
                     + "}"
                     + "#"
                     + prefix
                     + "."
                     + "maxwell"
                     + "{"
                     + String.valueOf(i + 1)
                     + "}"
               );
               // Each row allocated here is replaced by the array that getPlain returns, so its
               // initial width does not carry over.
               String[][] values = new String[Math.max(1, length)][2];
               CoeffValue value = srcPoint.get(i);

               for(int j = 0; j < values.length; ++j) {
                  if (value.length() > j) {
                     values[j] = value.getPlain(j);
                  } else {
                     values[j] = srcPoint.getDefault().getPlain(0);
                  }
               }

               srcPoint.set(i, new CoeffValue(values));
            }

            // Same length check and rebuild as above, applied to the source axis.
            if (srcAxis != null
               && (length != 0 || srcAxis.get(i).length() != 1)
               && srcAxis.get(i).length() != length) {
               importer.error(
                  "X_must_have_the_same_length_as_Y#"
                     + prefix
                     + "."
                     + "nT"
                     + "srcaxis"
                     + "{"
                     + String.valueOf(i + 1)
                     + "}"
                     + "#"
                     + prefix
                     + "."
                     + "maxwell"
                     + "{"
                     + String.valueOf(i + 1)
                     + "}"
               );
               String[][] values = new String[Math.max(1, length)][2];
               CoeffValue value = srcAxis.get(i);

               for(int j = 0; j < values.length; ++j) {
                  if (value.length() > j) {
                     values[j] = value.getPlain(j);
                  } else {
                     values[j] = srcAxis.getDefault().getPlain(0);
                  }
               }

               srcAxis.set(i, new CoeffValue(values));
            }
         }

      }
   }
}
