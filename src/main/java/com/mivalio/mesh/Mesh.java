/*
 * Wraps a mesh that lives in native memory and is reached through the inherited cPointer. Most
 * instance methods forward that pointer to a private native method of the same name. Transforming
 * operations such as enrich, refine, init, convert and the element splitters build their result in
 * a new Mesh: they create a Mesh of the same space dimension, duplicate this native mesh into it,
 * and run the operation on the copy's pointer. Array getters first ask the native side for counts,
 * allocate Java arrays of that shape, and let the native code fill them. Serialization writes a
 * format tag and an FlVersion followed by the mesh data. When reading, the native workspace must
 * be initialised before any vertex or element data is stored.
 */
package com.mivalio.mesh;

import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom2;
import com.mivalio.geom.Geom3;
import com.mivalio.geom.GeomData;
import com.mivalio.gui.MapMeshParameters;
import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.jni.SerializableProxy;
import com.mivalio.server.FlRunnable;
import com.mivalio.util.CopyableObject;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlSerializable;
import com.mivalio.util.FlVersion;
import com.mivalio.util.Prop;
import com.mivalio.util.VSparseExch;
import com.mivalio.util.Vector2DblExch;
import com.mivalio.util.Vector2IntExch;
import com.mivalio.util.Vector3DblExch;
import com.mivalio.util.Vector3IntExch;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A Java handle to a native mesh held in cPointer. Getters size Java arrays from native counts and
 * let the native side fill them.
 */
public class Mesh extends FlNativeSerializable implements CopyableObject, FlSerializable, GeomData {
    /**
     * Kept fixed so that Java serialization accepts streams written by any build of this class
     * with the same value; changing it makes older streams fail to deserialize with
     * InvalidClassException.
     */
    static final long serialVersionUID = -7845728286558581334L;
    /**
     * Set only by readObject from the stream; meshes created in memory leave it null, and
     * getVersion then reports the current version instead.
     */
    private FlVersion version;

    /**
     * FlException from native access is logged and rethrown as IOException, because writeObject
     * may only throw IOException to the serialization machinery.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The current serialization format is always 2; the older branches are kept for reference.
        stream.writeInt(2);
        try {
            switch (2) {
                case 0:
                case 1:
                    // In these array layouts the space dimension follows the version, and a
                    // negative value means nothing more is written for the mesh.
                    stream.writeObject(FlVersion.currentVersion());
                    stream.writeInt(getSDim());
                    if (getSDim() >= 0) {
                        // writeUnshared emits each array as a new object instead of a back
                        // reference, so arrays that happen to be equal objects are still stored
                        // independently.
                        stream.writeUnshared(getP());
                        String[] types = getTypes();
                        stream.writeUnshared(types);
                        // For each element type name, its connectivity, parameters, geometric
                        // domain numbers and up/down data are written in that order.
                        for (int i = 0; i < types.length; i++) {
                            stream.writeUnshared(getElem(i));
                            stream.writeUnshared(getParam(i));
                            stream.writeUnshared(getGeomDom(i));
                            stream.writeUnshared(getUpDown(i));
                        }
                    }
                    break;
                case 2:
                    stream.writeObject(FlVersion.currentVersion());
                    // Layout 2 stores the native mesh in one piece through the inherited
                    // writeNativeData, instead of as separate Java arrays.
                    writeNativeData(stream);
                    break;
                default:
                    throw new IOException("Unsupported version.");
            }
            return;
        } catch (FlException e) {
            FlLogger.printStackTrace(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The leading int chooses the layout. The native workspace must be initialised through cPointer
     * before any setter writes vertices or elements into it.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // The tag selects the layout: 0 and 1 rebuild the mesh from Java arrays, and 2 hands the
        // stream to readNativeData.
        int flVersion = stream.readInt();
        try {
            switch (flVersion) {
                case 0:
                    this.version = (FlVersion) stream.readObject();
                    int sDim = stream.readInt();
                    // initWS1 creates the native workspace with the stored space dimension;
                    // setMeshVtx2 and setElem2 below write into it, so this call has to come
                    // first.
                    this.initWS1(this.cPointer, sDim);
                    if (sDim >= 0) {
                        this.setMeshVtx2((double[][]) stream.readUnshared());
                        String[] types = (String[]) stream.readUnshared();
                        for (int i = 0; i < types.length; i++) {
                            int[][] elem = (int[][]) stream.readUnshared();
                            double[][] param = (double[][]) stream.readUnshared();
                            int[] geomDom = (int[]) stream.readUnshared();
                            int[][] upDown = (int[][]) stream.readUnshared();
                            // One more object follows the four arrays of each type in this layout;
                            // it is read and dropped so that the next type starts at the right
                            // position.
                            stream.readUnshared();
                            this.setElem2(types[i], elem, param, geomDom, upDown);
                        }
                    }
                    // Only layout 0 merges the elements of the highest dimension after loading;
                    // layout 1 leaves the loaded types as they are.
                    this.mergeMaxDimElem2();
                    break;
                case 1:
                    this.version = (FlVersion) stream.readObject();
                    int sDim1 = stream.readInt();
                    this.initWS1(this.cPointer, sDim1);
                    if (sDim1 >= 0) {
                        this.setMeshVtx2((double[][]) stream.readUnshared());
                        String[] types = (String[]) stream.readUnshared();
                        for (int i = 0; i < types.length; i++) {
                            int[][] elem = (int[][]) stream.readUnshared();
                            double[][] param = (double[][]) stream.readUnshared();
                            int[] geomDom = (int[]) stream.readUnshared();
                            int[][] upDown = (int[][]) stream.readUnshared();
                            stream.readUnshared();
                            this.setElem2(types[i], elem, param, geomDom, upDown);
                        }
                    }
                    break;
                case 2:
                    this.version = (FlVersion) stream.readObject();
                    // initWS takes no dimension here because the space dimension is part of the
                    // native data that readNativeData restores next.
                    this.initWS(this.cPointer);
                    readNativeData(stream);
                    break;
                default:
                    // Any other tag, including negative ones, stops deserialization and names the
                    // tag in the message.
                    throw new IOException("Unsupported version (" + flVersion + ").");
            }
            return;
        } catch (FlException e) {
            FlLogger.printStackTrace(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Creates an empty native workspace with no space dimension given; a mesh built this way may
     * report a negative dimension, which toString and the getters handle.
     */
    public Mesh() throws FlException {
        this.initWS(this.cPointer);
    }

    /**
     * Creates an empty native workspace fixed to the space dimension sDim.
     */
    public Mesh(int sDim) throws FlException {
        this.initWS1(this.cPointer, sDim);
    }

    /**
     * Reserves storage for nVert mesh vertices and then for nElem element types, passing nNodes[i]
     * for all four size arguments of type i. types and nNodes need at least nElem entries, else an
     * ArrayIndexOutOfBoundsException is thrown after the workspace already exists.
     */
    public Mesh(int sDim, int nElem, String[] types, int nVert, int[] nNodes) throws FlNativeException {
        this.initWS1(this.cPointer, sDim);
        this.allocateMeshVtx(this.cPointer, nVert);
        for (int i = 0; i < nElem; i++) {
            this.allocateElem(this.cPointer, types[i], nNodes[i], nNodes[i], nNodes[i], nNodes[i]);
        }
    }

    /**
     * Same as the shorter constructor, but the parameter, element dimension and up/down sizes of
     * type i come from nParam[i], nEdim[i] and nUpDown[i]; all five arrays need at least nElem
     * entries.
     */
    public Mesh(int sDim, int nElem, String[] types, int nVert, int[] nNodes, int[] nParam, int[] nEdim, int[] nUpDown)
            throws FlNativeException {
        this.initWS1(this.cPointer, sDim);
        this.allocateMeshVtx(this.cPointer, nVert);
        for (int i = 0; i < nElem; i++) {
            this.allocateElem(this.cPointer, types[i], nNodes[i], nParam[i], nEdim[i], nUpDown[i]);
        }
    }

    /**
     * The four exchange getters construct their exchange class from this mesh and the name str;
     * they differ only in the class returned.
     */
    public Vector2DblExch getVector2DblExch(String str) throws FlNativeException {
        return new Vector2DblExch(this, str);
    }

    public Vector3IntExch getVector3IntExch(String str) throws FlNativeException {
        return new Vector3IntExch(this, str);
    }

    public Vector3DblExch getVector3DblExch(String str) throws FlNativeException {
        return new Vector3DblExch(this, str);
    }

    public Vector2IntExch getVector2IntExch(String str) throws FlNativeException {
        return new Vector2IntExch(this, str);
    }

    /**
     * Creates a Mesh with the same space dimension, duplicates this native mesh into it, and
     * enriches the copy with prop. The result is the copy, not this mesh.
     */
    public Mesh enrich(Prop prop) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.enrich(mesh.cPointer, prop.getCPointer());
        return mesh;
    }

    /**
     * Runs the native delete on a duplicate, using both property sets; the copy is returned.
     */
    public Mesh del(Prop prop, Prop prop2) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.del(mesh.cPointer, prop.getCPointer(), prop2.getCPointer());
        return mesh;
    }

    /**
     * Removes unused domains from a duplicate and returns that duplicate.
     */
    public Mesh removeUnusedDom() throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.removeUnusedDom(mesh.cPointer);
        return mesh;
    }

    /**
     * Checks dimensions 0 up to sDim and returns true as soon as one domain has a zero entry in
     * meshedDomains. Example: a 2D mesh whose face domain 3 reports 0 gives true. When getNDom is
     * empty because sDim is negative, there is nothing to check and the result is false.
     */
    public boolean isPartialMesh() throws FlException {
        int[] nDomMesh = this.getNDom();
        for (int i = 0; i < nDomMesh.length; i++) {
            int[] meshedDom = this.meshedDomains(i, nDomMesh[i]);
            for (int i2 = 0; i2 < meshedDom.length; i2++) {
                if (meshedDom[i2] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false as soon as any domain of any dimension reports a positive meshed entry. A mesh
     * with no domains, or with all entries at zero, counts as empty.
     */
    public boolean isEmpty() throws FlException {
        int[] nDomMesh = this.getNDom();
        for (int i = 0; i < nDomMesh.length; i++) {
            int[] meshedDom = this.meshedDomains(i, nDomMesh[i]);
            for (int i2 = 0; i2 < meshedDom.length; i2++) {
                if (meshedDom[i2] > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Private forwarders used only by readObject to store loaded arrays in the native workspace.
     */
    private void setMeshVtx2(double[][] c) throws FlException {
        this.setMeshVtx(this.cPointer, c);
    }

    private void setElem2(String str, int[][] en, double[][] par, int[] gd, int[][] ud) throws FlException {
        this.setElem(this.cPointer, str, en, par, gd, ud);
    }

    private void mergeMaxDimElem2() throws FlException {
        this.mergeMaxDimElem(this.cPointer);
    }

    /**
     * Passes a null runnable to the four-argument init, so no run information object accompanies
     * the native call.
     */
    public Mesh init(Geom g, Prop kuprop, Prop geom2) throws FlException {
        return this.init(g, kuprop, geom2, null);
    }

    /**
     * Sweeps on a duplicate of this mesh. The runnable and the run information pointer derived
     * from it go to the native code along with the geometry and both property sets.
     */
    public Mesh initSweep(Geom g, Prop kuprop, Prop geom2, FlRunnable fRunnable) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.initSweep(mesh.cPointer, g.getCPointer(), kuprop.getCPointer(), geom2.getCPointer(), fRunnable, FlRunnable.getRunInfoCPtr(fRunnable));
        return mesh;
    }

    /**
     * Builds boundary layers on a duplicate and returns it; the argument handling matches
     * initSweep.
     */
    public Mesh initBndLayer(Geom g, Prop prop, Prop geom2, FlRunnable fRunnable) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.initBndLayer(mesh.cPointer, g.getCPointer(), prop.getCPointer(), geom2.getCPointer(), fRunnable, FlRunnable.getRunInfoCPtr(fRunnable));
        return mesh;
    }

    /**
     * The native call writes defaults into a fresh Prop, and the method then copies them into
     * blbnd. blbnd and blhminfact are stored as read; for blnlayers and blstretch only the first
     * entry is kept, or -1 when the vector is empty. Example: blnlayers {8} stores 8, while {}
     * stores -1.
     */
    public void getBndLayerDefaults(Geom g, HashMap blbnd) throws FlException {
        Prop kuprop = new Prop();
        this.getBndLayerDefaults(this.cPointer, g.getCPointer(), kuprop.getCPointer());
        blbnd.put("blbnd", kuprop.getVectorInt("blbnd"));
        blbnd.put("blhminfact", new Double(kuprop.getDouble("blhminfact")));
        int[] blnlayers = kuprop.getVectorInt("blnlayers");
        double[] blstretch = kuprop.getVectorDouble("blstretch");
        blbnd.put("blnlayers", new Integer(blnlayers.length > 0 ? blnlayers[0] : -1));
        blbnd.put("blstretch", new Double(blstretch.length > 0 ? blstretch[0] : -1.0));
    }

    /**
     * Creates a mapped mesh on a duplicate and returns it; the argument handling matches
     * initSweep.
     */
    public Mesh initMap(Geom g, Prop prop, Prop geom2, FlRunnable fRunnable) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.initMap(mesh.cPointer, g.getCPointer(), prop.getCPointer(), geom2.getCPointer(), fRunnable, FlRunnable.getRunInfoCPtr(fRunnable));
        return mesh;
    }

    /**
     * A null mapMeshParameters is replaced by an empty Prop, so the native call always gets a
     * property pointer. Results are written into geom2Prop and then copied into nedgelem.
     */
    public void getInitMapDefaults(Geom g, HashMap nedgelem, MapMeshParameters mapMeshParameters) throws FlException {
        Prop geom2Prop = new Prop();
        Prop mapProp = null;
        if (mapMeshParameters != null) {
            mapProp = mapMeshParameters.getProp();
        } else {
            mapProp = new Prop();
        }

        this.getInitMapDefaults(this.cPointer, g.getCPointer(), mapProp.getCPointer(), geom2Prop.getCPointer());
        nedgelem.put("nedgelem", geom2Prop.getVectorInt("nedgelem"));
        Vector3IntExch edgeGroups = geom2Prop.getVector3IntExch("edgegroups");
        // The edge groups are read as a table indexed by face and edge. It has one row per domain
        // of dimension 2 in g, and four entries per face.
        int nGeom = g.getNDom(2);
        int nEdges = 4;
        int[][][] out = new int[nGeom][nEdges][];
        int[] index = new int[2];
        for (int iGeom = 0; iGeom < nGeom; iGeom++) {
            index[0] = iGeom;
            for (int iEdge = 0; iEdge < nEdges; iEdge++) {
                index[1] = iEdge;
                // index is reused for every lookup and holds (face, edge), for example (2, 3) for
                // the last edge group of face 2.
                int[] xx = edgeGroups.getArr(index);
                out[iGeom][iEdge] = xx;
            }
        }
        nedgelem.put("edgegroups", out);
    }

    /**
     * Runs the native copy with geometry g, prop and support on a duplicate of this mesh and
     * returns the duplicate.
     */
    public Mesh copy(Geom g, Prop prop, Prop support) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.copy(mesh.cPointer, g.getCPointer(), prop.getCPointer(), support.getCPointer());
        return mesh;
    }

    /**
     * Output arrays are sized by the number of element types, as an upper bound. The native call
     * stores the number of filled entries in nCon[0], and only that many entries of itypes and
     * nelem are kept. Example: with 5 types and nCon[0] == 2, map gets two-element arrays. The
     * three scalar results are stored as Doubles.
     */
    public void getStatistics(int i, int[] doms, HashMap map) throws FlException {
        int nTypes = this.getNumTypes();
        int[] nCon = new int[1];
        int[] itypes = new int[nTypes];
        int[] nelem = new int[nTypes];
        double[] minqual = new double[1];
        double[] minvol = new double[1];
        double[] maxvol = new double[1];
        int nSize3 = doms.length;
        this.getStatistics(this.cPointer, i, doms, nSize3, nCon, itypes, nelem, minqual, minvol, maxvol);
        int[] outNelem = new int[nCon[0]];
        int[] outItypes = new int[nCon[0]];
        for (int outI = 0; outI < nCon[0]; ++outI) {
            outNelem[outI] = nelem[outI];
            outItypes[outI] = itypes[outI];
        }
        Double min = new Double(minqual[0]);
        Double minv = new Double(minvol[0]);
        Double maxv = new Double(maxvol[0]);
        map.put("itypes", outItypes);
        map.put("nelem", outNelem);
        map.put("minqual", min);
        map.put("minvol", minv);
        map.put("maxvol", maxv);
    }

    /**
     * Builds the mesh on a duplicate; the runnable may be null, as the three-argument init passes
     * it.
     */
    public Mesh init(Geom g, Prop prop2, Prop geom2, FlRunnable fRunnable) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.init(mesh.cPointer, g.getCPointer(), prop2.getCPointer(), geom2.getCPointer(), fRunnable, FlRunnable.getRunInfoCPtr(fRunnable));
        return mesh;
    }

    /**
     * Passes a null runnable to the four-argument refine.
     */
    public Mesh refine(Geom g, Prop prop, Prop prop2) throws FlException {
        return this.refine(g, prop, prop2, null);
    }

    /**
     * Runs the native Delaunay step with pts and slerp on a duplicate of this mesh and returns the
     * duplicate.
     */
    public Mesh delaunay(double[][] pts, int[][] slerp) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.delaunay(mesh.cPointer, pts, slerp);
        return mesh;
    }

    /**
     * Coordinates are stored by rows, so points.length is the space dimension and columns are
     * points. Without cornerCoords the plain native search runs. With cornerCoords it must have
     * edim + 1 rows and as many columns as matchPts. Example: in 3D, 100 search points need
     * cornerCoords of 4 rows by 100 columns before tsearchcoord is called.
     */
    public static double[] tsearch(double[][] points, int[][] baryCoords, double[][] matchPts, double[][] cornerCoords, boolean sequential) throws FlException {
        int edim = points.length;
        if (edim != 2 && edim != 3) {
            throw new FlException("tsearch only defined for 2D or 3D.");
        } else if (matchPts.length != edim) {
            throw new FlException("Input must have the same dimension.");
        } else if (cornerCoords == null) {
            return tsearch(edim, points, baryCoords, matchPts, sequential);
        } else if (cornerCoords.length != edim + 1) {
            throw new FlException("Dimension of coordinate array must match search point dimension.");
        } else if (cornerCoords[0].length != matchPts[0].length) {
            throw new FlException("Coordinate array must match number of search points.");
        } else {
            return tsearchcoord(edim, points, baryCoords, matchPts, cornerCoords, sequential);
        }
    }

    /**
     * Uses the same shape checks as tsearch, except that cornerCoords is required here: it is
     * dereferenced without a null check.
     */
    public static double[] griddata(double[][] points, double[][] matchPts, int[][] baryCoords, boolean extrapolate, boolean allowMissingPoints, double[] matchSoln, double[][] cornerCoords) throws FlException {
        int edim = points.length;
        if (edim != 2 && edim != 3) {
            throw new FlException("griddata only defined for 2D or 3D.");
        } else if (matchPts.length != edim) {
            throw new FlException("Input must have the same dimension.");
        } else if (cornerCoords.length != edim + 1) {
            throw new FlException("Dimension of coordinate array must match search point dimension.");
        } else if (cornerCoords[0].length != matchPts[0].length) {
            throw new FlException("Coordinate array must match number of search points.");
        } else {
            return griddata(edim, points, matchPts, baryCoords, extrapolate, allowMissingPoints, matchSoln, cornerCoords);
        }
    }

    /**
     * Refines a duplicate with the runnable and its run information pointer and returns it.
     */
    public Mesh refine(Geom g, Prop prop, Prop prop2, FlRunnable fRunnable) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.refine(mesh.cPointer, g.getCPointer(), prop.getCPointer(), prop2.getCPointer(), fRunnable, FlRunnable.getRunInfoCPtr(fRunnable));
        return mesh;
    }

    /**
     * Creates an empty Geom3 with the type and assembly flag of g, and an empty 3D Mesh. The
     * native call fills both from this mesh and g. The result array holds the geometry at index 0
     * and the mesh at index 1.
     */
    public Object[] embed(Geom2 g, Prop prop) throws FlException {
        Object[] ret = new Object[2];
        Geom3 g3 = new Geom3(g.getType(), true, g.isAssembly());
        Mesh m = new Mesh(3);
        this.embed(this.getCPointer(), m.getCPointer(), g.getCPointer(), g3.getCPointer(), prop.getCPointer());
        ret[0] = g3;
        ret[1] = m;
        return ret;
    }

    /**
     * Returns the native integer defaults for extrusion; the prop pointer is passed to the native
     * call with this mesh's pointer.
     */
    public int[] getExtrudeDefaults(Prop kuprop) throws FlException {
        return this.getExtrudeDefaults(this.getCPointer(), kuprop.getCPointer());
    }

    /**
     * Embeds into 3D with an empty Prop first, then extrudes the embedded mesh and geometry in
     * place. The returned pair has the same layout as embed's.
     */
    public Object[] extrude(Geom2 g, Prop kuprop) throws FlException {
        Object[] emb = this.embed(g, new Prop());
        Object[] ret = new Object[2];
        Geom3 g3 = (Geom3) emb[0];
        Mesh m = (Mesh) emb[1];
        this.extrude(m.getCPointer(), g3.getCPointer(), kuprop.getCPointer());
        ret[0] = g3;
        ret[1] = m;
        return ret;
    }

    /**
     * Returns the native default for revolution; the prop pointer is passed to the native call
     * with this mesh's pointer.
     */
    public int getRevolveDefaults(Prop kuprop) throws FlException {
        return this.getRevolveDefaults(this.getCPointer(), kuprop.getCPointer());
    }

    /**
     * Before revolving, rejects geometry that lies on both sides of the axis. The check is skipped
     * when g has no edges or revaxis is not a 2 by 2 array.
     */
    public Object[] revolve(Geom2 g, Prop prop) throws FlException {
        int nEdg = g.getNumEdg();
        if (nEdg > 0) {
            prop.check("revaxis");
            // Column 0 holds a point on the axis (x, y) and column 1 its direction (dx, dy); the
            // default is the y axis through the origin.
            double[][] axis = new double[][]{{0.0, 0.0}, {0.0, 1.0}};
            if (prop.got("revaxis")) {
                axis = prop.getArray2DDouble("revaxis");
            }
            boolean ok = axis.length == 2;
            for (int i = 0; i < axis.length; ++i) {
                ok = ok && axis[i].length == 2;
            }
            if (ok) {
                double[][] vtxCoord = g.getVtxCoord();
                int[][] edgVtx = g.getEdgVtx();
                // (aX, aY) = (-dy, dx) is normal to the axis, so span is a signed distance scaled
                // by the direction's length. With the default axis, span = -x.
                double aX = -axis[1][1];
                double aY = axis[0][1];
                double min = Double.POSITIVE_INFINITY;
                double max = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < nEdg; ++i) {
                    for (int j = 0; j < 2; ++j) {
                        // The test uses the end vertices of the edges. Example with the default
                        // axis: vertices at x = -1 and x = 2 give spans 1 and -2, which exceed the
                        // tolerance on both sides and throw.
                        double span = aX * (vtxCoord[0][edgVtx[j][i]] - axis[0][0]) + aY * (vtxCoord[1][edgVtx[j][i]] - axis[1][0]);
                        min = Math.min(span, min);
                        max = Math.max(span, max);
                    }
                }
                // Vertices within gTol of the axis do not count as crossing, so geometry that
                // touches the axis passes.
                double gTol = g.getGTol() * g.getGScale();
                if (min < -gTol && max > gTol) {
                    throw new FlException("Geometry_to_revolve_may_not_cross_axis_of_revolution");
                }
            }
        }
        // The revolution itself works like extrude: embed with an empty Prop, then revolve the
        // embedded mesh and geometry in place.
        Object[] emb = this.embed(g, new Prop());
        Object[] ret = new Object[2];
        Geom3 g3 = (Geom3) emb[0];
        Mesh m = (Mesh) emb[1];
        this.revolve(m.getCPointer(), g3.getCPointer(), prop.getCPointer());
        ret[0] = g3;
        ret[1] = m;
        return ret;
    }

    /**
     * The array holds one volume per element of full dimension, ordered by type and then by
     * element within a type. Example: a 2D mesh with 10 triangles at type 0, edges at type 1, and
     * 4 quads at type 2 gives 14 entries, triangles first.
     */
    public double[] getVolume() throws FlException {
        double[] vols = new double[this.getNumElemEdim(this.getSDim())];
        int nTypes = this.getNumTypes();
        int offs = 0;
        for (int type = 0; type < nTypes; ++type) {
            if (this.getEDim(type) == this.getSDim()) {
                int ndata = this.getNumElem(type);
                double[] data = this.getElemVolume(type);
                // offs advances by each copied block, so the blocks are placed one after another
                // in the order the types are visited.
                System.arraycopy(data, 0, vols, offs, ndata);
                offs += ndata;
            }
        }
        return vols;
    }

    /**
     * Sizes the array from the element count of one type and lets the native code fill it.
     */
    private double[] getElemVolume(int type) throws FlException {
        double[] vol = new double[this.getNumElem(type)];
        this.getVolume(this.cPointer, vol, type);
        return vol;
    }

    /**
     * Computes quality only for elements whose dimension equals the space dimension.
     */
    public double[] calcQual() throws FlException {
        return this.calcQualDim(this.getSDim());
    }

    /**
     * Concatenates the per-type quality arrays in type order, for types of dimension dim only; the
     * layout is the same as in getVolume.
     */
    private double[] calcQualDim(int dim) throws FlException {
        double[] qual = new double[this.getNumElemEdim(dim)];
        int nTypes = this.getNumTypes();
        int offs = 0;
        for (int type = 0; type < nTypes; ++type) {
            if (this.getEDim(type) == dim) {
                int ndata = this.getNumElem(type);
                double[] data = this.calcElemQual(type);
                System.arraycopy(data, 0, qual, offs, ndata);
                offs += ndata;
            }
        }
        return qual;
    }

    /**
     * Sizes the array from the element count of one type and lets the native code fill it.
     */
    private double[] calcElemQual(int type) throws FlException {
        double[] qual = new double[this.getNumElem(type)];
        this.calcQual(this.cPointer, qual, type);
        return qual;
    }

    /**
     * Improves quality on a duplicate and returns it.
     */
    public Mesh improveQual(Prop prop) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.improveQual(mesh.cPointer, prop.getCPointer());
        return mesh;
    }

    /**
     * Splits quads into triangles on a duplicate; a null geometry pointer is passed because no
     * geometry is given.
     */
    public Mesh quad2Tri(Prop prop) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.quad2Tri(mesh.cPointer, prop.getCPointer(), CPointer.getNullCPointer());
        return mesh;
    }

    /**
     * Same as the overload above, but passes g to the native split.
     */
    public Mesh quad2Tri(Prop prop, Geom g) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.quad2Tri(mesh.cPointer, prop.getCPointer(), g.getCPointer());
        return mesh;
    }

    /**
     * Splits hexahedra into tetrahedra on a duplicate; a null geometry pointer is passed because
     * no geometry is given.
     */
    public Mesh hex2Tet(Prop prop) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.hex2Tet(mesh.cPointer, prop.getCPointer(), CPointer.getNullCPointer());
        return mesh;
    }

    /**
     * Same as the overload above, but passes g to the native split.
     */
    public Mesh hex2Tet(Prop prop, Geom g) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.hex2Tet(mesh.cPointer, prop.getCPointer(), g.getCPointer());
        return mesh;
    }

    /**
     * Splits prisms into tetrahedra on a duplicate and returns it.
     */
    public Mesh prism2Tet(Prop prop) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.prism2Tet(mesh.cPointer, prop.getCPointer());
        return mesh;
    }

    /**
     * Converts a duplicate using both property sets and g, then returns the duplicate.
     */
    public Mesh convert(Prop prop, Prop geomProp, Geom g) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.convert(mesh.cPointer, prop.getCPointer(), geomProp.getCPointer(), g.getCPointer());
        return mesh;
    }

    /**
     * Same as the overload above, but passes a null geometry pointer.
     */
    public Mesh convert(Prop prop, Prop geomProp) throws FlException {
        Mesh mesh = new Mesh(this.getSDim());
        this.duplicate(this.cPointer, mesh.cPointer);
        this.convert(mesh.cPointer, prop.getCPointer(), geomProp.getCPointer(), CPointer.getNullCPointer());
        return mesh;
    }

    public Geom toGeom(int tolType) throws FlException {
        // The geometry is created empty with the same space dimension (type -1: not yet known), and
        // the native call fills it using the tolerance type.
        Geom g = Geom.getBaseInstance(this.getSDim(), -1);
        this.toGeom(cPointer, tolType, g.getCPointer());
        return g;
    }

    /**
     * Counts elements by element dimension and shape, then prints a layout chosen by the space
     * dimension. A native failure adds an error line instead of throwing, so toString itself does
     * not throw FlException.
     */
    public String toString() {
        String str = "";
        try {
            int dim = this.getSDim();
            if (dim == 0) {
                str += "0D ";
            } else if (dim == 1) {
                str += "1D ";
            } else if (dim == 2) {
                str += "2D ";
            } else if (dim == 3) {
                str += "3D ";
            } else {
                // Dimensions outside 0 to 3, such as a workspace created without a dimension, end
                // the text here.
                str += "Space dimension not specified.\n";
                return str;
            }
            str += "Mesh object\n";
            str += "Mesh vertices:        " + this.getNumMeshVtx() + "\n";
            int nVertices = 0;
            int nEdgeElements = 0;
            int nBndTriElements = 0;
            int nBndQuadElements = 0;
            int nTriElements = 0;
            int nHexElements = 0;
            int nPrismElements = 0;
            for (int i = 0; i < this.getNumTypes(); ++i) {
                if (this.getEDim(i) == 0) {
                    nVertices += this.getNumElem(i);
                } else if (this.getEDim(i) == 1) {
                    nEdgeElements += this.getNumElem(i);
                } else if (this.getEDim(i) == 2) {
                    // Element types of dimension 2 or 3 that are neither simplex, block nor prism
                    // are not counted in any shape line.
                    if (this.isSimplexElem(i)) {
                        nBndTriElements += this.getNumElem(i);
                    } else if (this.isBlockElem(i)) {
                        nBndQuadElements += this.getNumElem(i);
                    }
                } else if (this.getEDim(i) == 3) {
                    if (this.isSimplexElem(i)) {
                        // nTriElements counts simplex elements of dimension 3 and is printed as
                        // the tetrahedral count.
                        nTriElements += this.getNumElem(i);
                    } else if (this.isBlockElem(i)) {
                        nHexElements += this.getNumElem(i);
                    } else if (this.isPrismElem(i)) {
                        nPrismElements += this.getNumElem(i);
                    }
                }
            }
            if (dim == 0) {
                str += "Elements:             " + nVertices;
            } else if (dim == 1) {
                // The role of each count depends on the space dimension: in 1D vertex elements are
                // boundary elements, in 2D edges are, and in 3D elements of dimension 2 are.
                str += "Boundary elements:    " + nVertices + "\n";
                str += "Elements:             " + nEdgeElements;
            } else if (dim == 2) {
                str += "Vertex elements:      " + nVertices + "\n";
                str += "Boundary elements:    " + nEdgeElements + "\n";
                str += "Elements:             " + (nBndTriElements + nBndQuadElements) + "\n";
                str += "  Triangular:         " + nBndTriElements + "\n";
                str += "  Quadrilateral:      " + nBndQuadElements;
            } else {
                str += "Vertex elements:      " + nVertices + "\n";
                str += "Edge elements:        " + nEdgeElements + "\n";
                str += "Boundary elements:    " + (nBndTriElements + nBndQuadElements) + "\n";
                str += "  Triangular:         " + nBndTriElements + "\n";
                str += "  Quadrilateral:      " + nBndQuadElements + "\n";
                str += "Elements:             " + (nTriElements + nHexElements + nPrismElements) + "\n";
                str += "  Tetrahedral:        " + nTriElements + "\n";
                str += "  Prism:              " + nPrismElements + "\n";
                str += "  Hexahedral:         " + nHexElements;
            }
        } catch (FlException failure) {
            str += "Error: corrupt object\n";
        }
        return str;
    }

    /**
     * Static: no mesh instance is needed. str names an element type and order is passed as given.
     */
    public static double[][] getGp(String str, int order) throws FlException {
        return getGpNative(str, order);
    }

    /**
     * Static companion of getGp with the same arguments.
     */
    public static double[] getGpW(String str, int order) throws FlException {
        return getGpWNative(str, order);
    }

    /**
     * A native failure yields an empty array instead of an exception, so callers cannot tell a
     * failure from a case with no parameters.
     */
    public static String[] getHautoParams(int hauto, int autoDim) {
        String[] params = new String[0];
        try {
            return getHautoParamsNative(hauto, autoDim);
        } catch (FlNativeException excp) {
            return params;
        }
    }

    /**
     * Meshes that were not deserialized report the current version.
     */
    public FlVersion getVersion() {
        return this.version == null ? FlVersion.currentVersion() : this.version;
    }

    public int getSDim() throws FlException {
        return this.getSdim(this.cPointer);
    }

    /**
     * Returns one entry per dimension from 0 to sDim, giving the domain count of that dimension.
     * Example: a 3D mesh gives 4 entries. A negative sDim such as -1 gives an empty array.
     */
    public int[] getNDom() throws FlException {
        int nd = this.getSDim();
        int[] nDom = new int[nd + 1];
        for (int n = 0; n <= nd; ++n) {
            nDom[n] = this.getNDom(n);
        }
        return nDom;
    }

    public int getNDom(int dim) throws FlException {
        return this.getNDom(this.getCPointer(), dim);
    }

    /**
     * Returns the fixed value 1.
     */
    public int getNumParts() {
        return 1;
    }

    /**
     * Returns the highest dimension with at least one domain, or -1 when there is none. Example:
     * nDom {8, 12, 6, 0} gives 2.
     */
    public int getObjectType() throws FlException {
        int[] nDom = this.getNDom();
        int type = nDom.length - 1;
        while (type >= 0 && nDom[type] == 0) {
            --type;
        }
        return type;
    }

    /**
     * The arrays are sized by the number of domains of dimension sDim - 1, with two rows that the
     * native code fills.
     */
    public int[][] getUpDown() throws FlException {
        int nDim = this.getSDim();
        int nBnd = this.getNDom(nDim - 1);
        int[][] upDown = new int[2][nBnd];
        this.getBndUpDown(this.getCPointer(), upDown);
        return upDown;
    }

    /**
     * Vertex-domain coordinates: sDim rows, one column per domain of dimension 0.
     */
    public double[][] getVtxCoord() throws FlException {
        int nv = this.getNDom(0);
        double[][] vtxCoord = new double[this.getSDim()][nv];
        this.getVtxCoord(this.cPointer, vtxCoord);
        return vtxCoord;
    }

    public int getNumTypes() throws FlException {
        return this.getNumTypes(this.cPointer);
    }

    public String[] getTypes() throws FlException {
        return this.getTypes(this.cPointer);
    }

    public int getNumVertices(int i) throws FlException {
        return this.getNumVertices(this.cPointer, i);
    }

    public int getNumNodes(int i) throws FlException {
        return this.getNumNodes(this.cPointer, i);
    }

    public int getEDim(int i) throws FlException {
        return this.getEDim(this.cPointer, i);
    }

    public int getNumMeshVtx() throws FlException {
        return this.getNumMeshVtx(this.cPointer);
    }

    public int getNumElem(int i) throws FlException {
        return this.getNumElem(this.cPointer, i);
    }

    /**
     * Adds up element counts over all types of element dimension selEdim.
     */
    public int getNumElemEdim(int selEdim) throws FlException {
        int nt = this.getNumTypes();
        int nElem = 0;
        for (int i = 0; i < nt; ++i) {
            if (this.getEDim(i) == selEdim) {
                nElem += this.getNumElem(i);
            }
        }
        return nElem;
    }

    /**
     * Matches types by element dimension and getNumVertices, not getNumNodes, and sums their
     * element counts.
     */
    public int getNumElemNumNodes(int selDim, int numNodes) throws FlException {
        int nElem = 0;
        int nt = this.getNumTypes();
        for (int i = 0; i < nt; ++i) {
            if (this.getEDim(i) == selDim && this.getNumVertices(i) == numNodes) {
                nElem += this.getNumElem(i);
            }
        }
        return nElem;
    }

    public int getNumDom(int selDim) throws FlException {
        return this.getNumDom(this.cPointer, selDim);
    }

    public int getNumParam(int i) throws FlException {
        return this.getNumParam(this.cPointer, i);
    }

    public int getNumUpDown(int i) throws FlException {
        return this.getNumUpDown(this.cPointer, i);
    }

    /**
     * A negative space dimension gives zero rows, so the array is empty instead of causing a
     * NegativeArraySizeException.
     */
    public float[][] getMeshVtx() throws FlException {
        int nMV = this.getNumMeshVtx();
        int spaceDim = 0;
        if (this.getSDim() >= 0) {
            spaceDim = this.getSDim();
        }
        float[][] mv = new float[spaceDim][nMV];
        this.getMeshVtx(this.cPointer, mv);
        return mv;
    }

    /**
     * Holds 2 * sDim values; the native code sets the order of the entries.
     */
    public double[] getBounds() throws FlException {
        double[] bnds = new double[this.getSDim() * 2];
        this.getBounds(this.cPointer, bnds);
        return bnds;
    }

    /**
     * One row per node and one column per element, so el[n][e] is node n of element e.
     */
    public int[][] getElem(int i) throws FlException {
        int k = this.getNumElem(i);
        int k2 = this.getNumNodes(i);
        int[][] el = new int[k2][k];
        this.getElem(this.cPointer, el, i);
        return el;
    }

    /**
     * Rows are nodes times element dimension; the column count comes from getNumParam(i).
     */
    public double[][] getParam(int i) throws FlException {
        int nParam = this.getNumNodes(i) * this.getEDim(i);
        int nElem = this.getNumParam(i);
        double[][] param = new double[nParam][nElem];
        this.getParam(this.cPointer, param, i);
        return param;
    }

    /**
     * Sized by getNumDom called with the type index i.
     */
    public int[] getGeomDom(int i) throws FlException {
        int nElem = this.getNumDom(i);
        int[] geomDom = new int[nElem];
        this.getGeomDom(this.cPointer, geomDom, i);
        return geomDom;
    }

    /**
     * Two rows, one column per up/down entry reported for type i.
     */
    public int[][] getUpDown(int i) throws FlException {
        int nElems = this.getNumUpDown(i);
        int[][] up_down = new int[2][nElems];
        this.getUpDown(this.cPointer, up_down, i);
        return up_down;
    }

    /**
     * Same shape rules as getMeshVtx, but in double precision and filled by the native getP.
     */
    public double[][] getP() throws FlException {
        int nMV = this.getNumMeshVtx();
        int spaceDim = 0;
        if (this.getSDim() >= 0) {
            spaceDim = this.getSDim();
        }
        double[][] mv = new double[spaceDim][nMV];
        this.getP(this.cPointer, mv);
        return mv;
    }

    /**
     * entityIndices must have exactly two rows; the native code writes the adjacency into a new
     * Prop, which is returned.
     */
    public Prop adj(int[][] entityIndices) throws FlException {
        if (entityIndices.length != 2) {
            throw new FlException("Odp_vector_of_illegal_size");
        }
        Prop prop = new Prop();
        this.adj(this.getCPointer(), entityIndices, prop.getCPointer());
        return prop;
    }

    public boolean isSimplexElem(int i) throws FlException {
        return this.isSimplexElem(this.getCPointer(), i);
    }

    public boolean isBlockElem(int i) throws FlException {
        return this.isBlockElem(this.getCPointer(), i);
    }

    public boolean isPrismElem(int i) throws FlException {
        return this.isPrismElem(this.getCPointer(), i);
    }

    public int getElemOrder(int i) throws FlException {
        return this.getElemOrder(this.cPointer, i);
    }

    public void checkAgainstGeom(Geom g) throws FlException {
        this.checkAgainstGeom(this.cPointer, g.getCPointer());
    }

    /**
     * Compares only the space dimension and the domain count per dimension; elements and
     * coordinates are not compared.
     */
    public void checkAgainstMesh(Mesh baseMesh) throws FlException {
        if (this.getSDim() != baseMesh.getSDim()) {
            FlException failure = new FlException("Meshes_not_compatible");
            failure.addMessage("Space dimensions differ.");
            throw failure;
        }
        if (!Arrays.equals(this.getNDom(), baseMesh.getNDom())) {
            FlException failure = new FlException("Meshes_not_compatible");
            failure.addMessage("Number of domains differ.");
            throw failure;
        }
    }

    public void checkValidMesh() throws FlException {
        this.checkValidMesh(this.cPointer);
    }

    /**
     * Passes a null geometry pointer, so the mesh is checked without a geometry.
     */
    public void checkValid() throws FlException {
        this.checkValid(this.cPointer, CPointer.getNullCPointer());
    }

    public void checkValid(Geom geom) throws FlException {
        this.checkValid(this.cPointer, geom.getCPointer());
    }

    /**
     * Returns this same instance, so the caller shares the native mesh instead of getting a copy.
     */
    public CopyableObject getObjectCopy() throws FlException {
        return this;
    }

    /**
     * Releases the native workspace at ptr through cleanupWS.
     */
    protected void cleanup(CPointer ptr) throws FlNativeException {
        this.cleanupWS(ptr);
    }

    /**
     * Native failures during cleanup are ignored.
     */
    public void collect() {
        try {
            this.cleanup(this.getCPointer());
        } catch (FlNativeException e) {
        }

    }

    public String getClassName() {
        return "mesh object";
    }

    /**
     * Returns the single class name as a one-row char array.
     */
    public char[][] getMatlabClass() {
        return new char[][]{"femmesh".toCharArray()};
    }

    /**
     * Snap points are the coordinates of the vertex domains.
     */
    public double[][] getSnapPoints() throws FlException {
        return this.getVtxCoord();
    }

    /**
     * Asks for adjacency from dimension 1 to dimension 0 and reads the sparse result: idx[0] is
     * the edge, idx[1] the vertex, and the value picks the row. Value 1 puts the vertex in row 0,
     * value 2 puts it in both rows, and any other value puts it in row 1. Example: for edge 4,
     * entries (3, value 1) and (9, value -1) give edgVtx[0][4] = 3 and edgVtx[1][4] = 9.
     */
    public int[][] getEdgVtx() throws FlException {
        int[][] iidx = new int[][]{{1}, {0}};
        Prop prop = this.adj(iidx);
        VSparseExch vsparse = prop.getVSparse("adj");
        int[][] idx = vsparse.getIdx(0);
        double[] real = vsparse.getReal(0);
        int[][] edgVtx = new int[2][this.getNDom()[1]];
        for (int i = 0; i < real.length; ++i) {
            if (real[i] == 2.0) {
                edgVtx[0][idx[0][i]] = idx[1][i];
                edgVtx[1][idx[0][i]] = idx[1][i];
            } else {
                int ind = real[i] == 1.0 ? 0 : 1;
                edgVtx[ind][idx[0][i]] = idx[1][i];
            }
        }
        return edgVtx;
    }

    public boolean isGeom() {
        return false;
    }

    /**
     * Returns this mesh unchanged; the tolerance and dimension arguments are not read.
     */
    public Mesh getRenderingMesh(int tolInt, int tolType, int tolCondenceLevel, int spaceDim) {
        return this;
    }

    /**
     * Entries start at zero, so domains the native call does not set count as unmeshed in
     * isPartialMesh and isEmpty.
     */
    public int[] meshedDomains(int selDim, int nDom) throws FlNativeException {
        int[] out = new int[nDom];
        for (int k = 0; k < nDom; ++k) {
            out[k] = 0;
        }
        this.meshedDomains(this.cPointer, selDim, nDom, out);
        return out;
    }

    public boolean enrichedDom(int dim) throws FlNativeException {
        return this.enrichedDom(this.getCPointer(), dim);
    }

    public boolean enrichedUpDown(int type) throws FlNativeException {
        return this.enrichedUpDown(this.getCPointer(), type);
    }

    public boolean enrichedParam(int type) throws FlNativeException {
        return this.enrichedParam(this.getCPointer(), type);
    }

    /**
     * Stops at the first type that fails. Every type needs enrichedDom, types of dimension sDim -
     * 1 also need up/down data, and types of dimension 1 to sDim - 1 also need parameters. Example
     * in 3D: a triangle type needs all three, while a tetrahedron type needs only enrichedDom.
     * With no types the result is true.
     */
    public boolean hasParametrization() throws FlException {
        boolean ok = true;
        int ntypes = this.getNumTypes();
        int sdim = this.getSDim();
        for (int i = 0; i < ntypes; ++i) {
            if (!this.enrichedDom(i)) {
                ok = false;
                break;
            }
            if (this.getEDim(i) == sdim - 1 && !this.enrichedUpDown(i)) {
                ok = false;
                break;
            }
            if (1 <= this.getEDim(i) && this.getEDim(i) < sdim && !this.enrichedParam(i)) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    public int[][] getShape(int selDim, int selDom) throws FlException {
        // The native shape data is a flat list of segments separated by -1.
        int[] shapeRaw = this.getShape(this.getCPointer(), selDim, selDom);
        // The first pass records the length of each non-empty segment. The second pass copies each
        // segment out of shapeRaw.
        FlIntList shape = new FlIntList();
        int len = 0;
        for (int i = 0; i < shapeRaw.length; ++i) {
            if (shapeRaw[i] == -1) {
                if (len > 0) {
                    shape.add(len);
                }

                len = 0;
            } else {
                ++len;
            }
        }
        if (len > 0) {
            shape.add(len);
        }

        // Returns null when the raw data has no entries other than -1.
        if (shape.size() == 0) {
            return null;
        } else {
            int[][] out = new int[shape.size()][];
            int pos = 0;
            for (int i = 0; i < shape.size(); ++i) {
                out[i] = new int[shape.get(i)];
                // Example: raw {4, 5, -1, 6, 7, 8, -1} gives segment lengths 2 and 3, and the
                // result is {{4, 5}, {6, 7, 8}}.
                System.arraycopy(shapeRaw, pos, out[i], 0, shape.get(i));
                // Moves past the segment just copied and the separator after it.
                pos += shape.get(i) + 1;
            }
            return out;
        }
    }

    /**
     * Passes this mesh's pointer and the proxy's pointer to the native proxy setup.
     */
    public void initProxy(SerializableProxy proxy) throws FlNativeException {
        this.initProxy(this.getCPointer(), proxy.getCPointer());
    }

    /**
     * Passes this mesh's pointer and the proxy's pointer to the native update.
     */
    public void updateFromProxy(SerializableProxy proxy) throws FlNativeException {
        this.updateFromProxy(this.getCPointer(), proxy.getCPointer());
    }

    /**
     * The instance natives take a native mesh pointer first; the Java wrappers pass either
     * this.cPointer or the pointer of a fresh copy.
     */
    private native void initWS(CPointer ptr) throws FlNativeException;

    private native void initWS1(CPointer ptr, int sDim) throws FlNativeException;

    private native void allocateMeshVtx(CPointer ptr, int nVert) throws FlNativeException;

    private native void allocateElem(CPointer ptr, String type, int nNodes, int nParam, int nEdim, int nUpDown) throws FlNativeException;

    private native void enrich(CPointer ptr, CPointer propPtr) throws FlNativeException;

    private native void del(CPointer ptr, CPointer propPtr, CPointer prop2Ptr) throws FlNativeException;

    private native void removeUnusedDom(CPointer ptr) throws FlNativeException;

    /**
     * Copies the mesh at srcPtr into dstPtr; the transforming methods call it before operating on
     * dstPtr.
     */
    private native void duplicate(CPointer srcPtr, CPointer dstPtr) throws FlNativeException;

    private native void init(CPointer ptr, CPointer geomPtr, CPointer propPtr, CPointer prop2Ptr, FlRunnable runnable, CPointer runInfoPtr) throws FlNativeException;

    private native void initSweep(CPointer ptr, CPointer geomPtr, CPointer propPtr, CPointer prop2Ptr, FlRunnable runnable, CPointer runInfoPtr) throws FlNativeException;

    private native void initBndLayer(CPointer ptr, CPointer geomPtr, CPointer propPtr, CPointer prop2Ptr, FlRunnable runnable, CPointer runInfoPtr) throws FlNativeException;

    private native void getBndLayerDefaults(CPointer ptr, CPointer geomPtr, CPointer outPropPtr) throws FlNativeException;

    private native void initMap(CPointer ptr, CPointer geomPtr, CPointer propPtr, CPointer prop2Ptr, FlRunnable runnable, CPointer runInfoPtr) throws FlNativeException;

    private native void getInitMapDefaults(CPointer ptr, CPointer geomPtr, CPointer mapPropPtr, CPointer outPropPtr) throws FlNativeException;

    private native void copy(CPointer ptr, CPointer geomPtr, CPointer propPtr, CPointer prop2Ptr) throws FlNativeException;

    /**
     * nTypesOut, itypes, nelem, minqual, minvol and maxvol are output arrays the native code
     * writes into; getStatistics trims itypes and nelem using nTypesOut[0].
     */
    private native void getStatistics(CPointer ptr, int dim, int[] doms, int nDoms, int[] nTypesOut, int[] itypes, int[] nelem, double[] minqual, double[] minvol, double[] maxvol) throws FlNativeException;

    private native void delaunay(CPointer ptr, double[][] pts, int[][] elems) throws FlNativeException;

    /**
     * These search and interpolation natives are public, so callers can reach them without the
     * shape checks in the wrappers of the same names.
     */
    public static native double[] tsearch(int edim, double[][] points, int[][] baryCoords, double[][] matchPts, boolean sequential) throws FlNativeException;

    public static native double[] tsearchcoord(int edim, double[][] points, int[][] baryCoords, double[][] matchPts, double[][] cornerCoords, boolean sequential) throws FlNativeException;

    public static native double[] griddata(int edim, double[][] points, double[][] matchPts, int[][] baryCoords, boolean extrapolate, boolean allowMissingPoints, double[] matchSoln, double[][] cornerCoords) throws FlNativeException;

    private native void refine(CPointer ptr, CPointer geomPtr, CPointer propPtr, CPointer prop2Ptr, FlRunnable runnable, CPointer runInfoPtr) throws FlNativeException;

    private native void embed(CPointer ptr, CPointer meshPtr, CPointer geomPtr, CPointer geom3Ptr, CPointer propPtr) throws FlNativeException;

    private native int[] getExtrudeDefaults(CPointer ptr, CPointer propPtr) throws FlNativeException;

    private native void extrude(CPointer meshPtr, CPointer geomPtr, CPointer propPtr) throws FlNativeException;

    private native int getRevolveDefaults(CPointer ptr, CPointer propPtr) throws FlNativeException;

    private native void revolve(CPointer meshPtr, CPointer geomPtr, CPointer propPtr) throws FlNativeException;

    private native void getVolume(CPointer ptr, double[] out, int type) throws FlNativeException;

    private native void calcQual(CPointer ptr, double[] out, int type) throws FlNativeException;

    private native void improveQual(CPointer ptr, CPointer propPtr) throws FlNativeException;

    private native void quad2Tri(CPointer ptr, CPointer propPtr, CPointer geomPtr) throws FlNativeException;

    private native void hex2Tet(CPointer ptr, CPointer propPtr, CPointer geomPtr) throws FlNativeException;

    private native void prism2Tet(CPointer ptr, CPointer propPtr) throws FlNativeException;

    private native void convert(CPointer ptr, CPointer propPtr, CPointer prop2Ptr, CPointer geomPtr) throws FlNativeException;

    private native void toGeom(CPointer ptr, int tolType, CPointer geomPtr) throws FlNativeException;

    private native void setMeshVtx(CPointer ptr, double[][] coords) throws FlNativeException;

    private native void setElem(CPointer ptr, String type, int[][] elem, double[][] param, int[] geomDom, int[][] upDown) throws FlNativeException;

    private native void mergeMaxDimElem(CPointer ptr) throws FlNativeException;

    private native int getSdim(CPointer ptr) throws FlNativeException;

    private native int getNDom(CPointer ptr, int dim) throws FlNativeException;

    private native void getBndUpDown(CPointer ptr, int[][] upDown) throws FlNativeException;

    private native void getVtxCoord(CPointer ptr, double[][] vtxCoord) throws FlNativeException;

    private native int getNumTypes(CPointer ptr) throws FlNativeException;

    private native String[] getTypes(CPointer ptr) throws FlNativeException;

    private native int getNumVertices(CPointer ptr, int type) throws FlNativeException;

    private native int getNumNodes(CPointer ptr, int type) throws FlNativeException;

    private native int getEDim(CPointer ptr, int type) throws FlNativeException;

    private native int getNumMeshVtx(CPointer ptr) throws FlNativeException;

    private native int getNumElem(CPointer ptr, int type) throws FlNativeException;

    private native int getNumParam(CPointer ptr, int type) throws FlNativeException;

    private native int getNumDom(CPointer ptr, int type) throws FlNativeException;

    private native int getNumUpDown(CPointer ptr, int type) throws FlNativeException;

    private native void getMeshVtx(CPointer ptr, float[][] out) throws FlNativeException;

    private native void getBounds(CPointer ptr, double[] out) throws FlNativeException;

    private native void getElem(CPointer ptr, int[][] out, int type) throws FlNativeException;

    private native void getParam(CPointer ptr, double[][] out, int type) throws FlNativeException;

    private native void getGeomDom(CPointer ptr, int[] out, int type) throws FlNativeException;

    private native void getUpDown(CPointer ptr, int[][] out, int type) throws FlNativeException;

    private native void getP(CPointer ptr, double[][] out) throws FlNativeException;

    private native void adj(CPointer ptr, int[][] entityIndices, CPointer outPropPtr) throws FlNativeException;

    private native boolean isSimplexElem(CPointer ptr, int type) throws FlNativeException;

    private native boolean isBlockElem(CPointer ptr, int type) throws FlNativeException;

    private native boolean isPrismElem(CPointer ptr, int type) throws FlNativeException;

    private native int getElemOrder(CPointer ptr, int type) throws FlNativeException;

    private static native double[][] getGpNative(String type, int order) throws FlNativeException;

    private static native double[] getGpWNative(String type, int order) throws FlNativeException;

    private static native String[] getHautoParamsNative(int hauto, int autoDim) throws FlNativeException;

    private native void checkAgainstGeom(CPointer ptr, CPointer geomPtr) throws FlNativeException;

    private native void checkValidMesh(CPointer ptr) throws FlNativeException;

    private native void checkValid(CPointer ptr, CPointer geomPtr) throws FlNativeException;

    private native void meshedDomains(CPointer ptr, int selDim, int nDom, int[] out) throws FlNativeException;

    private native boolean enrichedDom(CPointer ptr, int type) throws FlNativeException;

    private native boolean enrichedUpDown(CPointer ptr, int type) throws FlNativeException;

    private native boolean enrichedParam(CPointer ptr, int type) throws FlNativeException;

    /**
     * Unlike the other natives, this one is declared to throw FlException.
     */
    private native int[] getShape(CPointer ptr, int selDim, int selDom) throws FlException;

    private native void initProxy(CPointer ptr, CPointer proxyPtr) throws FlNativeException;

    private native void updateFromProxy(CPointer ptr, CPointer proxyPtr) throws FlNativeException;

    /**
     * Called only through cleanup.
     */
    private native void cleanupWS(CPointer ptr) throws FlNativeException;
}
