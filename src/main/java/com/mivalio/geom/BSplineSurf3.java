/*
 * Represents a three-dimensional tensor-product B-spline surface through two degrees, two knot
 * vectors and four control grids (x, y, z, weight) that must all have the same shape. The array
 * constructor and the Prop constructor fill these fields and then call validateAndBuild. That
 * method checks the grid shapes and the clamped knot vectors, then hands the packed control points
 * and the weights to MfdBSplineSurf through initNativeSurface. Each transformation runs the
 * superclass operation first and then calls updatePrimitive, which copies fresh arrays back from
 * the primitive manifold. Custom serialization writes a format number ahead of the fields, and
 * reading rejects any number other than 0.
 */
package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class BSplineSurf3 extends Geom3 {

  private static final long serialVersionUID = 5752028513209090812L;  

  /**
   * Polynomial degree in each parameter direction; each knot vector must hold the control-point
   * count in that direction plus this degree plus one.
   */
  private int uDegree, vDegree;
  private double[] uKnots, vKnots;
  /**
   * Grids are indexed [u][v]: the first index runs over u control points and the second over v,
   * and validateAndBuild requires all four grids to agree in both counts.
   */
  private double[][] x, y, z, weight;


  /**
   * The format number goes first so readObject can pick a layout from it; the fields that follow
   * must stay in exactly the order readObject reads them.
   */
  private void writeObject( ObjectOutputStream out )
    throws IOException {
    int sv = 0;
    out.writeInt( sv );
    switch ( sv ) {
      case 0:
        out.writeInt( uDegree );
        out.writeInt( vDegree );
        out.writeObject( uKnots );
        out.writeObject( vKnots );
        out.writeObject( x );
        out.writeObject( y );
        out.writeObject( z );
        out.writeObject( weight );
        return;
      default:
        throw new IOException( "Unsupported version." );
    }
  }

  /**
   * Only the fields are restored here, without calling validateAndBuild; an unknown format number
   * puts that number into the exception text.
   */
  private void readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException {
    int sv = in.readInt();
    switch ( sv ) {
      case 0:
        uDegree = in.readInt();
        vDegree = in.readInt();
        uKnots = ( double[] )in.readObject();
        vKnots = ( double[] )in.readObject();
        x = ( double[][] )in.readObject();
        y = ( double[][] )in.readObject();
        z = ( double[][] )in.readObject();
        weight = ( double[][] )in.readObject();
        return;
      default:
        throw new IOException( "Unsupported version (" + sv + ")." );
    }
  }

  
  /**
   * Leaves every array field null; newInstance returns this empty form, and copyInto can fill it.
   */
  public BSplineSurf3() throws FlException {
    super( 2 );
  }
  

  /**
   * The arrays are stored by reference, not copied, and associations are inherited before
   * validation, so an inconsistent input throws FlException after the fields have already been
   * assigned.
   */
  public BSplineSurf3( int uDegree, int vDegree,
                       double[] uKnots, double[] vKnots,
                       double[][] x, double[][] y, double[][] z, double[][] weight,
                       Geom geom ) throws FlException {
    super( 2, true );
    this.uDegree = uDegree;
    this.vDegree = vDegree;
    this.uKnots = uKnots;
    this.vKnots = vKnots;
    this.x = x;
    this.y = y;
    this.z = z;
    this.weight = weight;
    inheritGeomAssoc( geom );
    validateAndBuild();
  }
  

  /**
   * Each missing entry falls back to a default: degree 1 in both directions, knots {0,0,1,1}, and
   * a 2x2 grid with x[i][j]=i, y[i][j]=j, z=0 and weight 1, which is the unit square in the z=0
   * plane.
   */
  public BSplineSurf3( Prop prop ) throws FlException {
    super( 2, true );
    
    prop.check( "const" );
    prop.assertChecked();
        
    new EvalConst( prop.getVectorString( "const" ) );

    // The cast truncates a fractional degree, so 2.7 becomes 2.
    if ( prop.isJDouble( "udegree" ) )
      uDegree = ( int )prop.getJDouble( "udegree" );
    else
      uDegree = 1;

    if ( prop.isJDouble( "vdegree" ) )
      vDegree = ( int )prop.getJDouble( "vdegree" );
    else
      vDegree = 1;

    if ( prop.isJVectorDouble( "uknots" ) )
      uKnots = prop.getJVectorDouble( "uknots" );
    else {
      uKnots = new double[4];
      uKnots[0] = 0; uKnots[1] = 0;
      uKnots[2] = 1; uKnots[3] = 1;
    }
    
    if ( prop.isJVectorDouble( "vknots" ) )
      vKnots = prop.getJVectorDouble( "vknots" );
    else {
      vKnots = new double[4];
      vKnots[0] = 0; vKnots[1] = 0;
      vKnots[2] = 1; vKnots[3] = 1;
    }

    if ( prop.isJMatrixDouble( "x" ) )
      x = prop.getJMatrixDouble( "x" );
    else {
      x = new double[2][2];
      x[0][0] = 0; x[1][0] = 1;
      x[0][1] = 0; x[1][1] = 1;
    }

    // The grid size is taken from x so that default y, z and weight grids match it; vNCtrlPnts
    // stays 0 when x has no rows.
    int uNCtrlPnts = x.length,
        vNCtrlPnts = 0;
    if ( uNCtrlPnts > 0 )
      vNCtrlPnts = x[0].length;
        
    if ( prop.isJMatrixDouble( "y" ) )
      y = prop.getJMatrixDouble( "y" );
    else {
      y = new double[uNCtrlPnts][vNCtrlPnts];
      for ( int ii = 0; ii < uNCtrlPnts; ii++ ) {
        for ( int jj = 0; jj < vNCtrlPnts; jj++ ) {
          y[ii][jj] = jj;
        }
      }
    }

    if ( prop.isJMatrixDouble( "z" ) )
      z = prop.getJMatrixDouble( "z" );
    else {
      z = new double[uNCtrlPnts][vNCtrlPnts];
      for ( int ii = 0; ii < uNCtrlPnts; ii++ ) {
        for ( int jj = 0; jj < vNCtrlPnts; jj++ ) {
          z[ii][jj] = 0;
        }
      }
    }

    if ( prop.isJMatrixDouble( "weight" ) )
      weight = prop.getJMatrixDouble( "weight" );
    else {
      weight = new double[uNCtrlPnts][vNCtrlPnts];
      for ( int ii = 0; ii < uNCtrlPnts; ii++ ) {
        for ( int jj = 0; jj < vNCtrlPnts; jj++ ) {
          weight[ii][jj] = 1;
        }
      }
    }

    // Here validation runs before associations are inherited, the reverse of the array
    // constructor.
    validateAndBuild();
        
    Geom geom = ( Geom )prop.getJObject( "assoc" );
    inheritGeomAssoc( geom );
  }
  


  /**
   * Make sure that the input data is consistent, if not: throw an exception.
   */
  private void validateAndBuild() throws FlException {
    // All four grids must have the same number of u rows.
    if ( !( x.length == y.length && x.length == weight.length &&
            x.length == z.length ) ) {
      throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
    }
    // The knot count must equal the control-point count plus degree plus one; for example, 4 u
    // control points at degree 2 need 7 knots.
    if ( !( uKnots.length == x.length + uDegree + 1 ) ) {
      throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
    }
    // Together with the previous test this means at least degree+1 control points; degree 2 needs
    // at least 6 knots and therefore at least 3 points.
    if ( !( uKnots.length >= 2*( uDegree+1 ) ) ) {
      throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
    }
        
    //  Check that the knot vector is clamped at both ends.
    int ln =  uKnots.length;
    // Each adjacent leading pair and each adjacent trailing pair below the degree must be equal;
    // for degree 2 and knots {0,0,0,0.5,1,1,1} the loop compares indices 0-1, 1-2, 6-5 and 5-4.
    for ( int ii=0; ii < uDegree; ii++ ) {
      if ( !( uKnots[ii] == uKnots[ii+1]    && 
              uKnots[ln-1-ii] == uKnots[ln-2-ii] ) ) {
        throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
      }
    }
        
    //  End knots must have multiplicity exactly degree + 1.
    if ( uKnots[uDegree] == uKnots[uDegree+1] || 
         uKnots[ ln-1-uDegree ] == uKnots[ ln-2-uDegree ] ) {
      // In the degree 2 example this compares knots 2 and 3 (0 and 0.5) and knots 4 and 3 (1 and
      // 0.5); equality in either pair means an end value repeats more than degree+1 times.
      throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
    }
                
    //  Check that inner matrices correspond to parameter knots.
    if ( !( x[0].length == y[0].length && 
            x[0].length == weight[0].length && 
            x[0].length == z[0].length ) ) {
      throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
    }
    // The v direction repeats the u checks, using the column count of row 0 of each grid.
    if ( !( vKnots.length == x[0].length + vDegree + 1 ) ) {
      throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
    }
    if ( !( vKnots.length >= 2*( vDegree+1 ) ) ) {
      throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
    }
                
    //  Check that the knot vector is clamped at both ends.
    ln =  vKnots.length;
    // This is the same clamping test as for u, with ln now holding the v knot count.
    for ( int ii=0; ii < vDegree; ii++ ) {
      if ( !( vKnots[ii] == vKnots[ii+1] && 
              vKnots[ln-1-ii] == vKnots[ln-2-ii] ) ) {
        throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
      }
    }

    //  End knots must have multiplicity exactly degree + 1.
    if ( vKnots[vDegree] == vKnots[vDegree+1] || 
         vKnots[ln-1-vDegree] == vKnots[ln-2-vDegree] ) {
      throw new FlException( "Mismatch_in_input_parameters_for_B_spline" );
    }

    // These tests add a floor of 2 control points per direction; at degree 0 the knot checks alone
    // would accept a single point with knots {0,1}.
    if ( !( x.length == y.length && x.length == z.length ) || !( x.length >= 2 ) ) {
      throw new FlException( "Internal_geometry_error" );
    }
    if ( !( x[0].length == y[0].length && x[0].length == z[0].length ) ||
         !( x[0].length >= 2 ) ) {
      throw new FlException( "Internal_geometry_error" );
    }

    int uNCtrlPnts = x.length;
    int vNCtrlPnts = x[0].length;

    checkSurfaceWeights( x, y, z, weight );

    // The coordinates are packed into [u][v][xyz] triples, while the weight grid is passed
    // separately to MfdBSplineSurf.
    double[][][] ctrlPnts = new double[ uNCtrlPnts ][ vNCtrlPnts ][ 3 ];
    for ( int ii = 0; ii < uNCtrlPnts; ii++ ) {
      for ( int jj = 0; jj < vNCtrlPnts; jj++ ) {
        ctrlPnts[ii][jj][0] = x[ii][jj];
        ctrlPnts[ii][jj][1] = y[ii][jj];
        ctrlPnts[ii][jj][2] = z[ii][jj];
      }
    }

    // The knot and weight arrays passed here are the same instances held in the fields.
    MfdBSplineSurf primSurf = 
      new MfdBSplineSurf( uDegree, vDegree, uKnots, vKnots, ctrlPnts, weight );
    // This is the last step, so the native surface is attached only after every check has passed.
    initNativeSurface( primSurf );
  }
  

  /**
   * Rebuilds the stored arrays from the primitive manifold: createGeom(this) yields a geometry
   * that is cast to BSplineSurf3, and copyInto overwrites this object's degrees, knots and grids
   * with copies of its data.
   */
  protected void updatePrimitive() throws FlException {
    ( ( BSplineSurf3 )getPrimMfd().createGeom( this ) ).copyInto( this );
  }
  

  /**
   * Ignores featureLevel and always returns an empty BSplineSurf3.
   */
  protected Geom newInstance( int featureLevel ) throws FlException {
    return new BSplineSurf3();
  }


  /**
   * Calls the superclass newInstance, not this class's override, so the coercion target is not
   * necessarily a BSplineSurf3.
   */
  protected Geom createCoerceTarget( int featureLevel ) throws FlException {
    return super.newInstance( featureLevel );
  }
  

  /**
   * Both scale and mirror targets come from this class's newInstance and are therefore empty
   * BSplineSurf3 objects.
   */
  protected Geom createScaleTarget( double[] factors, double tolerance ) 
    throws FlException {
    return this.newInstance( 2 );
  }


  protected Geom createMirrorTarget( double[] normal, double tolerance ) 
    throws FlException {
    return this.newInstance( 2 );
  }
  

  /**
   * Each apply method lets the superclass transform first and then calls updatePrimitive, so
   * getCtrlX and the other getters return the transformed data.
   */
  protected final void applyMove( Geom source, double[] displacements, 
                                  Prop errP, Prop infoP ) 
    throws FlException {
    super.applyMove( source, displacements, errP, infoP );
    updatePrimitive();
  }
  

  protected void applyScale( Geom source, double[] factors, double[] center, 
                             Prop errP, Prop infoP ) 
    throws FlException {
    super.applyScale( source, factors, center, errP, infoP );
    updatePrimitive();
  }
  

  protected final void applyRotate( Geom source, double alpha, double[] normal, 
                                    double[] base, Prop errP, Prop infoP ) 
    throws FlException {
    super.applyRotate( source, alpha, normal, base, errP, infoP );
    updatePrimitive();
  }
  

  protected void applyMirror( Geom source, double[] normal, double[] base, 
                              Prop errP, Prop infoP ) 
    throws FlException {
    super.applyMirror( source, normal, base, errP, infoP );
    updatePrimitive();
  }
  

  /**
   * Every array is copied into new storage, so the target shares none of it with this object; each
   * new grid takes its column count from row 0, and the target's native surface is not rebuilt.
   */
  protected void copyInto( BSplineSurf3 geom ) {
    geom.uDegree = this.uDegree;
    geom.vDegree = this.vDegree;
    geom.uKnots = new double[ this.uKnots.length ];
    System.arraycopy( this.uKnots, 0, geom.uKnots, 0, this.uKnots.length );
    geom.vKnots = new double[ this.vKnots.length ];
    System.arraycopy( this.vKnots, 0, geom.vKnots, 0, this.vKnots.length );
    geom.x = new double[ this.x.length ][ this.x[0].length ];
    for ( int ii = 0; ii < this.x.length; ii++ ) {
      System.arraycopy( this.x[ii], 0, geom.x[ii], 0, this.x[ii].length );
    }
    geom.y = new double[ this.y.length ][ this.y[0].length ];
    for ( int ii = 0; ii < this.y.length; ii++ ) {
      System.arraycopy( this.y[ii], 0, geom.y[ii], 0, this.y[ii].length );
    }
    geom.z = new double[ this.z.length ][ this.z[0].length ];
    for ( int ii = 0; ii < this.z.length; ii++ ) {
      System.arraycopy( this.z[ii], 0, geom.z[ii], 0, this.z[ii].length );
    }
    geom.weight = new double[ this.weight.length ][ this.weight[0].length ];
    for ( int ii = 0; ii < this.weight.length; ii++ ) {
      System.arraycopy( this.weight[ii], 0, geom.weight[ii], 0, 
                        this.weight[ii].length );
    }
  }
  

  /**
   * The numeric grids go into props by reference, next to string forms produced by the Str
   * getters.
   */
  public void addProperties( HashMap props, EvalConst constObj ) throws FlException {
    super.addProperties( props, constObj );
    props.put( "xnum", getCtrlX() );
    props.put( "ynum", getCtrlY() );
    props.put( "weightnum", getWeight() );
    props.put( "x", getCtrlXStr( constObj ) );
    props.put( "y", getCtrlYStr( constObj ) );
    props.put( "z", getCtrlZStr( constObj ) );
    props.put( "weight", getWeightStr( constObj ) );
  }
  

  public String getClassName() {
    return "bsplinesurf3";
  }
  

  /**
   * Returns the internal array itself, so a caller that writes into it changes the stored grid
   * without rebuilding the native surface.
   */
  public double[][] getCtrlX() {
    return this.x;
  }


  public String[][] getCtrlXStr( EvalConst ec ) {
    return new String[0][0];
  }
  

  public double[][] getCtrlY() {
    return this.y;
  }


  public String[][] getCtrlYStr( EvalConst ec ) {
    return new String[0][0];
  }
  

  public double[][] getCtrlZ() {
    return this.z;
  }


  public String[][] getCtrlZStr( EvalConst ec ) {
    return new String[0][0];
  }
  

  public double[][] getWeight() {
    return this.weight;
  }


  public String[][] getWeightStr( EvalConst ec ) {
    return new String[0][0];
  }


  /**
   * Reports the degrees and grid size; a default Prop surface prints degree 1 x 1 and control
   * points 2 x 2, and the v count is 0 when x has no rows.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append( "3D spline surface\n" );
    sb.append( "degree: " + uDegree + " x " + vDegree + "\n" );
    int nuCPnts = x.length;
    int nvCPnts = nuCPnts > 0 ? x[0].length : 0;
    sb.append( "control points: " + nuCPnts + " x " + nvCPnts + "\n" );
    
    return sb.toString();
  }
  
}
