/*
 * Holds 2D rational Bezier segments as coordinate and weight arrays, turns them into one curve or
 * solid geometry in init, and can print the same data as a MATLAB-style script that builds it with
 * geomcoerce.
 */
package com.mivalio.geom;

import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;

public class JBezier2D extends JGeom {
   private double[][] x;
   private double[][] y;
   private double[][] weights;
   private boolean doSolid;

   /**
    * segmentCount fixes the number of slots; every index must be filled through addSegment before
    * init or toMatlab, which read all slots.
    */
   public JBezier2D(int segmentCount, boolean doSolid) {
      this.x = new double[segmentCount][];
      this.y = new double[segmentCount][];
      this.weights = new double[segmentCount][];
      this.doSolid = doSolid;
   }

   public void addSegment(int index, double[] xs, double[] ys, double[] segmentWeights) {
      this.x[index] = xs;
      this.y[index] = ys;
      this.weights[index] = segmentWeights;
   }

   public void init(JGeom geom) throws FlException {
      Geom[] curves = new Geom[this.x.length];

      for(int i = 0; i < this.x.length; ++i) {
         curves[i] = Geom2.createCurve(this.x[i], this.y[i], this.weights[i]);
      }

      // The third argument is 2 when doSolid is set and 1 otherwise, matching the solid or curve
      // choice in toMatlab.
      this.setGeom(Geom.coerce(curves, 2, this.doSolid ? 2 : 1, Geom.getEmptyInProp(), Geom.getOutProp()));
   }

   public String toMatlab(String name, String unused) {
      StringBuffer buffer = new StringBuffer(100);
      buffer.append("carr={");

      for(int i = 0; i < this.x.length; ++i) {
         if (i > 0) {
            buffer.append("  ");
         }

         buffer.append("curve2(");
         buffer.append(this.toArrayString(this.x[i])).append(',');
         buffer.append(this.toArrayString(this.y[i])).append(',');
         buffer.append(this.toArrayString(this.weights[i])).append(')');
         if (i < this.x.length - 1) {
            // Segments after the first are indented, and every segment but the last ends with a
            // continuation and a newline, e.g. two segments print on two lines inside carr={...};.
            buffer.append(", ...").append('\n');
         }
      }

      buffer.append("};").append('\n');
      buffer.append(name).append('=');
      if (this.doSolid) {
         buffer.append("geomcoerce('solid',carr);");
      } else {
         buffer.append("geomcoerce('curve',carr);");
      }

      return buffer.toString();
   }

   private String toArrayString(double[] values) {
      return CommandUtil.array(values);
   }
}
