/*
 * Turns a geometry's rendering mesh into a GeomMesh for display, picking a builder by space
 * dimension. The edge, face and solid builders take the mesh vertex coordinates and gather point
 * and edge elements into parallel index arrays, and solids also get a seven-row face table. For
 * non-Geom face data, each domain's edges are reordered into one connected chain. geomMeshML
 * instead returns the Geom's own Mesh, and each entry point can retry a failed solid build once
 * with a lighter setting.
 */
package com.mivalio.mesh;

import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomData;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.view.GeomMesh;

import java.util.BitSet;
import java.util.HashMap;

public class GeomMeshUtil {
    /**
     * Resolution codes passed on to getRenderingMesh; only WIREFRAME changes what is built here.
     */
    public static final int FINE = 1;
    public static final int NORMAL = 2;
    public static final int COARSE = 3;
    public static final int WIREFRAME = 5;

    /**
     * Face-table rows in createSolidMesh: rows 0 to 3 take the element index arrays, and rows 4 to
     * 6 take the two getUpDown rows and the domain numbers.
     */
    private static final int UPDOWN_INDEX = 4;
    private static final int DIR_INDEX = 5;
    private static final int DOM_INDEX = 6;

    public static GeomMesh geomMesh(GeomData gd, int resolution)
            throws FlException {

        switch (gd.getSDim()) {
        case 0:
            return createPointMesh(gd,resolution);
        case 1:
            return createEdgeMesh(gd,resolution);
        case 2:
            return createFaceMesh(gd,resolution);
        case 3:
            // A solid build that fails at any resolution but WIREFRAME is retried once at
            // WIREFRAME, which asks for the mesh with argument 0 instead of 1 and skips faces; a
            // WIREFRAME failure is rethrown.
            try {
                return createSolidMesh(gd,resolution);
            } catch(FlException e) {
                if (resolution==WIREFRAME) {
                    throw e;
                } else {
                    return createSolidMesh(gd,WIREFRAME);
                }
            }
        default:
            throw new RuntimeException("Invalid geom sdim: "+gd.getSDim());
        }
    }

    public static Mesh geomMeshML(Geom geom, int resolution,
            int visualizationLevel, int meshLevel)
            throws FlException {

        int sDim = geom.getSDim();

        switch (sDim) {
            case 1:
            case 2:
                return geom.getRenderingMesh(sDim, resolution, meshLevel, visualizationLevel);
            case 3:
                try {
                    return geom.getRenderingMesh(sDim, resolution, meshLevel, visualizationLevel);
                } catch(FlException e) {
                    // Only a failure at visualization level 1 is retried, at level 0; any other
                    // level rethrows.
                    if (visualizationLevel==1) {
                        return geom.getRenderingMesh(sDim, resolution, meshLevel, 0);
                    } else {
                        throw e;
                    }
                }
            default:
                throw new RuntimeException("Invalid geom sdim: "+sDim);
        }
    }

    private static GeomMesh createPointMesh(GeomData gd, int resolution)
            throws FlException {
        throw new FlException("Not implemented yet");
    }

    /**
     * Concatenates, over all element types of dimension 0, the first index array and the domain
     * numbers into two parallel arrays, or returns null if there are none; point types of 2 and 3
     * elements give arrays of length 5.
     */
    private static int[][] getPointElements(Mesh mesh, int nTypes)
            throws FlException {

        FlIntList pointVtxIntList = new FlIntList(), pointGeomDomList = new FlIntList();
        for(int i=0; i<nTypes; i++) {
            if(mesh.getEDim(i)!=0) continue;
            int[][] elem = mesh.getElem(i);
            int[] dom = mesh.getGeomDom(i);
            pointVtxIntList.addAll(elem[0]);
            pointGeomDomList.addAll(dom);
        }

        if (pointVtxIntList.size()==0) return null;
        else return new int[][] { pointVtxIntList.toArray(),
                                  pointGeomDomList.toArray() };

    }

    /**
     * Same for dimension 1, with three parallel rows per edge (first vertex, second vertex,
     * domain); null when there are no edges.
     */
    private static int[][] getEdgeElements(Mesh mesh,int nTypes)
            throws FlException {
        FlIntList edgeVtxIntList = new FlIntList(), edgeAdjacencyVtxIntList = new FlIntList();
        FlIntList edgeGeomDomList = new FlIntList();

        for(int i=0; i<nTypes; i++) {
            if(mesh.getEDim(i)!=1) continue;

            int[][] elems = mesh.getElem(i);
            int[] geomDoms = mesh.getGeomDom(i);

            edgeVtxIntList.addAll(elems[0]);
            edgeAdjacencyVtxIntList.addAll(elems[1]);
            edgeGeomDomList.addAll(geomDoms);
        }

        if(edgeVtxIntList.size()==0) return null;
        else return new int[][] { edgeVtxIntList.toArray(),
                                  edgeAdjacencyVtxIntList.toArray(),
                                  edgeGeomDomList.toArray() };

    }

    /**
     * Rewrites the edge rows in place so that, within each domain, edge k ends where edge k+1
     * starts. Edges are bucketed by domain number, which is used directly as an index into
     * getNDom(1) lists.
     */
    private static int[][]  orderEdgeChain(Mesh mesh, int nTypes)
        throws FlException {

        int[][] edges = getEdgeElements(mesh, nTypes);
        if (edges==null) {
            return null;
        }

        FlIntList[] chainedLists = new FlIntList[mesh.getNDom(1)];
        for(int i=0; i<mesh.getNDom(1); i++) chainedLists[i] = new FlIntList();

        // check order
        for(int i=0; i<edges[0].length; i++) chainedLists[edges[2][i]].add(i);

        // If every bucket already links end to start, the rows are returned untouched; the scan
        // stops at the first break.
        boolean correctOrder = true;
        for(int ci=0; correctOrder && ci<mesh.getNDom(1); ci++) {
            int[] domEdges = chainedLists[ci].toArray();
            for(int i=0; i<domEdges.length-1; i++) {
                if (edges[1][domEdges[i]] != edges[0][domEdges[i+1]]) {
                    correctOrder = false;
                    break;
                }
            }
        }

        if (correctOrder) return edges;

        // order edges
        for(int ci=0; ci<mesh.getNDom(1); ci++) {
            int[] domEdges = chainedLists[ci].toArray();
            if (domEdges.length==0) {
                continue;
            }

            // Maps second vertex to first, so lookups walk each chain backwards.
            HashMap table = new HashMap();
            for(int i=0; i<domEdges.length; i++) {
                table.put(new Integer(edges[1][domEdges[i]]),
                          new Integer(edges[0][domEdges[i]]) );
            }
            int startVtx = edges[0][domEdges[0]];
            int endVtx = startVtx;
            Integer nextVtx = (Integer) table.get(new Integer(endVtx));
            // Walks back from the first bucket edge's start until a vertex has no predecessor
            // (open chain) or the walk reaches the start again (loop). Example: bucket B-C, A-B
            // starts at B and steps to A, which has no predecessor, so endVtx is A; loop A-B, B-C,
            // C-A stops at B.
            while( nextVtx != null && nextVtx.intValue() != startVtx) {
                endVtx = nextVtx.intValue();
                nextVtx = (Integer) table.get(new Integer(endVtx));
            }

            HashMap table2 = new HashMap();
            for(int i=0; i<domEdges.length; i++) {
                table2.put(new Integer(edges[0][domEdges[i]]),
                           new Integer(edges[1][domEdges[i]]) );
            }

            // Using the forward map, slot e of the bucket gets the e-th edge walked from endVtx,
            // so the example becomes A-B, B-C; domain numbers stay as they were.
            int nextStartVtx = endVtx;
            for(int e=0; e<domEdges.length; e++) {
                edges[0][domEdges[e]] = nextStartVtx;
                nextStartVtx = ((Integer) table2.get(new Integer(nextStartVtx))).intValue();
                edges[1][domEdges[e]] = nextStartVtx;
            }
        }

        return edges;
    }

    private static GeomMesh createEdgeMesh(GeomData gd, int resolution)
            throws FlException {

        Mesh mesh = gd.getRenderingMesh(1, resolution,0,0);

        int nTypes = mesh.getNumTypes();

        float[][] points = mesh.getMeshVtx();

        int[][] pointData = getPointElements(mesh, nTypes);

        int[][] edgeData = getEdgeElements(mesh,nTypes);
        if (edgeData!=null) {
            for (int i=0; i<edgeData[2].length; i++) {
                // Move from 1-based to 0-based geom domain numbering
                edgeData[2][i]--;
            }
        }

        return new GeomMesh(resolution, points,pointData,edgeData);
    }

    private static GeomMesh createFaceMesh(GeomData gd, int resolution)
            throws FlException {

        Mesh mesh = gd.getRenderingMesh(2, resolution,0,0);

        int nTypes = mesh.getNumTypes();

        float[][] points = mesh.getMeshVtx();

        int[][] pointData = getPointElements(mesh, nTypes);

        int[][] edgeData;

        // Only non-Geom data has its edges reordered; Geom data keeps the mesh order.
        if (gd.isGeom()) edgeData = getEdgeElements(mesh, nTypes);
        else edgeData = orderEdgeChain(mesh, nTypes);

        return new GeomMesh(resolution, points,pointData,edgeData);
    }

    private static GeomMesh createSolidMesh(GeomData gd, int resolution)
            throws FlException {
        // The third argument is 1 except at WIREFRAME, where no face table is built.
        Mesh mesh = gd.getRenderingMesh(3,resolution, resolution!=WIREFRAME ? 1 : 0,0);

        int nTypes = mesh.getNumTypes();
        int[] invisibleDomains = null;

        float[][] points = mesh.getMeshVtx();

        int[][] pointData = getPointElements(mesh, nTypes);

        int[][] edgeData = getEdgeElements(mesh, nTypes);

        int[][] faceData = null;

        if (resolution!=WIREFRAME) {
            int[] facegInds = new int[nTypes];
            int nFaceTypes = 0;
            int nF = 0;

            // The first pass finds the face types and sums their element counts; face types of 10
            // and 6 elements give nF 16, with the second type copied from column 10.
            for(int i=0; i<nTypes; i++) {
                if(mesh.getEDim(i) != 2) continue;
                facegInds[nFaceTypes++] = i;
                nF += mesh.getNumElem(i);
            }

            faceData = new int[7][nF];
            int fn = 0;
            for(int e=0; e<nFaceTypes; e++) {
                int fi = facegInds[e];
                int[][] elements = mesh.getElem(fi);
                int nel = elements[0].length;
                // Non-block elements supply three index arrays and get -1 in row 3; block elements
                // supply a fourth.
                if (!mesh.isBlockElem(fi)) {
                    System.arraycopy(elements[0], 0, faceData[0], fn, nel);
                    System.arraycopy(elements[1], 0, faceData[1], fn, nel);
                    System.arraycopy(elements[2], 0, faceData[2], fn, nel);

                    for (int i=0; i<nel; i++) {
                        faceData[3][fn+i] = -1;
                    }
                } else {
                    System.arraycopy(elements[0], 0, faceData[0], fn, nel);
                    System.arraycopy(elements[1], 0, faceData[1], fn, nel);
                    System.arraycopy(elements[2], 0, faceData[2], fn, nel);
                    System.arraycopy(elements[3], 0, faceData[3], fn, nel);
                }

                int[][] incVar = null;
                int[][] upDown = mesh.getUpDown(fi);
                // Both getUpDown rows become 0-based; where the second turns negative (it was 0),
                // the pair is swapped along with the face's rows 1 and 2. Example: (3, 0) becomes
                // (2, -1), then (-1, 2).
                for(int ti=0; ti<upDown[0].length; ti++) {
                    upDown[0][ti]--; upDown[1][ti]--;
                    if(upDown[1][ti]<0) {
                        int n = faceData[1][fn+ti];
                        faceData[1][fn+ti] = faceData[2][fn+ti];
                        faceData[2][fn+ti] = n;
                        int m = upDown[0][ti];
                        upDown[0][ti]=upDown[1][ti];
                        upDown[1][ti]=m;
                    }
                }

                // Domains in 0 to getNDom(2)-1 that this face type never references count as
                // invisible; the array is replaced for each face type that misses some domain, so
                // the last such type decides.
                int[] domInds = mesh.getGeomDom(fi);
                int nDomains = gd.getNDom(2);
                BitSet dbs = new BitSet(nDomains);

                for(int di=0; di<domInds.length; di++)
                    dbs.set(domInds[di]);

                FlIntList invDoms = new FlIntList();
                for(int i=0; i<nDomains; i++)
                    if(!dbs.get(i)) invDoms.add(i);

                if(invDoms.size()>0) invisibleDomains = invDoms.toArray();

                System.arraycopy(upDown[0], 0, faceData[UPDOWN_INDEX], fn, nel);
                System.arraycopy(upDown[1], 0, faceData[DIR_INDEX], fn, nel);
                System.arraycopy(domInds, 0, faceData[DOM_INDEX], fn, nel);

                fn += nel;
                incVar = null;
            }
        }

        // invisibleDomains stays null at WIREFRAME or when no face type misses a domain.
        GeomMesh gmesh = new GeomMesh(resolution, points, pointData, edgeData, faceData);
        gmesh.setInvisibleDomains(invisibleDomains);

        return gmesh;
    }

    public static void clearStatic() {
    }
}
