/*
 * Holds the control points, weights and fill count of a rational Bézier segment of degree one to
 * three, built point by point, and draws it with an optional control polygon. Points change
 * through addPoint, updatePoint, setCtrlPoints, trim and undoPoint. Each of these clears the
 * cached sample, so the next draw call rebuilds it through sampleCurve. Samples are written into
 * per-instance buffers that are reused on every rebuild. The vertex marker used by drawControl is
 * static and shared by every segment.
 */
package com.mivalio.geom;

import com.mivalio.gui.FlGraphics2D;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlColor;
import com.mivalio.view.PointMarker;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

public class BezierSegment {
  /**
   * Two-point buffer used for straight segments; sampleCurve overwrites it in place.
   */
  private final double[][] linePoints = new double[2][2];
  /**
   * Twenty-sample buffer, row 0 for x and row 1 for y, reused by quadratic and cubic curves.
   */
  private final double[][] curvePoints = new double[2][20];
  /**
   * Cached sample from the last draw; null means it must be rebuilt.
   */
  private double[][] sampledPoints;
  private static Point markerLocation = new Point();
  private static PointMarker marker = new PointMarker(markerLocation);
  private double[] ctrlX;
  private double[] ctrlY;
  private double[] ctrlWeights;
  /**
   * Number of slots filled so far; the capacity is ctrlX.length.
   */
  private int count = 0;

  /**
   * The arrays get degree + 1 slots, so degree 3 gives four; count starts at 0.
   */
  public BezierSegment(int degree) {
    degree++;
    this.ctrlX = new double[degree];
    this.ctrlY = new double[degree];
    this.ctrlWeights = new double[degree];
  }

  /**
   * Keeps the given arrays rather than copying them and counts every entry as filled, so addPoint
   * returns false until a point is removed.
   */
  public BezierSegment(double[] x, double[] y, double[] weights) {
    this.ctrlX = x;
    this.ctrlY = y;
    this.ctrlWeights = weights;
    this.count = x.length;
  }

  public int getDegree() {
    return this.ctrlX.length - 1;
  }

  /**
   * Degree of the filled points, which is -1 while the segment is empty, unlike getDegree, which
   * reports capacity.
   */
  public int getCurrentDegree() {
    return this.count - 1;
  }

  public double[] getX() {
    return FlArrayUtil.subArray(this.ctrlX, 0, this.count);
  }

  public double[] getY() {
    return FlArrayUtil.subArray(this.ctrlY, 0, this.count);
  }

  public double[] getWeights() {
    return FlArrayUtil.subArray(this.ctrlWeights, 0, this.count);
  }

  public double[] getStartPoint() {
    return new double[]{this.ctrlX[0], this.ctrlY[0]};
  }

  public double[] getEndPoint() {
    // Throws ArrayIndexOutOfBoundsException when count is 0.
    return new double[]{this.ctrlX[this.count - 1], this.ctrlY[this.count - 1]};
  }

  public double getLastX() {
    return this.ctrlX[this.count - 1];
  }

  public double getLastY() {
    return this.ctrlY[this.count - 1];
  }

  public boolean addPoint(double x, double y, double w) {
    if (this.ctrlX.length == this.count) {
      return false;
    }
    this.ctrlX[this.count] = x;
    this.ctrlY[this.count] = y;
    // On a degree-2 segment the point at index 1 always gets weight 1/√2 ≈ 0.7071 and w is
    // ignored.
    if (this.getDegree() == 2 && this.count == 1) {
      this.ctrlWeights[this.count++] = 1.0 / Math.sqrt(2.0);
    } else {
      this.ctrlWeights[this.count++] = w;
    }
    this.sampledPoints = null;
    return true;
  }

  /**
   * Replaces the last point by dropping it and adding again; with fewer than two points nothing
   * happens. Because this goes through addPoint, the degree-2 weight rule still applies at index
   * 1.
   */
  public void updatePoint(double x, double y, double w) {
    if (this.count > 1) {
      --this.count;
      this.addPoint(x, y, w);
    }
  }

  /**
   * Copies x.length entries and throws if that exceeds capacity; count is left unchanged, so only
   * the first count points are drawn.
   */
  public void setCtrlPoints(double[] x, double[] y, double[] weights) {
    System.arraycopy(x, 0, this.ctrlX, 0, x.length);
    System.arraycopy(y, 0, this.ctrlY, 0, y.length);
    System.arraycopy(weights, 0, this.ctrlWeights, 0, weights.length);
    this.sampledPoints = null;
  }

  /**
   * Drops the last point when it repeats the one before it, then reports whether at least two
   * points remain.
   */
  public boolean trim() {
    if (this.count > 1 && this.ctrlX[this.count - 1] == this.ctrlX[this.count - 2] && this.ctrlY[this.count - 1] == this.ctrlY[this.count - 2]) {
      --this.count;
      this.sampledPoints = null;
    }
    return this.count > 1;
  }

  /**
   * Never goes below two points, so a drawable segment stays drawable.
   */
  public boolean undoPoint() {
    if (this.count < 3) {
      return false;
    }
    --this.count;
    this.sampledPoints = null;
    return true;
  }

  public void draw(Graphics2D g2, double offset_x, double offset_y, double scale_x, double scale_y, boolean showControl) {
    this.draw(FlGraphics2D.create(g2), offset_x, offset_y, scale_x, scale_y, showControl);
  }

  public void draw(FlGraphics2D g2, double offset_x, double offset_y, double scale_x, double scale_y, boolean showControl) {
    if (showControl && this.count > 1) {
      BezierSegment.drawControl(g2, this.ctrlX, this.ctrlY, this.count, offset_x, offset_y, scale_x, scale_y, 0, 0);
    }
    if (this.sampledPoints == null) {
      // Degrees other than 1, 2 or 3 yield null, so nothing is drawn and sampling is tried again
      // on the next call.
      this.sampledPoints = this.sampleCurve(this.ctrlX, this.ctrlY, this.ctrlWeights, this.count - 1);
    }
    if (this.sampledPoints != null) {
      int layers = this.sampledPoints[0].length;
      for (int i = 1; i < layers; ++i) {
        // Screen x is (x - offset_x) * scale_x and screen y is (offset_y - y) * scale_y, which
        // flips y. For example, x = 5, offset_x = 2 and scale_x = 10 give 30.
        int x1 = (int)((this.sampledPoints[0][i - 1] - offset_x) * scale_x);
        int x2 = (int)((this.sampledPoints[0][i] - offset_x) * scale_x);
        g2.drawLine(x1, (int)((offset_y - this.sampledPoints[1][i - 1]) * scale_y), x2, (int)((offset_y - this.sampledPoints[1][i]) * scale_y));
      }
    }
  }

  /**
   * Joins consecutive points with lines and puts a size-4 marker on each of the first count
   * points, shifting every pixel position by iOffset and jOffset. The previous colour is restored
   * afterwards.
   */
  public static void drawControl(FlGraphics2D g2, double[] x, double[] y, int count, double offset_x, double offset_y, double scale_x, double scale_y, int iOffset, int jOffset) {
    Color oldColor = g2.getColor();
    g2.setColor(FlColor.CONTROL_COLOR);
    for (int i = 1; i <= count; ++i) {
      int x1 = (int)((x[i - 1] - offset_x) * scale_x) - iOffset;
      int y1 = (int)((offset_y - y[i - 1]) * scale_y) - jOffset;
      if (i < count) {
        int x2 = (int)((x[i] - offset_x) * scale_x) - iOffset;
        int y2 = (int)((offset_y - y[i]) * scale_y) - jOffset;
        if (count > 1) {
          g2.drawLine(x1, y1, x2, y2);
        }
      }
      BezierSegment.markerLocation.setLocation(x1, y1);
      marker.draw(g2, 4, false);
    }
    g2.setColor(oldColor);
  }

  /**
   * Evaluates sum(w_k B_k(t) P_k) / sum(w_k B_k(t)) at t = i/19 for the 20 slots, so t = 0 gives
   * P0 and t = 1 gives the last point. Degree 1 only copies the two end points. Weights whose sum
   * is zero give NaN or infinite samples.
   */
  private double[][] sampleCurve(double[] x, double[] y, double[] weights, int degree) {
    double[][] points = null;
    switch (degree) {
      case 1: {
        points = this.linePoints;
        points[0][0] = x[0];
        points[0][1] = x[1];
        points[1][0] = y[0];
        points[1][1] = y[1];
        break;
      }
      case 2: {
        points = this.curvePoints;
        int div = this.curvePoints[0].length;
        for (int i = 0; i < div; ++i) {
          double t = (double)i / (double)(div - 1);
          double s = 1.0 - t;
          double a = weights[0] * s * s;
          double b = weights[1] * 2.0 * t * s;
          double c = weights[2] * t * t;
          double aa = x[0] * a + x[1] * b + x[2] * c;
          double bb = y[0] * a + y[1] * b + y[2] * c;
          double den = a + b + c;
          points[0][i] = aa / den;
          points[1][i] = bb / den;
        }
        break;
      }
      case 3: {
        points = this.curvePoints;
        int div = this.curvePoints[0].length;
        for (int i = 0; i < div; ++i) {
          double t = (double)i / (double)(div - 1);
          double s = 1.0 - t;
          double a = weights[0] * s * s * s;
          double b = weights[1] * 3.0 * t * s * s;
          double c = weights[2] * 3.0 * s * t * t;
          double d = weights[3] * t * t * t;
          double aa = x[0] * a + x[1] * b + x[2] * c + x[3] * d;
          double bb = y[0] * a + y[1] * b + y[2] * c + y[3] * d;
          double den = a + b + c + d;
          points[0][i] = aa / den;
          points[1][i] = bb / den;
        }
      }
    }
    return points;
  }
}
