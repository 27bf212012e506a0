/*
 * Represents a planar rational Bezier curve as parallel x, y and weight arrays of 2 to 4 entries,
 * which is degree 1 to 3. Every data constructor passes through setControlPoints, which checks the
 * lengths and weights, packs (x, y, weight) triples and builds the MfdBezierCurve primitive. Move,
 * scale and rotate first run the superclass operation, then copy the source curve's arrays into
 * this one and transform those copies directly. Serialization writes format number 0 ahead of the
 * three arrays.
 */
package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class BezierCurve2 extends Geom2 {

  private static final long serialVersionUID = -823867978743980618L;  

  /**
   * The three arrays are indexed by control point, and their length minus one is the degree that
   * toString reports.
   */
  private double[] x, y, weight;


  /**
   * The fields must be written in exactly the order readObject reads them.
   */
  private void writeObject( ObjectOutputStream out )
    throws IOException {
    int sv = 0;
    out.writeInt( sv );
    switch ( sv ) {
      case 0:
        out.writeObject( x );
        out.writeObject( y );
        out.writeObject( weight );
        return;
      default:
        throw new IOException( "Unsupported version." );
    }
  }

  /**
   * Only the arrays are restored; an unknown format number appears in the exception text.
   */
  private void readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException {
    int sv = in.readInt();
    switch ( sv ) {
      case 0:
        x = ( double[] )in.readObject();
        y = ( double[] )in.readObject();
        weight = ( double[] )in.readObject();
        return;
      default:
        throw new IOException( "Unsupported version (" + sv + ")." );
    }
  }

  /**
   * Leaves every array null; newInstance returns this empty form.
   */
  public BezierCurve2() throws FlException {
    super( 1 );
  }

  /**
   * Each string is converted to a number with ec.eval, and the results then go through the same
   * checks as the numeric constructor; associations are inherited only after those checks pass.
   */
  public BezierCurve2( String[] xc, String[] yc, String[] wc, 
                       EvalConst ec, Geom assoc ) throws FlException {
    super( 1, true );
    double[] xn = new double[xc.length];
    for ( int i = 0; i < xc.length; i++ ) {
      xn[i] = ec.eval( xc[i] );
    }
    double[] yn = new double[yc.length];
    for ( int i = 0; i < yc.length; i++ ) {
      yn[i] = ec.eval( yc[i] );
    }
    double[] wn = new double[wc.length];
    for ( int i = 0; i < wc.length; i++ ) {
      wn[i] = ec.eval( wc[i] );
    }
    setControlPoints( xn, yn, wn );
    inheritGeomAssoc( assoc );
  }

  /**
   * The arrays are kept by reference, not copied.
   */
  public BezierCurve2( double[] x, double[] y, double[] weight, Geom assoc ) 
    throws FlException {
    super( 1, true );
    setControlPoints( x, y, weight );
    inheritGeomAssoc( assoc );
  }

  /**
   * When entries are missing, the control points default to (0,0) and (1,0), a straight segment of
   * degree 1; a missing weight array gets a 1 for each entry of x, so its length follows x even
   * when x came from prop.
   */
  public BezierCurve2( Prop prop ) throws FlException {
    super( 1, true );

    prop.check( "const" );
    prop.assertChecked();
    
    new EvalConst( prop.getVectorString( "const" ) );

    if ( prop.isJVectorDouble( "x" ) )
      x = prop.getJVectorDouble( "x" );
    else {
      x = new double[2];
      x[0] = 0;
      x[1] = 1;
    }

    if ( prop.isJVectorDouble( "y" ) )
      y = prop.getJVectorDouble( "y" );
    else {
      y = new double[2];
      y[0] = 0;
      y[1] = 0;
    }

    if ( prop.isJVectorDouble( "weight" ) )
      weight = prop.getJVectorDouble( "weight" );
    else {
      weight = new double[x.length];
      for ( int ii = 0; ii < weight.length; ii++ ) {
        weight[ii] = 1;
      }
    }

    setControlPoints( x, y, weight );
    Geom assoc = ( Geom )prop.getJObject( "assoc" );
    inheritGeomAssoc( assoc );
  }
  

  /**
   * The fields are assigned before the checks, so a rejected call leaves the rejected arrays in
   * place; the lengths must match and lie between 2 and 4, for example 3 points give a quadratic.
   */
  private void setControlPoints( double[] x, double[] y, double[] weight ) 
    throws FlException {
    this.x = x;
    this.y = y;
    this.weight = weight;
    if ( !( x.length == y.length && x.length == weight.length ) ||
         !( x.length >= 2 && x.length <= 4 ) ) {
      throw new FlException( "Internal_geometry_error" );
    }
    checkCurveWeights( x, y, weight );
    // Each packed row is (x, y, weight), whereas the surface class passes its weights as a
    // separate grid.
    double[][] ctrlPnts = new double[x.length][3];
    for ( int i = 0; i < x.length; i++ ) {
      ctrlPnts[i][0] = x[i];
      ctrlPnts[i][1] = y[i];
      ctrlPnts[i][2] = weight[i];
    }

    MfdBezierCurve primCurve = new MfdBezierCurve( ctrlPnts );
    initNativeCurve( primCurve );
  }
  

  protected Geom newInstance( int featureLevel ) throws FlException {
    return new BezierCurve2();
  }
  

  protected Geom createCoerceTarget( int featureLevel ) throws FlException {
    return super.newInstance( featureLevel );
  }
  

  protected Geom createScaleTarget( double[] factors, double tolerance ) 
    throws FlException {
    // getType() is passed as the feature level, which this class's newInstance ignores, so the
    // result is an empty BezierCurve2; the mirror target instead comes from the superclass
    // newInstance with level 1.
    return this.newInstance( this.getType() );
  }
  

  protected Geom createMirrorTarget( double[] normal, double tolerance ) 
    throws FlException {
    return super.newInstance( 1 );
  }

  protected final void applyMove( Geom source, double[] displacements, 
                                  Prop errP, Prop infoP ) 
    throws FlException {
    super.applyMove( source, displacements, errP, infoP );
    // This curve's control data is replaced by fresh copies of source's and then shifted in place;
    // weights are unchanged by a move.
    BezierCurve2 prim = ( BezierCurve2 )source;
    prim.copyInto( this );
    // displacements[0] and displacements[1] are the x and y shifts; a shift of (2, -1) moves (0,0)
    // to (2,-1).
    for ( int ii = 0; ii < x.length; ii++ ) {
      x[ii] += displacements[0];
      y[ii] += displacements[1];
    }
  }
  

  /**
   * Each point is scaled per axis about center as f*(v-c)+c; factor 2 about center 1 maps x=3 to
   * 5, and the weights are copied unchanged.
   */
  protected void applyScale( Geom source, double[] factors, double[] center, 
                             Prop errP, Prop infoP ) 
    throws FlException {
    super.applyScale( source, factors, center, errP, infoP );
    BezierCurve2 prim = ( BezierCurve2 )source;
    prim.copyInto( this );
    for ( int ii = 0; ii < x.length; ii++ ) {
      x[ii] = factors[0] * ( x[ii] - center[0] ) + center[0];
      y[ii] = factors[1] * ( y[ii] - center[1] ) + center[1];
    }
  }
  

  /**
   * Rotates each point by alpha radians counterclockwise about base; alpha = pi/2 about (0,0) maps
   * (1,0) to (0,1).
   */
  protected final void applyRotate( Geom source, double alpha, double[] normal, 
                                    double[] base, Prop errP, Prop infoP ) 
    throws FlException {
    super.applyRotate( source, alpha, normal, base, errP, infoP );
    // With a null source only the superclass rotation runs.
    if ( source != null ) {
      BezierCurve2 prim = ( BezierCurve2 )source;
      prim.copyInto( this );
      double basX = base[0];
      double basY = base[1];
      for ( int ii = 0; ii < x.length; ii++ ) {
        // The old x value must be saved before x[ii] is overwritten, otherwise the y formula would
        // use the already rotated x.
        double xx = x[ii];
        double yy = y[ii];
        x[ii] = Math.cos( alpha ) * ( xx - basX ) 
                - Math.sin( alpha ) * ( yy - basY ) + basX;
        y[ii] = Math.sin( alpha ) * ( xx - basX ) 
                + Math.cos( alpha ) * ( yy - basY ) + basY;
      }
    }
  }
  

  /**
   * The target gets fresh arrays, so later in-place transforms of crv leave this curve's arrays
   * untouched; the target's native curve is not rebuilt here.
   */
  protected void copyInto( BezierCurve2 crv ) {
    crv.x = new double[ x.length ];
    System.arraycopy( x, 0, crv.x, 0, x.length );
    crv.y = new double[ y.length ];
    System.arraycopy( y, 0, crv.y, 0, y.length );
    crv.weight = new double[ weight.length ];
    System.arraycopy( weight, 0, crv.weight, 0, weight.length );
  }
  

  /**
   * The numeric arrays are stored by reference, and their string forms come from
   * FlStringUtil.valueOf.
   */
  public void addProperties( HashMap props, EvalConst constObj ) throws FlException {
    super.addProperties( props, constObj );
    props.put( "xnum", getCtrlX() );
    props.put( "ynum", getCtrlY() );
    props.put( "weightnum", getWeight() );
    props.put( "x", getCtrlXStr( constObj ) );
    props.put( "y", getCtrlYStr( constObj ) );
    props.put( "weight", getWeightStr( constObj ) );
  }
  

  public String getClassName() {
    return "beziercurve2";
  }
  

  /**
   * Returns the internal array itself, so a caller that writes into it changes this curve's stored
   * control data.
   */
  public double[] getCtrlX() {
    return this.x;
  }


  public String[] getCtrlXStr( EvalConst ec ) {
    return FlStringUtil.valueOf( x );
  }
  

  public double[] getCtrlY() {
    return this.y;
  }


  public String[] getCtrlYStr( EvalConst ec ) {
    return FlStringUtil.valueOf( y );
  }
  

  public double[] getWeight() {
    return this.weight;
  }


  public String[] getWeightStr( EvalConst ec ) {
    return FlStringUtil.valueOf( weight );
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append( "2D Bezi\u00e9r curve\n" );
    // The degree is the control-point count minus one, taken from y; three points print degree 2.
    sb.append( "degree: " + (this.y.length - 1) + "\n" );
    return sb.toString();
  }
  
}
