/*
 * Abstract base for geometry objects whose data lives in a native object reached through a
 * CPointer, with nearly every method forwarding to a native call on that pointer. Operations such
 * as move, scale, rotate, coerce, split, group, csg and merge share one pattern. Each creates an
 * empty target of a suitable sdim and type, then copies or feeds native data into it. It then
 * writes a "geomassoc" on/off value into the input Prop, runs the native operation, and carries
 * association data over from the sources using the output Prop. Association data is held natively
 * and mirrored in a cached GeomAssoc field that fetchGeomAssoc refreshes on demand, while
 * subclasses supply sdim, boundary counts, newInstance and the create*Target and apply* hooks.
 * Custom serialization writes a format int, an FlVersion, the type and native data, and reads
 * three layouts.
 */
package com.mivalio.geom;

import com.mivalio.cad.Cad3Assembly;
import com.mivalio.cad.Cad3Part;
import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.jni.SerializableProxy;
import com.mivalio.mesh.Mesh;
import com.mivalio.util.CopyableObject;
import com.mivalio.util.EvalConst;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlSerializable;
import com.mivalio.util.FlVersion;
import com.mivalio.util.Prop;
import com.mivalio.util.VSparseExch;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data object representing the geometry in a MIVALIO model.
 */
public abstract class Geom extends FlNativeSerializable 
                    implements CopyableObject, FlSerializable, GeomData {

    private static final long serialVersionUID = -3622592611709838981L;
    /**
     * Selects the layout writeObject emits; readObject has to keep a case for this value as well
     * as the earlier ones it accepts.
     */
    private static final int CURRENT_VERSION = 2;  // Geom format version

    /**
     * FlVersion read from the stream; it stays null on objects built in memory, and getVersion
     * substitutes the running version then.
     */
    private FlVersion version;
    /**
     * Java-side copy of the association data: set by format 0/1 deserialization, later pushed to
     * native code by restoreAssoc, reused as the buffer fetchGeomAssoc fills, and nulled by
     * assocClear. setGeomAssoc does not replace it, since that writes only to the native object.
     */
    private GeomAssoc geomAssoc;
    
    /**
     * Save Geom
     *
     * @param s serialization output stream
     * @throws IOException
     * @throws FlNativeException
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException, FlNativeException {
        // The format int comes first so readObject can choose the matching layout before reading
        // anything else.
        s.writeInt(CURRENT_VERSION);
        try {
            // Since CURRENT_VERSION is a constant, only the case 2 branch runs; it writes the
            // FlVersion, then the type int that readObject reads and skips, then the native
            // payload.
            switch (CURRENT_VERSION) {
            case 1:
                s.writeObject(FlVersion.currentVersion());
                break;
            case 2:
                s.writeObject(FlVersion.currentVersion());
                s.writeInt(getType());
                writeNativeData(s);
                break;
            default:
                throw new IOException("Unsupported version.");
            }
        }
        catch (FlException e) {
            // The FlException is logged with its stack trace and rethrown as an IOException that
            // keeps only the message, so the original stack appears only in the log.
            FlLogger.printStackTrace(e);
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Load Geom
     *
     * @param s serialization input stream
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws FlException
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException, FlException {
        // The leading int selects the layout. Formats 0 and 1 store a GeomAssoc object, and format
        // 2 stores a type int followed by data read through readNativeData.
        int version = s.readInt();
        switch (version) {
        case 0:
            this.version = (FlVersion) s.readObject();
            // The GeomAssoc still has to be read here to consume its bytes and keep the stream
            // positioned correctly, even though it is dropped right after.
            geomAssoc = (GeomAssoc) s.readObject();
            // Associativity data of this format version is discarded
            geomAssoc = null;
            break;
        case 1:
            this.version = (FlVersion) s.readObject();
            // Kept in the field only; nothing reaches the native object until restoreAssoc is
            // called.
            geomAssoc = (GeomAssoc) s.readObject();
            break;
        case 2:
            this.version = (FlVersion) s.readObject();
            // Object type is read but not used
            s.readInt();
            // The native geometry is created before readNativeData runs, so the extra data is read
            // into an existing native object.
            createGeom(getCPointer());
            readNativeData(s);
            break;
        default:
            // Any other format number aborts deserialization with that number in the message, e.g.
            // a stream starting with 3 fails with "Unsupported version (3).".
            throw new IOException("Unsupported version (" + version + ").");
        }
    }
    
    /**
     * Pushes an association read by the format 1 layout into the native object; when none was
     * read, as after format 0 or 2 loading, the field is null and nothing happens.
     */
    protected void restoreAssoc() throws FlException {
       if (geomAssoc != null) {
           setGeomAssoc(geomAssoc);
       }
    }
    
    /**
     * The native query returns an int, and only the value 1 counts as having association data.
     */
    private boolean hasAssoc() throws FlException {
        return gotGeomAssoc(getCPointer()) == 1;
    }
    /**
     * Returns true as soon as one element has association data; a null array counts as none, while
     * the elements themselves have to be non-null.
     */
    private static boolean anyHasAssoc(Geom[] geoms) throws FlException {
        if (geoms == null) return false;
        for (int i = 0; i < geoms.length; i++) {
            if (geoms[i].hasAssoc()) return true;
        }
        return false;
    }

    /**
     * Yields the "on"/"off" string the operations below write into "geomassoc", so native code
     * tracks association only when this source already has it.
     */
    protected String assocState() throws FlException {
        return hasAssoc() ? "on" : "off";
    }
    /**
     * Array form of assocState: "on" if at least one input has association data, e.g. one input
     * with and one without gives "on".
     */
    private static String assocStateOf(Geom[] geoms) throws FlException {
        return anyHasAssoc(geoms) ? "on" : "off";
    }
    /**
     * Shorthand for inheritAssocAt with index 0, used by operations that produce a single result,
     * such as move, scale and chamfer.
     */
    protected void inheritAssoc(Geom sourceGeom, Prop prop) throws FlException {
        inheritAssocAt(sourceGeom, prop, 0);
    }
    /**
     * Builds a new association from the source's current association, the operation's output Prop
     * and the result index, and installs it natively on this object; when the source has none,
     * this object keeps whatever it had.
     */
    protected void inheritAssocAt(Geom sourceGeom, Prop prop, int index)
        throws FlException {
        if (sourceGeom.hasAssoc()) {
            setGeomAssoc(new GeomAssoc(sourceGeom.fetchGeomAssoc(), prop, index));
        }
    }
    /**
     * When at least one input has association data, collects each input's association in input
     * order and combines them with the output Prop into this object's association. Inputs without
     * one contribute null entries.
     */
    protected void inheritAssocArray(Geom[] sourceGeoms, Prop prop)
        throws FlException {
        if (anyHasAssoc(sourceGeoms)) {
            GeomAssoc[] fromAssocs = new GeomAssoc[sourceGeoms.length];
            for (int i = 0; i < sourceGeoms.length; i++) {
                fromAssocs[i] = sourceGeoms[i].fetchGeomAssoc();
            }
            setGeomAssoc(new GeomAssoc(fromAssocs, prop));
        }
    }
    /**
     * Same as inheritAssocArray, but the result index is also passed to the GeomAssoc constructor.
     */
    protected void inheritAssocArrayAt(Geom[] sourceGeoms, Prop prop, int index)
        throws FlException {
        if (anyHasAssoc(sourceGeoms)) {
            GeomAssoc[] fromAssocs = new GeomAssoc[sourceGeoms.length];
            for (int i = 0; i < sourceGeoms.length; i++) {
                fromAssocs[i] = sourceGeoms[i].fetchGeomAssoc();
            }
            setGeomAssoc(new GeomAssoc(fromAssocs, prop, index));
        }
    }
    /**
     * Combines this object's own association with the given geometry's association; reconstruct
     * uses it after del and merge uses it for its input sets. Skipped when the given geometry has
     * none.
     */
    private void inheritAssocFrom(Geom geom) throws FlException {
        if (geom.hasAssoc()) {
            setGeomAssoc(new GeomAssoc(fetchGeomAssoc(), geom.fetchGeomAssoc()));
        }
    }
    /**
     * Installs a fresh association relating this object to sourceGeom through the output Prop and
     * index i. splitting is true where pieces are extracted (splitToPrim, getParts) and false for
     * reference results (rotate, coerce, del, group, csg, getCopy).
     */
    public void assocInit(Geom sourceGeom, Prop prop, int i,
                          boolean splitting) throws FlException {
        setGeomAssoc(new GeomAssoc(sourceGeom, prop, i, splitting));
    }
    /**
     * Clears both the native association and the cached field, so a later fetchGeomAssoc allocates
     * a new GeomAssoc.
     */
    public void assocClear() throws FlException {
        clearGeomAssoc(getCPointer());
        geomAssoc = null;
    }
    /**
     * Allocates the cached GeomAssoc on first use and refreshes it from native data on every call.
     * Callers therefore get the same shared object each time, and its contents change on the next
     * fetch. Returns null whenever the native side reports no association.
     */
    private GeomAssoc fetchGeomAssoc() throws FlException {
        if (hasAssoc()) {
            if (geomAssoc == null) {
                geomAssoc = new GeomAssoc();
            }
            getGeomAssoc(getCPointer(), geomAssoc.getCPointer());
            return geomAssoc;
        }
        return null;
    }
    /**
     * Writes only to the native object and needs a non-null assoc; the next fetchGeomAssoc reads
     * the new data back into the cached field.
     */
    public void setGeomAssoc(GeomAssoc assoc) throws FlException {
        setGeomAssoc(getCPointer(), assoc.getCPointer());
    }

    /**
     * Returns the index mapping between this object and geom for dimension sdim from the refreshed
     * association, or null when this object has none; getAssocInvertInd below is the inverse
     * counterpart with the same null rule.
     */
    public int[] getAssocInd(Geom geom, int sdim) throws FlException {
        if (hasAssoc())
            return fetchGeomAssoc().getInd(this, geom, sdim);
        else
            return null;
    }

    public int[] getAssocInvertInd(Geom geom, int sdim) throws FlException {
        if (hasAssoc()) 
            return fetchGeomAssoc().getInvertInd(this, geom, sdim);
        else
            return null;
    }

    /**
     * A null source leaves this object untouched, whereas a source that does not match clears this
     * object's association.
     */
    public void inheritGeomAssoc(Geom sourceGeom) throws FlException {
        if (sourceGeom == null) return;
        GeomAssoc sourceAssoc = sourceGeom.fetchGeomAssoc();
        // The association is taken over only when boundary, edge, subdomain and vertex counts all
        // match; equal counts except for one extra vertex, for example, clear the association
        // instead.
        if (sourceAssoc != null &&
            sourceGeom.getNumBnd() == getNumBnd() &&
            sourceGeom.getNumEdg() == getNumEdg() &&
            sourceGeom.getNumSub() == getNumSub() &&
            sourceGeom.getNumVtx() == getNumVtx()) {
            // What gets installed is a newly created GeomAssoc filled through duplicate, not the
            // source's cached object itself.
            GeomAssoc geomAssoc = new GeomAssoc();
            geomAssoc.duplicate(sourceAssoc);
            setGeomAssoc(geomAssoc);
        } else
            assocClear();
    }
    
    /**
     * A null geometry counts as incompatible; otherwise the native check decides.
     */
    public boolean checkAssocCompat(Geom geom) throws FlException {
        if (geom == null) return false;
        return checkAssocCompat(getCPointer(), geom.getCPointer());
    }

    /**
     * Converts both arrays to native pointers and lets native code update association data across
     * the two sets.
     */
    public static void updateExtAssoc(Geom[] geoms1, Geom[] geoms2)
        throws FlException {
        updateExtAssoc(Geom.getCPointers(geoms1), Geom.getCPointers(geoms2));
    }

    /* ------ Operations ------ */

    protected abstract Geom newInstance(int type) throws FlException;

    /**
     * Creates an empty Geom of same sdim and type as this.
     */
    protected final Geom createSameType() throws FlException {
        // Goes through createInstance, so a subclass overriding that factory also changes what
        // createSameType, createOfSdim and the default mirror target produce.
        return createInstance(getSDim(), getType());
    }
    /**
     * Creates an empty Geom of the same sdim as this and the specified type.
     */
    protected final Geom createOfSdim(int type) throws FlException {
        return createInstance(getSDim(), type);
    }
    /**
     * Creates an empty Geom of specified <code>sdim</code> and <code>type</code>.
     */
    protected Geom createInstance(int sdim, int type) throws FlException {
        // The base behaviour ignores the runtime subclass and returns one of the four generic
        // classes.
        return getBaseInstance(sdim,type);
    }
    /**
     * Creates an empty Geom of specified <code>sdim</code> and <code>type</code>.
     */
    public static final Geom getBaseInstance(int sdim, int type) throws FlException {
        // The sdim alone picks the class, with 0 to 3 mapping to Geom0 through Geom3, e.g. sdim 2
        // with type -1 gives an empty Geom2; any other sdim throws an unchecked RuntimeException.
        switch(sdim) {
        case 0: return new Geom0(type);
        case 1: return new Geom1(type);
        case 2: return new Geom2(type);
        case 3: return new Geom3(type);
        default: throw new RuntimeException("Invalid sdim ("+sdim+").");
        }
    }

    /**
     * Creates an empty Cad3Part geom and also creates a
     * corresponding Cad3Assembly.
     */
    private static final Geom createCad3Part(int type) throws FlException {
        // The part is created first and then handed to createCad3Assembly, so an assembly exists
        // for it before group uses the part.
        Cad3Part cp = new Cad3Part(type,false);
        Cad3Assembly.createCad3Assembly(cp);
        return cp;
    }

    /**
     * Creates an empty assembly Geom of specified <code>sdim</code>.
     */
    public static final Geom getAssemblyInstance(int sdim, int type) throws FlException {
        // Same dispatch as getBaseInstance, but extra true flags are passed to the constructors
        // for sdim 1 to 3; for sdim 0 it builds the same kind of object as the base factory.
        switch(sdim) {
        case 0: return new Geom0(type);
        case 1: return new Geom1(type, true);
        case 2: return new Geom2(type, true, true);
        case 3: return new Geom3(type, true, true);
        default: throw new RuntimeException("Invalid sdim ("+sdim+").");
        }
    }

    /**
     * Copies the native data of <code>source</code> into this.
     */
    protected final void copyInto(Geom source) throws FlException {
        // The argument order is source first, then target, matching the native duplicate.
        duplicate(source.getCPointer(), getCPointer());
    }

    public final Geom convertToBSplines() throws FlException {
        // Converts in place and returns this object, unlike the transforms below, which return new
        // objects.
        convertToBSplines(getCPointer());
        return this;
    }

    protected final void cleanup(CPointer pWSCollect) throws FlNativeException {
        cleanupWS(pWSCollect);
    }
    
    public final Geom duplicate() throws FlException {
        // Uses the subclass factory newInstance, so the copy keeps this object's runtime class and
        // type before its native data is copied in.
        Geom obj = newInstance(getType());
        obj.copyInto(this);
        return obj;
    }

    public void backComp(FlVersion version) throws FlException {
        // Stays true unless reading the manifold types succeeds; success means the object can be
        // left as it is.
        boolean needParts = true;
        // Only CAD-backed objects are examined, and every other object is left unchanged whatever
        // the version.
        if (isCad3Part() || hasCadRep()) {
            boolean hasOldVersion34 = version.isMivalio34OrOlder();
            // Second old-version test, combining the 35 check with major 0 and a build below 595;
            // either test triggers the probe below.
            boolean hasOldVersion35 = version.isMivalio35() 
                    && version.major() == 0 && version.build() < 595;
            if (hasOldVersion34 || hasOldVersion35) {
                // Solidify CAD objects whose manifold types cannot be read
                try {
                    // Serves as a probe: a thrown FlException is caught and ignored, which leaves
                    // needParts true.
                    getMfdTypes();
                    needParts = false;
                } catch (FlException e) {
                }
                if (needParts) {
                    // Assemblies are solidified through their assembly handle, and single parts
                    // through the static Cad3Part entry point.
                    if (isAssembly())
                        Cad3Assembly.getCad3AssemblyHandle(this).solidify();
                    else
                        Cad3Part.solidify(getCPointer());
                }
            }
        }
    }

    public final Geom move(double[] r, Prop in, Prop out) throws FlException {
        /* sdim mismatch for r? */
        if (r.length != getSDim()) 
            throw new FlException("Move_vector_of_illegal_size");
        // The result comes from newInstance, so subclasses keep their own class; the move is
        // applied to the copy and this source stays unchanged.
        Geom gNew = newInstance(getType());
        gNew.copyInto(this);
        // Written before the native call so that native code records association only when the
        // source has it.
        in.init("geomassoc", assocState());
        // The source is passed along so an overriding applyMove can consult it; the base version
        // ignores it and moves the copy natively.
        gNew.applyMove(this, r, in, out);
        // Runs after the move so that out already holds the move's output when the new association
        // is built.
        gNew.inheritAssoc(this, out);
        return gNew;
    }
    protected void applyMove(Geom source, double[] r, Prop in, Prop out) throws FlException {
        move(getCPointer(), r, in.getCPointer(), out.getCPointer());
    }
    
    /* ------ Transform  ------ */
    public final Geom transform(double[][] mat, Prop in, Prop out) throws FlException {
        // Unlike move, transform, chamfer and fillet always build a base Geom0..Geom3 target, so
        // subclass overrides of newInstance or createInstance are bypassed.
        Geom gNew = getBaseInstance(getSDim(),getType());
        gNew.copyInto(this);
        in.init("geomassoc", assocState());
        // The native transform acts on the copy's pointer, so this object is left as it was.
        gNew.transform(gNew.getCPointer(), mat, in.getCPointer(), out.getCPointer());
        gNew.inheritAssoc(this, out);
        return gNew;
    }
    private native void transform(CPointer hGeom, double[][] mat, CPointer in, CPointer out) throws FlNativeException;

    /* ------ Scale  ------ */
    public final Geom scale(double[] s, double[] r0, Prop in, Prop out) throws FlException {
        /* sdim mismatch for s? */
        if (s.length != getSDim()) 
            throw new FlException("Scale_vector_of_illegal_size");
        /* sdim mismatch for r? */
        if (r0.length != getSDim()) 
            throw new FlException("Center_vector_of_illegal_size");
        // Rejects s when FlArrayUtil.any reports a component equal to 0; negative factors are not
        // rejected by any check here.
        if (FlArrayUtil.any(s,0.))
            throw new FlException("Scaling_by_factor_zero_not_allowed");
        // The target comes from a hook that receives the factors and a tolerance of 1e-10; the
        // base hook ignores both and returns newInstance of this type.
        Geom gNew = createScaleTarget(s, 1.e-10);
        gNew.copyInto(this);
        in.init("geomassoc", assocState());
        gNew.applyScale(this, s, r0, in, out);
        gNew.inheritAssoc(this, out);
        return gNew;
    }
    /**
     * Hook for subclasses to create the target geometry of a scaling.
     */
    protected Geom createScaleTarget(double[] s, double gTolSubDom) 
        throws FlException {
        return newInstance(getType());
    }
    protected void applyScale(Geom source, double[] s, double[] r0, Prop in, Prop out) throws FlException {
        scale(getCPointer(), s, r0, in.getCPointer(), out.getCPointer());
    }

    /* ------ Mirror  ------ */
    public final Geom mirror(double[] r0, double[] rn, Prop in, Prop out) throws FlException {
        /* sdim mismatch for r? */
        if (r0.length != getSDim()) 
            throw new FlException("Point_vector_of_illegal_size");
        if (rn.length != getSDim()) 
            throw new FlException("Normal_vector_of_illegal_size");
        // The same tolerance is used to reject near-zero normals and is handed to
        // createMirrorTarget; e.g. rn={0, 1e-11} has norm 1e-11 and is rejected.
        double tol=1.e-10;
        if (FlArrayUtil.norm(rn) < tol)
            throw new FlException("Mirroring_by_factor_zero_not_allowed");
        Geom gNew = createMirrorTarget(rn, tol);
        gNew.copyInto(this);
        in.init("geomassoc", assocState());
        gNew.applyMirror(this, r0, rn, in, out);
        gNew.inheritAssoc(this, out);
        return gNew;
    }
    /**
     * Hook for subclasses to create the target geometry of a mirroring.
     */
    protected Geom createMirrorTarget(double[] rn, double tol) 
        throws FlException {
        // The default target goes through createInstance, so it follows any subclass override of
        // that factory rather than newInstance.
        return createSameType();
    }
    protected void applyMirror(Geom source, double[] r0, double[] rn, Prop in, Prop out) throws FlException {
        mirror(getCPointer(), r0, rn, in.getCPointer(), out.getCPointer());
    }

    /* ------ Rotate  ------ */
    public final Geom rotate(double alpha, double[] r0, 
                             Prop in, Prop out) throws FlException {
        // This form passes a null axis, which the full rotate accepts only when sdim is below 3.
        return rotate(alpha, null, r0, in, out);
    }
    public final Geom rotate(double alpha, double[] rn, double[] r0, 
                             Prop in, Prop out) throws FlException {
        // For sdim 1 or 2 an axis is not allowed. For sdim 3 it is required with 2 or 3
        // components, and the zero-norm check below applies only to 3 components. The center
        // always has to match sdim.
        if (getSDim() < 3 && rn != null)  
            throw new RuntimeException("sdim<3 && axis!=null");
        /* sdim mismatch for r? */
        if (getSDim() == 3 && (rn==null || rn.length<2 || rn.length>3)) 
            throw new FlException("Axis_vector_of_illegal_size");
        if (r0.length != getSDim()) 
            throw new FlException("Center_vector_of_illegal_size");
        // check for a zero axis vector
        if (getSDim() == 3 && rn.length == 3 && FlArrayUtil.norm(rn)==0.)
            throw new FlException("Rotating_around_zero_axis_not_allowed");
        // Geom object to return
        Geom nGeom = newInstance(getType());
        nGeom.copyInto(this);
        // Set when the caller asks for geomassoc=1; the rotated result then also serves as the
        // reference for a new association on this source.
        boolean refCreateReferenceGeom = false;
        in.check("geomassoc", false);
        if (in.got("geomassoc")) { 
            refCreateReferenceGeom = in.getInt("geomassoc")==1;
        }
        // An explicit request forces "on"; otherwise the source's own state decides.
        in.init("geomassoc", refCreateReferenceGeom ? "on" : assocState());
        // applyRotate passes r0 before rn, matching the native argument order, which is the
        // reverse of this method's rn, r0 order.
        nGeom.applyRotate(this, alpha, rn, r0, in, out);
        nGeom.inheritAssoc(this, out);
        // Called on this source, not on nGeom: the source gets an association built from the
        // result, with index 0 and non-splitting mode.
        if (refCreateReferenceGeom)
            assocInit(nGeom, out, 0, false);
        return nGeom;
    }
    protected void applyRotate(Geom source, double alpha, double[] rn, double[] r0, 
                             Prop in, Prop out) throws FlException {
        rotate(getCPointer(), alpha, r0, rn, in.getCPointer(), out.getCPointer());
	}
    
    /* ------ Chamfer  ------ */
    public Geom chamfer(Prop in, Prop out) throws FlException {
        // Not final, so subclasses may replace chamfer and fillet entirely; the base version works
        // natively on a base-class copy.
        Geom gNew = getBaseInstance(getSDim(),getType());
        gNew.copyInto(this);
        in.init("geomassoc", assocState());
        // The native chamfer is invoked on this object but receives the copy's pointer, so the
        // changes land in the copy; fillet below follows the same scheme.
        chamfer(gNew.getCPointer(), in.getCPointer(), out.getCPointer());
        gNew.inheritAssoc(this, out);
        return gNew;
    }
    private native void chamfer(CPointer h, CPointer in, CPointer out) throws FlNativeException;
    
    /* ------ Fillet  ------ */
    public Geom fillet(Prop in, Prop out) throws FlException {
        Geom gNew = getBaseInstance(getSDim(),getType());
        gNew.copyInto(this);
        in.init("geomassoc", assocState());
        fillet(gNew.getCPointer(), in.getCPointer(), out.getCPointer());
        gNew.inheritAssoc(this, out);
        return gNew;
    }
    private native void fillet(CPointer h, CPointer in, CPointer out) throws FlNativeException;
    
    /**
     * 
     * @param type the type to coerce the object to, from -1 up to sdim.
     * This does not use a base instance.
     * @return the coerced geom
     */
    public final Geom coerce(int type, Prop in, Prop out) throws FlException {
        // Allowed targets run from -1 to sdim, e.g. a 2D object may become type -1, 0, 1 or 2; any
        // other value throws an unchecked RuntimeException.
        if (type < -1 || type > getSDim()) {
            throw new RuntimeException("" +
                    "toType<-1 || toType>sdim ("+getSDim()+")");
        }
        // which kind of object is supposed to be generated.
        Geom gNew = createCoerceTarget(type);
        gNew.copyInto(this);
        // geomassoc=1 in the input forces association on, and this source then receives an
        // association built from the coerced result.
        boolean refHasKeepObjects = false;
        in.check("geomassoc");
        if (in.got("geomassoc")) {
            refHasKeepObjects = in.getInt("geomassoc")==1;
        }
        in.init("geomassoc", refHasKeepObjects ? "on" : assocState());
        // applyCoerce runs on the target and natively coerces the copied data to the requested
        // type.
        gNew.applyCoerce(type, in, out);
        /* inherit assoc data */
        gNew.inheritAssoc(this, out);
        if (refHasKeepObjects) {
            assocInit(gNew, out, 0, false);
        }
        return gNew;
    }
    /**
     * Hook whose base target is newInstance(type), so the coerced object keeps this object's
     * runtime class.
     */
    protected Geom createCoerceTarget(int type) throws FlException {
        return newInstance(type);
    }
    protected void applyCoerce(int type, Prop in, Prop out) throws FlException {
        coerce(getCPointer(), type, in.getCPointer(), out.getCPointer());
    }

    /* ------ Delete Entities ------ */    
    public final Geom del(Prop in, Prop out) throws FlException {
        // The target is a base-class copy. The entities to remove are named in the input Prop, as
        // reconstruct shows with its subdomain, face, edge and point entries.
        Geom gNew = getBaseInstance(getSDim(),getType());
        gNew.copyInto(this);
        boolean refCreateReferenceGeom = false;
        in.check("geomassoc", false);
        if (in.got("geomassoc")) {
            refCreateReferenceGeom = in.getInt("geomassoc")==1;
        }
        in.init("geomassoc", refCreateReferenceGeom ? "on" : assocState());
        // del operation. sets also properties
        gNew.applyDel(in, out);
        gNew.inheritAssoc(this, out);
        // If assoc is to be created
        if (refCreateReferenceGeom) {
            assocInit(gNew, out, 0, false);
        }
        return gNew;
    }

    /**
     * The new subdomain numbering goes straight to native code, with no length or value check
     * here.
     */
    public final void renameSub(int[] isubnew) throws FlException {
        renameSub(getCPointer(), isubnew);
    }
    
    protected void applyDel(Prop in, Prop out) throws FlException {
        del(getCPointer(), in.getCPointer(), out.getCPointer());
    }
    
    /* ------ Split ------ */    
    public final Geom[] split(Prop in, Prop out) throws FlException {
        // Creates one piece per domain at the object's own dimension, e.g. a type 2 object with
        // getNDom(2)==3 yields three empty targets of the same sdim and type.
        int nEnt = getNDom(getType());
        Geom[] subs = new Geom[nEnt];
        for (int i=0; i<subs.length; i++) {
            subs[i] = createSameType();
        }
        in.init("geomassoc", assocState());
        applySplit(subs, in, out);
        for (int i=0; i<nEnt; ++i) {
            // Piece i inherits from this source's association at index i, which ties each piece's
            // position in the array to its association index.
            subs[i].inheritAssocAt(this, out, i);
        }
        return subs;
    }
    protected void applySplit(Geom[] subs, Prop in, Prop out) throws FlException {
        split(getCPointer(), getCPointers(subs), 
              in.getCPointer(), out.getCPointer());
    }
    /* Split to primitive entities */
    public abstract Manifold getPrimMfd() throws FlException;
    public final Geom[] splitToPrim(Prop in, Prop out) throws FlException {
        // Association is always requested here, whatever the caller's input says, because each
        // piece is given an association below.
        in.init("geomassoc", "on");
        int nEnt = getNPrimEnt();
        Geom[] subs = new Geom[nEnt];
        for (int i=0; i<subs.length; i++) {
            // Targets start as base instances of type -1; the type tested below is whatever the
            // native split leaves on each piece.
            subs[i] = Geom.getBaseInstance(getSDim(),-1);
        }
        splitToPrim(getCPointer(), getCPointers(subs), 
              in.getCPointer(), out.getCPointer());
        for (int i=0; i<subs.length; i++) {
            // Splitting mode true ties each piece to this object at index i.
            subs[i].assocInit(this, out, i, true);
            // Pieces of type 0 skip the manifold check. Higher types need a primitive manifold,
            // and a Bezier curve manifold replaces the piece with the geometry it creates from it.
            if (subs[i].getType()>0) {
                Manifold m = subs[i].getPrimMfd();
                if (m == null)
                    throw new FlException("Unsupported_manifold_type_found");
                if (m instanceof MfdBezierCurve)
                    subs[i] = m.createGeom(subs[i]);
                
            }
        }
        return subs;
    }
    /* ------ Reconstruct Entities ------ */
    public final Geom reconstruct(Geom[] geom, Prop in, Prop out) 
        throws FlException {
        int coType = getType();
        // Subobject to remove
        Geom gsub;
        Prop coerceProp = new Prop();
        // coerceProp receives the coerce output separately so that createReconstructMap can
        // combine it with the delete output later.
        gsub = Geom.coerce(geom, getSDim(), coType, in, coerceProp);
        // Without an association the coerced geometry is returned as it is: nothing is deleted and
        // out is left untouched.
        if (gsub.fetchGeomAssoc() != null) {                
            int [] mapInd = gsub.fetchGeomAssoc()
                    .getInd(gsub, this, getSDim());
            // Works in two passes, first counting the zero entries and then recording their
            // positions; e.g. mapInd={3, 0, 1, 0} gives nSub=2 and delInd={1, 3}.
            int nSub = 0;
            for (int ii=0; ii<mapInd.length; ++ii) {
                if (mapInd[ii] == 0) {
                    ++nSub;
                }
            }
            int [] delInd = new int [nSub];
            int jj=0;
            for (int ii=0; ii<mapInd.length; ++ii) {
                if (mapInd[ii] == 0) {
                    delInd[jj] = ii;
                    ++jj;
                }
            }
            // delete out parts of the subobject
            Prop delInProp = new Prop();
            // The caller's "out" list is passed on to del, and the zero-mapped positions become
            // the subdomains to delete.
            delInProp.initVectorString("out", in.getVectorString("out"));
            Prop prp = new Prop();
            delInProp.initVectorInt("subdomain", delInd);
            // Every lower dimension the sdim has is set to "none", so only subdomains are deleted;
            // a 2D object gets edge and point entries, a 1D object only a point entry.
            if (getSDim()>2) {
                delInProp.initString("face", "none");
            }
            if (getSDim()>1) {
                delInProp.initString("edge", "none");
            }
            if (getSDim()>0) {
                delInProp.initString("point", "none");
            }
            // del returns a new object and leaves the old gsub as it was; its output goes to prp.
            gsub = gsub.del(delInProp, prp);
            // Merges the pruned object's association with this object's, when this object has one.
            gsub.inheritAssocFrom(this);
            // Native code combines the caller's out with the delete output and the coerce output.
            createReconstructMap(out.getCPointer(), prp.getCPointer(), 
                             coerceProp.getCPointer());
        }
        return gsub;
    }

    /* ------ Coerce ------ */    
    public static final Geom coerce(Geom[] geoms, int sdim, int type, Prop in, Prop out) 
            throws FlException {
        // Same -1..sdim range as the instance coerce, but checked against the sdim argument.
        if (type < -1 || type > sdim)
            throw new RuntimeException("toType<-1 || toType>sdim ("+sdim+")");
        boolean refHasKeepObjects = false;
        in.check("geomassoc");
        if (in.got("geomassoc")) {
            refHasKeepObjects = in.getInt("geomassoc")==1;
        }
        // Written before the single-input shortcut, so the delegated coerce already sees the
        // value.
        in.init("geomassoc", refHasKeepObjects ? "on" : assocStateOf(geoms));
        // Coerce applied to a single objects delegates to Geom.coerce
        if (geoms!=null && geoms.length==1) {
            return geoms[0].coerce(type, in, out);
        }
        // Which kind of object is supposed to be generated
        Geom gNew = allCad3Parts(geoms) 
            ? geoms[0].createOfSdim(type) : getBaseInstance(sdim,type);
        // When every input is a Cad3Part, the first input's createOfSdim chose the target;
        // otherwise a base instance did. A null array returns the empty target as it is.
        if (geoms != null) {
            gNew.applyCoerceGeoms(geoms, in, out);
            /* inherit assoc data */
            gNew.inheritAssocArray(geoms, out);
            // Each input ii gets an association built from the result at index ii.
            if (refHasKeepObjects)
                for (int ii=0; ii<geoms.length; ++ii) {
                    geoms[ii].assocInit(gNew, out, ii, false);
                }
        }
        return gNew;
    }

    /* ------ Connect ------ */    
    public static final Geom connect(Geom[] geoms, int sdim, Prop in, Prop out) 
            throws FlException {
        // The result type always equals sdim, e.g. connecting in 2D gives a type 2 target; a null
        // array returns that empty target without any native call.
        Geom gNew = getBaseInstance(sdim,sdim);
        if (geoms != null) {
            in.init("geomassoc", assocStateOf(geoms));
            gNew.applyConnect(geoms, in, out);
            gNew.inheritAssocArray(geoms, out);
        }
        return gNew;
    }

    protected void applyCoerceGeoms(Geom[] geoms, Prop inProp, Prop outProp)
            throws FlException {
        coerce(getCPointer(), getCPointers(geoms), 
                 inProp.getCPointer(), outProp.getCPointer());
    }

    protected void applyConnect(Geom[] geoms, Prop inProp, Prop outProp)
            throws FlException {
        connect(getCPointer(), getCPointers(geoms), 
                 inProp.getCPointer(), outProp.getCPointer());
    }

    /* ------ Group ------ */    
    public static final Geom group(Geom[] geoms, int sdim, Prop in, Prop out) 
            throws FlException {
        return group(geoms, sdim, in, out, false);
    }

    /**
     * False for null or empty arrays; otherwise true only if every element reports isCad3Part,
     * which the base class never does.
     */
    private static boolean allCad3Parts(Geom[] geoms) {
        if (geoms == null || geoms.length == 0) return false;
        for (int ii=0; ii < geoms.length; ++ii) {
            if (!geoms[ii].isCad3Part()) return false;
        }
        return true;
    }

    public static final Geom group(Geom[] geoms, int sdim, Prop in, Prop out, 
                                   boolean createAsMultiple) 
            throws FlException {
        // Which kind of object is supposed to be generated
        Geom gNew;

        if (allCad3Parts(geoms)) {
            // If all are Cad3Parts, we generate a Cad3Part with a
            // corresponding Cad3Assembly
            gNew = Geom.createCad3Part(-1);
        } else {
            gNew = getAssemblyInstance(sdim,-1);
        }
        if (geoms!=null) {
            // A true createAsMultiple argument wins, and geomassoc=1 in the input is consulted
            // only when it is false.
            if (!createAsMultiple) {
                in.check("geomassoc");
                if (in.got("geomassoc")) {
                    createAsMultiple = in.getInt("geomassoc")==1;
                }
            }
            in.init("geomassoc", createAsMultiple ? "on" : assocStateOf(geoms));
            gNew.applyGroup(geoms, in, out);
            /* inherit assoc data */
            gNew.inheritAssocArray(geoms, out);
            // Each input ii then receives an association to the grouped result at index ii.
            if (createAsMultiple)
                for (int ii=0; ii<geoms.length; ++ii) {
                    geoms[ii].assocInit(gNew, out, ii, false);
                }
        }
        return gNew;
    }

    public static final Geom merge(Geom[] geoms, Geom[][] inputSets, Prop in, Prop out) 
            throws FlException {
        // sdim comes from the last non-null input, because later inputs overwrite it; if every
        // input is null it stays 0.
        int sdim = 0;
        for (int ii=0; ii<geoms.length; ++ii) {
            if (geoms[ii]!=null) sdim = geoms[ii].getSDim();
        }
        // Which kind of object is supposed to be generated
        Geom gNew = getAssemblyInstance(sdim,-1);
        // Association is always requested for merge, regardless of the caller's input.
        in.init("geomassoc", "on");
        in.init("paircand", "none");
        ArrayList nonNullGeoms = new ArrayList();
        FlIntList usedIndices = new FlIntList();
        // Null inputs are dropped, and usedIndices remembers the original positions, e.g. {a,
        // null, b} gives mergeGeoms {a, b} and usedInd {0, 2}.
        for (int ii=0; ii<geoms.length; ++ii) {
            if (geoms[ii]!=null) {
                nonNullGeoms.add(geoms[ii]);
                usedIndices.add(ii);
            }
        }
        Geom[] mergeGeoms = new Geom[nonNullGeoms.size()];
        nonNullGeoms.toArray(mergeGeoms);
        int[] usedInd = usedIndices.toArray();

        gNew.applyMerge(mergeGeoms, in, out);

        /* inherit assoc data */
        for (int ii=0; ii<mergeGeoms.length; ++ii) {
            // Maps the compacted index back, so inputSets is indexed by original position and
            // needs an entry at each non-null input's position.
            int geomIndex = usedInd[ii];
            for (int ij=0; ij<inputSets[geomIndex].length; ++ij) {
                // Only entries that already have an association are updated, each combining its
                // own association with that of the matching merge input.
                if (inputSets[geomIndex][ij].hasAssoc())
                    inputSets[geomIndex][ij].inheritAssocFrom(mergeGeoms[ii]);
            }
        }
        return gNew;
    }
    
    protected void applyGroup(Geom[] geoms, Prop inProp, Prop outProp)
            throws FlException {
        group(getCPointer(), getCPointers(geoms), 
                 inProp.getCPointer(), outProp.getCPointer());
    }
    
    protected void applyMerge(Geom[] geoms, Prop inProp, Prop outProp)
            throws FlException {
        merge(getCPointer(), getCPointers(geoms), 
                 inProp.getCPointer(), outProp.getCPointer());
    }

    /**
     * Reads the pairs of the "pairs" property.
     * 
     * @param inProp
     * @return A four-dimensional array. 1st: group, 2nd: pair number, 3rd: up/down,
     * and 4th: index number. 
     * @throws FlException
     */
    public static final int[][][][] getPairs(Prop inProp) throws FlException {
        VSparseExch vsGroup = inProp.getVSparse("pairs"); 

        int nGroups = vsGroup.getLen();
        int[][][][] nGroupArrays = new int[nGroups][][][];

        for (int ii=0; ii<nGroupArrays.length; ++ii) {
            // Row 0 of the index matrix holds the top index and row 1 the bottom index of each
            // entry, and the real values hold each entry's 1-based pair number.
            int[][] iIndex = vsGroup.getIdx(ii);
            double[] pairVector = vsGroup.getReal(ii);

            // The largest absolute pair number sets the pair count, e.g. real values {1, 2, 1}
            // give maxValue 2.
            int maxValue = 0;
            for (int ix=0; ix<pairVector.length; ++ix) {
                maxValue = Math.max(maxValue, (int) Math.abs(pairVector[ix]));
            }
            FlIntList[] topPair = new FlIntList[maxValue];
            FlIntList[] bottomPair = new FlIntList[maxValue];
            for (int ix=0; ix<maxValue; ++ix) {
                topPair[ix] = new FlIntList();
                bottomPair[ix] = new FlIntList();
            }
            // Entries are bucketed by pair number minus one. With top indices {5, 7, 5} and bottom
            // indices {9, 8, 10}, pair 0 gets top {5, 5} and bottom {9, 10}, and pair 1 gets top
            // {7} and bottom {8}.
            for (int ij=0; ij<pairVector.length; ++ij) {
                topPair[(int) pairVector[ij]-1].add(iIndex[0][ij]);
                bottomPair[(int) pairVector[ij]-1].add(iIndex[1][ij]);
            }
            int[][][] pairArray = new int[maxValue][2][];
            for (int ix=0; ix<maxValue; ++ix) {
                // Top pair
                int[] tPairA = (topPair[ix]).toSortedArray();
                FlIntList uniqueTop = new FlIntList();
                uniqueTop.add(tPairA[0]);
                for (int ij=1; ij<tPairA.length; ++ij) {
                    if (tPairA[ij] != tPairA[ij-1])
                        uniqueTop.add(tPairA[ij]);
                }
                pairArray[ix][0] = uniqueTop.toArray();
                // Bottom pair
                int[] bPairA = (bottomPair[ix]).toSortedArray();
                FlIntList uniqueBottom = new FlIntList();
                uniqueBottom.add(bPairA[0]);
                for (int ij=1; ij<bPairA.length; ++ij) {
                    if (bPairA[ij] != bPairA[ij-1])
                        uniqueBottom.add(bPairA[ij]);
                }
                pairArray[ix][1] = uniqueBottom.toArray();
            }
            nGroupArrays[ii] = pairArray;
        }
        return nGroupArrays;
    }

    /**
     * Returns the parts of this geometry selected by the "part" property.
     * @throws FlException 
     */
    public final Geom[] getParts(Prop in, Prop out) throws FlException {
        return getParts(in, out, false);
    }

    public final Geom[] getParts(Prop in, Prop out, boolean associate) throws FlException {
        in.check("part");
        int partNum = 0;
        // "all" selects every part and any other string selects none, while a vector selects as
        // many parts as it has entries, e.g. part={1, 3} gives two targets.
        if (in.isString("part")) {
            if (in.getString("part").equals("all")) {
                partNum = getNumParts();
            }
        } else {
            partNum = in.getVectorInt("part").length;
        }
        Geom[] subs = new Geom[partNum];
        for (int i=0; i<partNum; i++) {
            // Targets come from createInstance with type -1, so subclass factories decide their
            // class.
            subs[i] = createInstance(getSDim(),-1);
        }
        // A true associate argument wins; otherwise geomassoc=1 in the input turns association on.
        if (!associate) {
            in.check("geomassoc");
            if (in.got("geomassoc")) {
                associate = in.getInt("geomassoc")==1;
            }
        }
        // Unlike most operations here, the default is "off" rather than the source's own state.
        in.init("geomassoc", associate ? "on" : "off");
        applyGetParts(subs, in, out);
        // Create a GeomAssoc structure if assoc checkbox is selected:
        if (associate) {
            for (int ii=0; ii<partNum; ++ii) {
                // Splitting mode ties part ii to this object at index ii.
                subs[ii].assocInit(this, out, ii, true);
            }
        }
        return subs;
    }
    protected void applyGetParts(Geom[] subs, Prop in, Prop out) throws FlException {
        getParts(getCPointer(), getCPointers(subs), 
              in.getCPointer(), out.getCPointer());
    }
    
    /* ------ Boolean Operations ------ */    
    public static final Geom comp(Geom[] geoms, int sdim, Prop in, Prop out) 
            throws FlException {
        // The result type is the inputs' shared type, or -1 when any type differs or there are no
        // inputs; e.g. types {2, 2, 1} give -1, and types {2, 2} give 2.
        int someCommonTypes = geoms!=null && geoms.length!=0 ? geoms[0].getType() : -1;
        if (geoms != null) {
            for (int i = 1; i < geoms.length; i++) {
                // type missmatch for other argument
                if (geoms[i].getType() != someCommonTypes) {
                    someCommonTypes = -1;
                    break;
                }
            }
        }
        Geom gNew = getBaseInstance(sdim,someCommonTypes);        
        if (geoms != null) {
            in.init("geomassoc", assocStateOf(geoms));
            gNew.applyComp(geoms, in, out);
            /* inherit assoc data */
            gNew.inheritAssocArray(geoms, out);
        }
        return gNew;
    }
    
    protected void applyComp(Geom[] geoms, Prop inProp, Prop outProp)
            throws FlException {
        comp(getCPointer(), getCPointers(geoms), 
                 inProp.getCPointer(), outProp.getCPointer());
    }
    
    public static final Geom csg(Geom[] geoms, int sdim, Prop in, Prop out) 
            throws FlException {
        return csg(geoms, sdim, in, out, false);
    }

    public static final Geom csg(Geom[] geoms, int sdim, Prop in, Prop out, 
                                 boolean createReferenceGeom) 
            throws FlException {
        Geom gNew = null;
        
        // A Cad3 target is considered only when the input Prop has no "sf" entry and every input
        // is a Cad3Part.
        in.check("sf", false);
        if (!in.got("sf") && allCad3Parts(geoms)) {
            // Use a Cad3Part target unless several inputs include
            // objects of type 0 or 1
            boolean useCad3Csg = true;
            // A single input always keeps the Cad3 target, but with several inputs, any input of
            // type 0 or 1 switches to a base instance.
            if (geoms.length > 1) {
                for (int i = 0; i < geoms.length; i++) {
                    int t = geoms[i].getType();
                    if (t == 0 || t == 1) {
                        useCad3Csg = false;
                        break;
                    }
                }
            }
            if (useCad3Csg) {
                // createOfSdim(-1) lets the first part's class build the target.
                gNew =  geoms[0].createOfSdim(-1);
            } else {
                gNew =  getBaseInstance(sdim,-1);
            }
        } else {
            gNew =  getBaseInstance(sdim,-1);
        }

        if (!createReferenceGeom) {
            in.check("geomassoc");
            if (in.got("geomassoc")) {
                createReferenceGeom = in.getInt("geomassoc")==1;
            }
        }

        in.init("geomassoc", createReferenceGeom ? "on" : assocStateOf(geoms));
        gNew.applyCsg(geoms, in, out);
        /* inherit assoc data */
        gNew.inheritAssocArray(geoms, out);
        // Each input ii receives an association to the combined result at index ii.
        if (createReferenceGeom)
            for (int ii=0; ii<geoms.length; ++ii) {
                geoms[ii].assocInit(gNew, out, ii, false);
            }

        return gNew;
    }
    
    protected void applyCsg(Geom[] geoms, Prop inProp, Prop outProp)
            throws FlException {
        csg(getCPointer(), getCPointers(geoms), 
                 inProp.getCPointer(), outProp.getCPointer());
    }
    
    /**
     * Canonizes the native geometry.
     * @throws FlException
     */
    protected void canonizeGeom() throws FlException {
        canonize(getCPointer());
    }
    
    public FlVersion getVersion() {
        // Objects that were not read from a stream report the running version instead of null.
        return version == null ? FlVersion.currentVersion() : version;
    }

    
    /* ------ Get ------ */    

    /**
     * Get type for this geometry.
     */
    public final int getType() {
        // Wraps FlException in an unchecked RuntimeException after logging its stack trace, so
        // getType can be called without handling checked exceptions.
        try {
            return getType(cPointer);
        } catch (FlException e) {
            FlLogger.printStackTrace(e);
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * Is this geometry an assembly?
     */
    public final boolean isAssembly() throws FlException {
        return isAssembly(getCPointer());
    }
        
    /**
     * This base answer feeds allCad3Parts, group, csg and backComp; the base class never reports
     * itself as a Cad3Part, and hasCadRep below likewise returns false.
     */
    public boolean isCad3Part() {
        return false;
    }
    
    public boolean hasCadRep() {
        return false;
    }
    
    /**
     * The base conversion is the identity and returns this object itself, not a copy.
     */
    public Geom convertToComsol(Prop in, Prop out) throws FlException {
        return this;
    }


    public final void setType(int type) throws FlException {
        setType(cPointer, type);
    }

	public abstract int getSDim() throws FlException;

    /**
     * Calls getNDom for each index in sdim.
     */
    public final int[] getNDom() throws FlException {
        // Holds one entry per dimension from 0 to sdim, e.g. sdim 3 gives four counts, with entry
        // 2 being getNDom(2).
        int sdim = getSDim();
        int[] nDom = new int[sdim + 1];
        for (int ii = 0; ii <= sdim; ++ii) {
            nDom[ii] = getNDom(ii);
        }
        return nDom;
    }

    public final int getNDom(int idim) throws FlException {
        return getNDom(getCPointer(),idim);
    }

    public final int getNPrimEnt() throws FlException {
        return getNPrimEnt(getCPointer());
    }

    public final double getGTol() throws FlException {
        return getGTol(getCPointer());
    }
    
    public final double getGScale() throws FlException {
        return getGScale(getCPointer());
    }
    
    public final Prop adj(int [][] ijc) 
        throws FlException {
        // ijc needs exactly two rows; the native adj fills a fresh Prop, which is returned.
        if (ijc.length != 2) {
            throw new FlException("Odp_vector_of_illegal_size");
        }
        Prop prop = new Prop();
        adj(getCPointer(), ijc, prop.getCPointer());
        return prop;
    }

    public int getNumVtx() throws FlException {
        return getNumVtx(cPointer);
    }

    public int getNumEdg() throws FlException {
        return getNumEdg(cPointer);
    }

    public int getNumSub() throws FlException {
        return getNumSub(cPointer);
    }

    public int getNumParts() throws FlException {
        return getNumParts(cPointer);
    }

    public abstract int getNumBnd() throws FlException;

    public double[][] getVtxCoord() throws FlException {
        return getVtxCoord(cPointer);
    }

    public int[] getVtxSub() throws FlException {
        // The array is sized from the native vertex count before the native call fills it.
        int[] vsub = new int[getNumVtx(cPointer)];
        getVtxSub(cPointer, vsub);
        return vsub;
    }

    public double[][] getEdgParam() throws FlException {
        return getEdgParam(cPointer);
    }

    public int[][] getEdgVtx() throws FlException {
        return getEdgVtx(cPointer);
    }

    public final int[][] getUpDown() throws FlException {
        return getUpDown(getCPointer());
    }
    
    public String getClassName() {
        return "geom";
    }

    public char[][] getMatlabClass() {
        // Wraps the class name as a single row of chars.
        return new char[][]{getClassName().toCharArray()};
    }
    
    public void addProperties(HashMap props, EvalConst ec) throws FlException {
        props.put("classname", getClassName());
    }
    
    /**
     * The highest dimension that has any domains,
     * or -1 if there are none.
     */
    public int getObjectType() throws FlException {
        // Scans dimensions from the highest down; e.g. counts {4, 3, 0, 0} return 1, and all zeros
        // leave the loop variable at -1, which is then returned.
        int[] nDom = getNDom();
        int type;
        for (type=nDom.length-1; type>=0; --type) {
            if (nDom[type] != 0) return type;
        }
        return type;
    }
    public double[][] getSnapPoints() throws FlException {
        // The base result has sdim rows of length zero, so it holds no points.
        return new double[getSDim()][0];
    }

    public abstract double[][][] edgeDeriv(int [] edindex, double [] s, int order) 
    	throws FlException;
    public abstract double[] edgeCurvature(int [] eindex, double [] cNorm)
    	throws FlException;

    
    /**
     * Only available in 3D.
     *
     * @param iedg edge number
     * @param iface face number
     */
    public int getEdgeFaceSense(int iedg, int iface) throws FlException {
        // The base class always throws here, so only an overriding subclass can answer.
        throw new RuntimeException("getEdgeFaceSense only available in 3D.");
    }

    /**
     * Checks this geometry object for valid data.
     */
    public int checkValidity() throws FlException {
        return checkValidity(getCPointer());
    }
    
    public boolean isGeom() {
        return true;
    }

    /* ------ Rendering data ------ */    
    public Mesh getRenderingMesh(int sdim, int nr, int er, int refGeom) throws FlException {
        // A fresh Mesh of the requested sdim is created, filled natively through its pointer, and
        // returned.
        Mesh rmesh = new Mesh(sdim);
        getRenderingMesh(getCPointer(), rmesh.getCPointer(), nr, er, refGeom);
        return rmesh;
    }
    
    public double getMinCoord(int dir) throws FlException {
        return getMinCoord(getCPointer(), dir);
    }
    public double getMaxCoord(int dir) throws FlException {
        return getMaxCoord(getCPointer(), dir);
    }
    public double[] getBounds() throws FlException {
        int sdim = getSDim();
        // Values are interleaved as min and max per direction, with directions numbered from 0;
        // e.g. 2D gives {min0, max0, min1, max1}.
        double[] bounds = new double[2*sdim];
        for (int i=0; i<sdim; i++) {
            bounds[2*i] = getMinCoord(i);
            bounds[2*i+1] = getMaxCoord(i);
        }
        return bounds;
    }

    public final Geom getCopy(boolean ensureParent) throws FlException {
        // A zero vector of length sdim, so the copy goes through the move code without any change
        // to its coordinates.
        double[] null_r = new double[this.getSDim()];
        for (int ii=0; ii<null_r.length; ++ii) {
            null_r[ii] = 0.;
        }
        Geom gClone;
        // With ensureParent, the copy is linked back to this object through a zero move with
        // association on; without it, the moved copy's association is cleared.
        if (ensureParent) {
            gClone = newInstance(getType());
            gClone.copyInto(this);
            Prop in = getEmptyInProp();
            Prop out = getOutProp();
            in.init("geomassoc", "on");
            gClone.applyMove(this, null_r, in, out);
            // Called on the clone, which gets an association to this source from the move output,
            // with index 0 and non-splitting mode.
            gClone.assocInit(this, out, 0, false);
        } else {
            // move passes on any association this source has, and assocClear then removes it from
            // the copy.
            gClone = move(null_r, getEmptyInProp(), getOutProp());
            gClone.assocClear();
        }
        return gClone;
    }
    
    public final Geom getCopy() throws FlException {
        return getCopy(false);
    }
    
    public final CopyableObject getObjectCopy() throws FlException {
        // Object copies never keep association data, because they use getCopy(false).
        return getCopy(false);
    }
    

    /**
     * Creates copies of this geometry moved to the points of a rectangular
     * grid with the given step sizes and numbers of copies per direction.
     *
     * @param step the step size in direction 1,2,3
     * @param steps the number of objects in direction 1,2,3
     * @return the moved copies
     * @throws FlException
     */
    public Geom[] rectArray(double[] step, int[] steps) throws FlException {
        return rectArray(rectArrayMatrix(step,steps));
    }
    public Geom[] rectArray(double[][] alf) throws FlException {
        // The same input and output Prop objects are reused for every copy.
        Prop emptyProp = getEmptyInProp();
        Prop prop = getOutProp();
        Geom[] geoms = new Geom[alf.length];
        for (int idx=0; idx<geoms.length; idx++) {
            geoms[idx] = move(alf[idx], emptyProp, prop);
        }
        return geoms;
    }
    public static double[][] rectArrayMatrix(double[] step, int[] steps) {
        int sdim = step.length;
        // Requires one to three directions, step and steps of equal length, and at least one copy
        // per direction; anything else throws IllegalArgumentException.
        if (step.length != steps.length ||
            sdim < 1 || sdim > 3) {
            throw new IllegalArgumentException();
        }
        for (int idim = 0; idim < steps.length; ++idim) {
            if (steps[idim] < 1) {
                throw new IllegalArgumentException();
            }
        }
        
        // nCol copies run along direction 2 and nLayer counts the copies in one layer; e.g. steps
        // {2, 3} give nCol 3, nLayer 6 and six rows.
        boolean is3D = steps.length == 3;
        int nCol = steps.length > 1 ? steps[1] : 1;
        int nLayer = steps[0] * nCol;
        int nCopies = is3D ? nLayer * steps[2] : nLayer;
        double[][] alf = new double[nCopies][steps.length];
        int idx = 0;
        for (int jj = 0; jj < nCopies; ++jj) {
            // Calculate the position
            int jinc = jj % nLayer;
            int il0 = jinc / nCol;
            int il = jinc % nCol;
            alf[idx][0] = step[0] * il0;
            if (steps.length > 1) alf[idx][1] = step[1] * il;
            if (is3D) alf[idx][2] = step[2] * (jj / nLayer);
    
            ++idx;
        }
        return alf;
    }

    public static Prop getEmptyInProp() throws FlException {
        Prop emptyProp = new Prop();
        // An empty "out" list is preset, giving the input Prop that getCopy and rectArray start
        // their moves from.
        emptyProp.initVectorString("out", new String [] {});
        return emptyProp;
    }
    public static Prop getOutProp() throws FlException {
        return new Prop();
    }
    
    public void initProxy(SerializableProxy proxy) throws FlNativeException {
        initProxy(getCPointer(), proxy.getCPointer());
    }

    public void updateFromProxy(SerializableProxy proxy) throws FlNativeException {
        updateFromProxy(getCPointer(), proxy.getCPointer());
    }

    public int[][] getVtxInt() throws FlNativeException {
        return getVtxInt(cPointer);
    }

    public double[][] getVtxDbl() throws FlNativeException {
        return getVtxDbl(cPointer);
    }

    public int[][] getEdgInt() throws FlNativeException {
        return getEdgInt(cPointer);
    }

    public double[][] getEdgDbl() throws FlNativeException {
        return getEdgDbl(cPointer);
    }

    public Manifold[] getMfd() throws FlException {
        // The native type names decide which manifold classes are created, and the native getMfd
        // then fills those objects through their pointers, so both arrays stay aligned by index.
        String[] mfdTypes = getMfdTypes(cPointer);
        Manifold[] manifolds = new Manifold[mfdTypes.length];
        createManifolds(mfdTypes, manifolds);
        getMfd(cPointer, Manifold.toPointers(manifolds));
        return manifolds;
    }

    public String[] getMfdTypes() throws FlNativeException {
        return getMfdTypes(cPointer);
    }

    /**
     * Creates an empty manifold object for each manifold type name.
     */
    protected void createManifolds(String[] types, Manifold[] manifolds) throws FlException {
        // manifolds needs at least as many slots as types, and entry i is built from name i.
        int nTypes = types.length;
        for (int i = 0; i < nTypes; i++) {
            if (types[i].equals("MfdStraight")) {
                manifolds[i] = new MfdStraight();
            } else if (types[i].equals("MfdEllipse")) {
                manifolds[i] = new MfdEllipse();
            } else if (types[i].equals("MfdPlane")) {
                manifolds[i] = new MfdPlane();
            } else if (types[i].equals("MfdSphere")) {
                manifolds[i] = new MfdSphere();
            } else if (types[i].equals("MfdTorus")) {
                manifolds[i] = new MfdTorus();
            } else if (types[i].equals("MfdCone")) {
                manifolds[i] = new MfdCone();
            } else if (types[i].equals("MfdBezierCurve")) {
                manifolds[i] = new MfdBezierCurve();
            } else if (types[i].equals("MfdBezierSurf")) {
                manifolds[i] = new MfdBezierSurf();
            } else if (types[i].equals("MfdBezierTri")) {
                manifolds[i] = new MfdBezierTri();
            } else if (types[i].equals("MfdBSplineCurve")) {
                manifolds[i] = new MfdBSplineCurve();
            } else if (types[i].equals("MfdBSplineSurf")) {
                manifolds[i] = new MfdBSplineSurf();
            } else if (types[i].equals("MfdMeshSurface")) {
                manifolds[i] = new MfdMeshSurface();
            } else if (types[i].equals("MfdMeshCurve")) {
                manifolds[i] = new MfdMeshCurve();
            } else if (types[i].equals("MfdFileCurve")) {
                manifolds[i] = new MfdFileCurve();
            } else {
                // MfdPolChain is the last recognised name, and any other name throws.
                if (!types[i].equals("MfdPolChain")) {
                    throw new FlException("Unsupported_manifold_type_found");
                }
                manifolds[i] = new MfdPolChain();
            }
        }
    }

    protected void initNativeCurve(Manifold mfd) throws FlException {
        // Forwards this geometry's pointer and the manifold's pointer to native curve creation;
        // initNativeSurface does the same for surfaces.
        createNativeCurve(cPointer, mfd.getCPointer());
    }

    protected void initNativeSurface(Manifold mfd) throws FlException {
        createNativeSurface(cPointer, mfd.getCPointer());
    }

    public void collect() throws FlException {
        // Hands this object's own pointer to the native cleanupWS.
        cleanup(getCPointer());
    }
    
    /*****  Native Methods  *****/

    private native void createGeom(CPointer hSource) throws FlNativeException;
    
	/**
	 * Copies native data from hSource into hTarget, the direction copyInto relies on.
	 */
	protected native void duplicate(CPointer hSource, CPointer hTarget) throws FlNativeException;
    protected native void convertToBSplines(CPointer h) throws FlNativeException;
    private native void move(CPointer hSource, double[] r, CPointer in, CPointer out) throws FlNativeException;
    private native void scale(CPointer hSource, double[] s, double[] r0, CPointer in, CPointer out) throws FlNativeException;
    private native void mirror(CPointer hSource, double[] r0, double[] rn, CPointer in, CPointer out) throws FlNativeException;
    private native void rotate(CPointer hSource, double alpha, double[] r0, double[] rn, CPointer in, CPointer out) throws FlNativeException;
    protected native void coerce(CPointer h, int d, CPointer in, CPointer out) throws FlNativeException;

    protected native void coerce(CPointer h, CPointer[] argGeoms, CPointer in, CPointer out) throws FlNativeException;
    protected native void connect(CPointer h, CPointer[] argGeoms, CPointer in, CPointer out) throws FlNativeException;
    protected native void group(CPointer h, CPointer[] argGeoms, CPointer in, CPointer out) throws FlNativeException;
    protected native void merge(CPointer h, CPointer[] argGeoms, CPointer in, CPointer out) throws FlNativeException;
    protected native void getParts(CPointer h, CPointer[] argGeoms, CPointer in, CPointer out) throws FlNativeException;
    protected native void del(CPointer h, CPointer in, CPointer out) throws FlNativeException;
    protected native void canonize(CPointer h) throws FlNativeException;
    protected native void renameSub(CPointer h, int[] isubnew) throws FlNativeException;
    protected native void split(CPointer h, CPointer[] subs, CPointer in, CPointer out) throws FlNativeException;
    protected native void splitToPrim(CPointer h, CPointer[] subs, CPointer in, CPointer out) throws FlNativeException;
    private native void adj(CPointer h, int[][] ijc, CPointer prop) throws FlNativeException;
    protected native void csg(CPointer h, CPointer[] argGeoms, CPointer in, CPointer out) throws FlNativeException;
    protected native void comp(CPointer h, CPointer[] argGeoms, CPointer in, CPointer out) throws FlNativeException;
    private native int getNDom(CPointer h, int i) throws FlNativeException;
    private native int getNPrimEnt(CPointer h) throws FlNativeException;
    private native int getType(CPointer h) throws FlNativeException;
    public native boolean isAssembly(CPointer h) throws FlNativeException;
    private native void setType(CPointer h, int type) throws FlNativeException;
    private native double getGTol(CPointer h) throws FlNativeException;
    private native double getGScale(CPointer h) throws FlNativeException;
    private native int getNumVtx(CPointer h) throws FlNativeException;
    private native int getNumEdg(CPointer h) throws FlNativeException;
    private native int getNumSub(CPointer h) throws FlNativeException;
    private native int getNumParts(CPointer h) throws FlNativeException;
    private native double[][] getVtxCoord(CPointer h) throws FlNativeException;
    private native void getVtxSub(CPointer h, int[] vsub) throws FlNativeException;
    private native double[][] getEdgParam(CPointer h) throws FlNativeException;
    private native int[][] getEdgVtx(CPointer h) throws FlNativeException;
    private native int[][] getUpDown(CPointer h) throws FlNativeException;
    private native void cleanupWS(CPointer hWS) throws FlNativeException;
    protected native int checkValidity(CPointer h) throws FlNativeException;
    
    private native void createReconstructMap(CPointer out, CPointer prp,
                                 CPointer coerceProp) 
        throws FlNativeException;

    protected native void createNativeCurve(CPointer h, CPointer hMfdCurve) 
        throws FlNativeException;
    protected native void createNativeSurface(CPointer h, CPointer hMfdSurf) 
        throws FlNativeException;

    private native int[][] getVtxInt(CPointer pGeom) throws FlNativeException;
    private native double[][] getVtxDbl(CPointer pGeom) throws FlNativeException;
    private native int[][] getEdgInt(CPointer pGeom) throws FlNativeException;
    private native double[][] getEdgDbl(CPointer pGeom) throws FlNativeException;
    private native String[] getMfdTypes(CPointer pGeom) throws FlNativeException;
    private native void getMfd(CPointer pGeom, CPointer[] mfd) throws FlNativeException;
    private native double getMinCoord(CPointer hGeo, int dir) throws FlNativeException;
    private native double getMaxCoord(CPointer hGeo, int dir) throws FlNativeException;
    /**
     * Fills hAss from hGeo; fetchGeomAssoc ignores the returned int.
     */
    private native int getGeomAssoc(CPointer hGeo, CPointer hAss)
        throws FlNativeException;
    /**
     * Returns 1 when association data exists, which is the value hasAssoc tests for.
     */
    private native int gotGeomAssoc(CPointer hGeo)
        throws FlNativeException;
    private native void setGeomAssoc(CPointer hGeo, CPointer hAss)
        throws FlNativeException;
    private native void clearGeomAssoc(CPointer hGeo)
        throws FlNativeException;
    private native boolean checkAssocCompat(CPointer hGeo, CPointer hAss)
        throws FlNativeException;
    private static native void updateExtAssoc(CPointer[] geoms, CPointer[] others)
        throws FlNativeException;

    private native void getRenderingMesh(CPointer cp, CPointer cp_mesh, int nr, int er, int tol) throws FlException;
    
    private native void initProxy(CPointer cp, CPointer cpProxy) throws FlNativeException;
    private native void updateFromProxy(CPointer cp, CPointer cpProxy) throws FlNativeException;

    /**
     * A coordinate of a primitive given as an expression; Tetrahedron and Hexahedron keep one per
     * corner coordinate in their stream.
     */
    public static class Expression implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
    }
}
