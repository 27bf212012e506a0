/*
 * Holds a 3D CAD part whose geometry lives behind the native handle cPointer. Most editing methods
 * (cadrepair, cadclean, cadsimplify, the remove* methods, deleteFaces, detachFaces) share one
 * sequence: newInstance(getType()) builds a fresh part, copyInto(this) fills it, the option Prop
 * gets "geomassoc" set to this part's assocState(), the native step runs on the copy's pointer,
 * and inheritAssoc on the copy takes associations from this part and out. The find* methods also
 * search a copy and return the native arrays unchanged. Serialization hands the object to
 * FlNativeSerialWrapper, and the typed constructors start the CAD kernel before any native
 * creation.
 */
package com.mivalio.cad;

import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom3;
import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerialWrapper;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

public class Cad3Part extends Geom3 {

  /*
   * serialization here
   */
  static final long serialVersionUID = 7654441185541410545L;

  /**
   * Writes only the int version 0, and case 0 returns at once, so no geometry data passes through
   * this method.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    int version = 0;
    out.writeInt(version);

    switch(version) {
      case 0:
        return;

      default:
        throw new IOException("Unsupported version.");
    }
  }

  /**
   * Java serialization writes the FlNativeSerialWrapper built from this part in place of the part
   * itself.
   */
  public Object writeReplace() throws ObjectStreamException {
    return new FlNativeSerialWrapper(this);
  }

  /**
   * Reads the int that writeObject wrote. Version 0 carries nothing more; any other value fails
   * with an IOException that includes the value read.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();

    switch(version) {
      case 0:
        return;

      default:
        throw new IOException("Unsupported version ("+version+").");
    }
  }

  public boolean isCad3Part() {
    return true;
  }

  public boolean hasCadRep() {
    return true;
  }

  /**
   * Ignores both sdim and type and uses this part's own getType(), so createInstance(3, 1) on a
   * part of type 3 returns new Cad3Part(3).
   */
  protected Geom createInstance(int sdim, int type) throws FlException {
    return new Cad3Part(getType());
  }

  public Cad3Part() throws FlException {
    this(-1);
  }

  /**
   * Starts the kernel first, because createCad3Part then runs natively on the cPointer left by
   * super(type, false).
   */
  public Cad3Part(int type) throws FlException {
    super(type, false);
    FlCadUtil.ensureParasolidStartedNoCheck();
    createCad3Part(cPointer, type);
  }

  /**
   * Neither starts the kernel nor calls createCad3Part; all setup is left to the Geom3(Geom3)
   * constructor.
   */
  public Cad3Part(Geom3 sub) throws FlException {
    super(sub);
  }

  /**
   * Starts the kernel but, unlike Cad3Part(int), makes no createCad3Part call; tryCsgConversion
   * goes straight to Geom3.
   */
  public Cad3Part(int type, boolean tryCsgConversion) throws FlException {
    super(type, tryCsgConversion);
    FlCadUtil.ensureParasolidStartedNoCheck();
  }

  /**
   * Type codes 0 to 3 select point, curve, face and solid, and any other code gives the generic
   * label. A solid with one subdomain prints "CAD 3D solid object", then "subdomains: 1" and the
   * face, edge and vertex counts, one per line. If any count throws FlException, the text from
   * super.toString() is returned instead.
   */
  public String toString() {
    try {
      StringBuffer ret = new StringBuffer();
      switch (getType()) {
      case 0:
        ret.append("CAD 3D point object"+"\n");
        break;
      case 1:
        ret.append("CAD 3D curve object"+"\n");
        break;
      case 2:
        ret.append("CAD 3D face object"+"\n");
        break;
      case 3:
        ret.append("CAD 3D solid object"+"\n");
        break;
      default:
        ret.append("CAD 3D geometry object"+"\n");
        break;
      }

      ret.append("subdomains: "+getNumSub()+"\n");
      ret.append("faces: "+getNumFac()+"\n");
      ret.append("edges: "+getNumEdg()+"\n");
      ret.append("vertices: "+getNumVtx()+"\n");
      return ret.toString();
    } catch (FlException e) {
      return super.toString();
    }
  }

  /**
   * Pairs a group of edge indices with one width value.
   */
  public static class Spike {
    public int[] edges;
    public double width;
  }

  /**
   * Stores the edges array as given, so later changes to that array show in the Spike.
   */
  public static Spike createSpike(int edges[], double width) {
    Spike ret = new Spike();
    ret.edges = edges;
    ret.width = width;
    return ret;
  }

  /**
   * init and widths are parallel: init.length sets the count, and widths needs at least that many
   * entries or an ArrayIndexOutOfBoundsException follows. For example, init {{4,5},{9}} with
   * widths {0.1,0.2} gives two spikes, the second holding edge 9 and width 0.2.
   */
  public static Spike[] createSpikes(int[][] init, double widths[]) {
    int num = init.length;
    Spike[] ret = new Spike[num];
    for (int i=0; i<num; i++) {
      ret[i] = createSpike(init[i], widths[i]);
    }
    return ret;
  }

  /**
   * Unboxes row by row; a null row or null element throws NullPointerException.
   */
  private int[][] toIntArrays(Integer[][] array) {
    int[][] iArr = new int[array.length][];
    for (int i=0; i<array.length; i++) {
      iArr[i] = toIntArray(array[i]);
    }
    return iArr;
  }

  private int[] toIntArray(Integer[] tmp) {
    int[] iArr = new int[tmp.length];
    for (int i=0; i<iArr.length; i++) {
      iArr[i] = tmp[i].intValue();
    }
    return iArr;
  }

  /**
   * Every copy-based operation below gets its fresh part here, with this part's type.
   */
  protected Geom newInstance(int type) throws FlException {
    return new Cad3Part(type);
  }

  /**
   * Clean runs unless its value is "off"; simplify runs only when clean is "off" and simplify is
   * set to 1; repair runs after either, on the part they produced. With clean "off", simplify 1
   * and repair 1, the chain is cadsimplify and then cadrepair on its result. If no step runs, this
   * object itself is returned, not a copy.
   */
  public Geom repair(Prop clean, Prop out) throws FlException {
    Cad3Part cad = this;
    clean.check("clean");
    clean.check("simplify", false);
    clean.check("repair");
    clean.check("check");
    // Calling equals on the literal also gives a false result, and so runs clean, when getString
    // returns null.
    if (!"off".equals(clean.getString("clean"))) {
      cad = (Cad3Part)cad.cadclean(clean, out);
    } else if (clean.got("simplify") && clean.getInt("simplify") == 1) {
      cad = (Cad3Part)cad.cadsimplify(clean, out);
    }
    if (clean.getInt("repair") == 1) {
      cad = (Cad3Part)cad.cadrepair(clean, out);
    }
    return cad;
  }

  /**
   * The native step runs on a fresh part from newInstance(getType()), never on this part's
   * pointer, and that fresh part is returned.
   */
  public Geom cadrepair(Prop clean, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    // Sets geomassoc in clean before the native step reads that Prop; the value stays in the
    // caller's Prop afterwards.
    clean.init("geomassoc", assocState());
    curr.repair(curr.getCPointer(), clean.getCPointer(), out.getCPointer());

    // Runs only after the native step, so associations are taken from this part and from what the
    // native call left in out.
    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void repair(CPointer handle, CPointer clean, CPointer out) throws FlNativeException;

  public Geom cadclean(Prop clean, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    clean.init("geomassoc", assocState());
    curr.clean(curr.getCPointer(), clean.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void clean(CPointer handle, CPointer clean, CPointer out) throws FlNativeException;

  public Geom cadsimplify(Prop clean, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    clean.init("geomassoc", assocState());
    curr.simplify(curr.getCPointer(), clean.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void simplify(CPointer handle, CPointer clean, CPointer out) throws FlNativeException;

  /**
   * Unlike the editing methods, passes this part's own pointer, with no copy and no geomassoc
   * entry.
   */
  public boolean cadcheck(Prop clean, Prop out) throws FlException {
    return check(getCPointer(), clean.getCPointer(), out.getCPointer());
  }

  private final native boolean check(CPointer handle, CPointer clean, CPointer out) throws FlNativeException;

  /**
   * Searches a copy; the nested array comes back from the native call as is.
   */
  public double[][][] findShortEdges(Prop clean) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);
    return curr.findShortEdges(curr.getCPointer(), clean.getCPointer());
  }

  private final native double[][][] findShortEdges(CPointer handle, CPointer clean) throws FlNativeException;

  public Spike[] findSpikes(Prop clean) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);
    // A one-slot holder that the native call fills with the widths, which createSpikes then pairs
    // index by index with the rows of init.
    double widths[][] = new double[1][];
    int[][] init = curr.findSpikes(curr.getCPointer(), clean.getCPointer(), widths);
    return createSpikes(init, widths[0]);
  }

  private final native int[][] findSpikes(CPointer handle, CPointer clean, double widths[][]) throws FlNativeException;

  public int[] findSliverFaces(Prop clean) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);
    // The native call receives areas as well, but only the face indices are returned.
    double[][] areas = new double[1][];
    return curr.findSliverFaces(curr.getCPointer(), clean.getCPointer(), areas);
  }

  private final native int[] findSliverFaces(CPointer handle, CPointer clean, double[][] areas) throws FlNativeException;

  public int[] findSmallFaces(Prop clean) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);
    double[][] areas = new double[1][];
    return curr.findSmallFaces(curr.getCPointer(), clean.getCPointer(), areas);
  }

  private final native int[] findSmallFaces(CPointer handle, CPointer clean, double[][] areas) throws FlNativeException;

  /**
   * widths must have the same shape as integers, and a null row or element throws
   * NullPointerException. integers {{3,7}} with widths {{0.01,0.02}} gives data[0] = {{3.0,7.0}}
   * and data[1] = {{0.01,0.02}}.
   */
  public Geom removeShortEdges(Integer[][] integers, Double[][] widths, Prop clean, Prop out) throws FlException {
    double data[][][] = new double[2][][];
    double[][] ints = new double[integers.length][];
    double[][] doubles = new double[integers.length][];
    for (int i=0; i<integers.length; i++) {
      ints[i] = new double[integers[i].length];
      doubles[i] = new double[integers[i].length];
      for (int j=0; j<integers[i].length; j++) {
        ints[i][j] = integers[i][j].doubleValue();
        doubles[i][j] = widths[i][j].doubleValue();
      }
    }
    data[0] = ints;
    data[1] = doubles;
    return removeShortEdges(data, clean, out);
  }

  /**
   * Builds the same two-layer array as the boxed overload, from primitive arrays.
   */
  public Geom removeShortEdges(int integers[][], double widths[][], Prop clean, Prop out) throws FlException {
    double data[][][] = new double[2][][];
    double[][] ints = new double[integers.length][];
    double[][] doubles = new double[integers.length][];
    for (int i=0; i<integers.length; i++) {
      ints[i] = new double[integers[i].length];
      doubles[i] = new double[integers[i].length];
      for (int j=0; j<integers[i].length; j++) {
        ints[i][j] = integers[i][j];
        doubles[i][j] = widths[i][j];
      }
    }
    data[0] = ints;
    data[1] = doubles;
    return removeShortEdges(data, clean, out);
  }

  /**
   * Expects data[0] to hold edge indices as doubles and data[1] the matching widths, row for row.
   */
  public Geom removeShortEdges(double integers[][][], Prop clean, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    clean.init("geomassoc", assocState());
    curr.removeShortEdges(curr.getCPointer(), integers, clean.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void removeShortEdges(CPointer handle, double integers[][][], CPointer clean, CPointer out) throws FlNativeException;

  /**
   * Unboxes through toIntArrays, so null entries throw before any native work.
   */
  public Geom removeSpikes(Integer[][] integers, double[] widths, Prop clean, Prop out) throws FlException {
    int[][] iArr = this.toIntArrays(integers);
    return removeSpikes(iArr, widths, clean, out);
  }

  public Geom removeSpikes(int integers[][], double[] widths, Prop clean, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    clean.init("geomassoc", assocState());
    curr.removeSpikes(curr.getCPointer(), integers, widths, clean.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void removeSpikes(CPointer handle, int integers[][], double[] widths, CPointer clean, CPointer out) throws FlNativeException;

  public Geom removeSmallFaces(int integers[], Prop clean, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    clean.init("geomassoc", assocState());
    curr.removeSmallFaces(curr.getCPointer(), integers, clean.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void removeSmallFaces(CPointer handle, int integers[], CPointer clean, CPointer out) throws FlNativeException;

  public Geom removeSliverFaces(int integers[], Prop clean, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    clean.init("geomassoc", assocState());
    curr.removeSliverFaces(curr.getCPointer(), integers, clean.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void removeSliverFaces(CPointer handle, int integers[], CPointer clean, CPointer out) throws FlNativeException;

  public int[][] findFillets(Prop fillets) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);
    return curr.findFillets(curr.getCPointer(), fillets.getCPointer());
  }

  private final native int[][] findFillets(CPointer handle, CPointer fillets) throws FlNativeException;

  public Geom removeFillets(Integer[][] integers, Prop fillets, Prop out) throws FlException {
    int[][] iArr = this.toIntArrays(integers);
    return removeFillets(iArr, fillets, out);
  }

  public Geom removeFillets(int integers[][], Prop fillets, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    fillets.init("geomassoc", assocState());
    curr.removeFillets(curr.getCPointer(), integers, fillets.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void removeFillets(CPointer handle, int integers[][], CPointer fillets, CPointer out) throws FlNativeException;

  public int[][] findHoles(Prop holes) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);
    return curr.findHoles(curr.getCPointer(), holes.getCPointer());
  }

  private final native int[][] findHoles(CPointer handle, CPointer holes) throws FlNativeException;

  public Geom removeHoles(Integer[][] integers, Prop holes, Prop out) throws FlException {
    int[][] iArr = this.toIntArrays(integers);
    return removeHoles(iArr, holes, out);
  }

  public Geom removeHoles(int integers[][], Prop holes, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    holes.init("geomassoc", assocState());
    curr.removeHoles(curr.getCPointer(), integers, holes.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void removeHoles(CPointer handle, int integers[][], CPointer holes, CPointer out) throws FlNativeException;

  /**
   * The gap search uses a new empty Prop rather than clean. When it finds nothing, whether null or
   * an empty array, this object itself is returned; otherwise removeGaps works on a copy with
   * clean and out.
   */
  public Geom fillGaps(Prop clean, Prop out) throws FlException {
    int[][] integers = this.findGaps(new Prop());
    if (integers==null)
      return this;

    if (integers.length == 0) {
      return this;
    }

    return removeGaps(integers, clean, out);
  }

  /**
   * The Prop is passed to the native search unchanged; no geomassoc entry is set here.
   */
  public int[][] findGaps(Prop fillets) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);
    return curr.findGaps(curr.getCPointer(), fillets.getCPointer());
  }

  private final native int[][] findGaps(CPointer handle, CPointer fillets) throws FlNativeException;

  public Geom removeGaps(Integer[][] integers, Prop fillets, Prop out) throws FlException {
    int[][] iArr = this.toIntArrays(integers);
    return removeGaps(iArr, fillets, out);
  }

  public Geom removeGaps(int integers[][], Prop fillets, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    fillets.init("geomassoc", assocState());
    curr.removeGaps(curr.getCPointer(), integers, fillets.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }

  private final native void removeGaps(CPointer handle, int integers[][], CPointer fillets, CPointer out) throws FlNativeException;

  /**
   * Always returns two parts, created empty with type -1 and filled by the native call. Part i is
   * passed its index to inheritAssocAt(this, out, i).
   */
  public Geom[] detachFaces(int ints[], Prop detach, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    // Only detach gets geomassoc; the two result parts are empty until the native call fills them.
    detach.init("geomassoc", assocState());
    Geom[] parts = new Geom[2];
    for (int i=0; i<parts.length; i++) {
      parts[i] = new Cad3Part(-1);
    }

    // The copy curr takes part in the native call but is not returned; only the two parts come
    // back.
    curr.detachFaces(curr.getCPointer(), ints, detach.getCPointer(), out.getCPointer(), getCPointers(parts));

    for (int i=0; i<parts.length; i++) {
      ((Cad3Part)parts[i]).inheritAssocAt(this, out, i);
    }

    return parts;
  }

  private final native void detachFaces(CPointer handle, int ints[], CPointer detach, CPointer out, CPointer[] pointers) throws FlNativeException;

  public Geom deleteFaces(int ints[], Prop delete, Prop out) throws FlException {
    Cad3Part curr = (Cad3Part)newInstance(getType());
    curr.copyInto(this);

    delete.init("geomassoc", assocState());
    curr.deleteFaces(curr.getCPointer(), ints, delete.getCPointer(), out.getCPointer());

    curr.inheritAssoc(this, out);
    return curr;
  }
  
  private final native void deleteFaces(CPointer handle, int ints[], CPointer delete, CPointer out) throws FlNativeException;

  /**
   * This part's pointer is never passed; only the geoms pointers go to the native call, while
   * geomassoc still comes from this part's assocState().
   */
  public Geom[] knitFaces(Geom[] geoms, Prop knit, Prop out) throws FlException {
    knit.init("geomassoc", assocState());
    Geom[] geoms2 = new Geom[geoms.length];
    for (int i=0; i<geoms2.length; i++) {
      geoms2[i] = new Cad3Part(-1);
    }

    // the native call returns how many of the prepared parts were filled
    Geom[] result = new Geom[this.knitFaces(getCPointers(geoms), knit.getCPointer(), out.getCPointer(), getCPointers(geoms2))];

    // One empty part is prepared per input. The native count must lie between 0 and geoms.length:
    // with 3 inputs and a count of 1, only geoms2[0] is returned, and it takes its associations
    // from index 0 of geoms.
    for (int i=0; i<result.length; i++) {
      result[i] = geoms2[i];
      ((Cad3Part)result[i]).inheritAssocArrayAt(geoms, out, i);
    }

    return result;
  }

  private final native int knitFaces(CPointer[] geoms, CPointer knit, CPointer out, CPointer[] pointers) throws FlNativeException;

  /**
   * Leaves this part as it is; the result is a new Geom3 of type -1 filled from this part's
   * handle.
   */
  public Geom convertToComsol(Prop convert, Prop out) throws FlException {
    return convertToComsol(this.getCPointer(), convert, out);
  }

  /**
   * Works from any handle, so it can run without a Cad3Part instance.
   */
  public static Geom convertToComsol(CPointer handle, Prop convert, Prop out) throws FlException {
    Geom g = new Geom3(-1);
    createNative(handle, convert.getCPointer(), out.getCPointer(), g.getCPointer());
    return g;
  }

  private static final native void createNative(CPointer handle, CPointer convert, CPointer out, CPointer target) throws FlNativeException;

  /**
   * Runs the native creation on other's pointer with type -1 and, unlike Cad3Part(int), does not
   * start the kernel first.
   */
  public static void createCad3Part(Geom other) throws FlNativeException {
    Cad3Part.createCad3Part(other.getCPointer(), -1);
  }

  private static native void createCad3Part(CPointer handle, int type) throws FlNativeException;

  /**
   * Public and static, so it takes any handle rather than this part's pointer.
   */
  public static final native void solidify(CPointer handle) throws FlNativeException;
}
