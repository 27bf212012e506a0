package com.mivalio.commands;

import com.mivalio.geom.Circ;
import com.mivalio.geom.Ellip;
import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom2;
import com.mivalio.geom.Geom3;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.Rect;
import com.mivalio.geom.Square;
import com.mivalio.gui.CopyBoundaryMeshParameters;
import com.mivalio.gui.MapMeshParameters;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.BinaryModelData;
import com.mivalio.server.FL;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;
import com.mivalio.util.Prop;
import com.mivalio.view.GeomAdj;
import com.mivalio.view.GeomMesh;

import java.util.HashMap;

/**
 * Get information about the geometry. On the server either the properties of a
 * geometry is returned or the subset of the properties asked for.
 * On the server a mesh of the geometry may be delivered.
 *
 */
public class GeomInfoCmd extends GeomCommand {
    /**
     * Shared by all instances. When false, a fallback to a coarser mesh is only logged instead of
     * shown in a dialog.
     */
    private static boolean throwMeshFailedException = true;

    // Various information types.

    // Get: name, object type, ndom, nparts, [geommesh], geomAdj, [bounds], cadtype, [snap, upDownInf, startEndInf]
    public static final int PROPERTIES = 1;
    // Get: geom mesh
    public static final int MESH = 3;
    // Get: gaArray (geom adj array)
    public static final int GEOM_ADJ = 4;
    // Get: ndom
    public static final int NDOM = 16;
    // Get: snapPoints
    public static final int SNAP = 5;
    // Get: startEnd
    public static final int START_END_INF = 6;
    // Get: upDown
    public static final int UP_DOWN = 7;

    // Get: class name
    public static final int JAVA_CLASS = 10;
    // Get: vtxCoord
    public static final int VTX_COORD = 11;
    // Get: map of mapped mesh defaults
    public static final int INIT_MESH = 12;
    // Get: edgParam
    public static final int EDG_PARAM = 13;
    // Get: edgeCurvature (doubleArray)
    public static final int EDGE_CURV = 14;
    // Get: edgeDeriv (doubleArray)
    public static final int EDGE_DERIV = 15;
    /**
     * Get: association indices of each geometry in tags relative to the geometry tag, one array
     * per space dimension.
     */
    public static final int GET_ASSOCIATIONS = 17;
    // Get: edge/face sense
    public static final int EDGE_FACE_SENSE = 20;
    // Get: map of boundary layer defaults
    public static final int BND_LAYER = 18;
    // Get: edgmap
    public static final int COPY_BOUNDARY_MESH = 19;

    private String tag;
    private String[] tags;
    private String meshTag;
    private int infoType;
    private int meshDetail;
    private int[] missingFaces = null;
    private int faceNr;  // Face nr for getEdgeFaceSense.
    private int edgeNr;

    // data for edge queries
    private int[] edges;
    private double[] arcCoords;
    private int derivOrder;

    // Input data for INIT_MESH and COPY_BOUNDARY_MESH.
    private MapMeshParameters mapmeshparam;
    private CopyBoundaryMeshParameters copybndmeshparam;

    /**
     * Returns properties of the Geom object.
     * Mesh is at default mesh detail.
     * @param tag tag of the geometry
     * @param infoType one of the constants above
     */
    public GeomInfoCmd(String tag, int infoType) {
        // Mesh detail 2 is used when none is given.
        this(tag, infoType, 2);
    }

    /**
     * Returns properties of the Geom object
     * Mesh is at mesh 'meshTag'.
     * @param tag tag of the geometry
     * @param meshTag tag of the mesh to use
     * @param infoType one of the constants above
     */
    public GeomInfoCmd(String tag, String meshTag, int infoType) {
        this(tag, meshTag, infoType, 2);
    }

    /**
     * Returns properties of the Geom object
     * If meshDetail is of type MESH then a mesh
     * of the geometry is returned in addition.
     * @param tag tag of the geometry
     * @param infoType one of the constants above
     * @param meshDetail one of the following mesh detail constants:
     * NO_MESH, COARSE_MESH, COARSE2_MESH, MED_MESH, GOOD_MESH, FINE_MESH
     */
    public GeomInfoCmd(String tag, int infoType, int meshDetail) {
        this(tag, null, infoType, meshDetail);
    }

    /*
     * Returns properties of the Geom object
     * If meshDetail is of type MESH then a mesh
     * of the geometry is returned in addition.
     * @param tag tag of the geometry
     * @param meshTag tag of the mesh to use
     * @param infoType one of the constants above
     * @param meshDetail one of the following mesh detail constants:
     * NO_MESH, COARSE_MESH, COARSE2_MESH, MED_MESH, GOOD_MESH, FINE_MESH
     */
    public GeomInfoCmd(String tag, String meshTag, int infoType, int meshDetail) {
        this.tag = tag;
        this.meshTag = meshTag;
        this.infoType = infoType;
        this.meshDetail = meshDetail;
    }

    /**
     * snap points for a number of geometries 
     */
    public GeomInfoCmd(String[] tags) {
        // tag stays null here. The SNAP case in evalOnServer uses the tags array whenever no
        // single JGeom is found.
        this.tags = tags;
        this.infoType = SNAP;
        setServerAllowed(false);
    }

    /**
     * association info to the specified geometry
     */
    public GeomInfoCmd(String[] tags, String tag) {
        // tag names the reference geometry, and tags the geometries whose association indices are
        // computed against it.
        this.tag = tag;
        this.tags = tags;
        this.infoType = GET_ASSOCIATIONS;
    }

    /*
     * Get edge curvature
     */
    public GeomInfoCmd(String tag, int[] edges, double[] arcCoords,
                       int derivOrder, int infoType) {
        this.tag = tag;
        this.edges = edges;
        this.arcCoords = arcCoords;
        this.derivOrder = derivOrder;
        this.infoType = infoType;
    }

    /**
     * Edge/face pair for EDGE_FACE_SENSE.
     */
    public GeomInfoCmd(String tag, int edgeNr, int faceNr, int infoType) {
        this.tag = tag;
        this.edgeNr = edgeNr;
        this.faceNr = faceNr;
        this.infoType = infoType;
    }

    public GeomInfoCmd(String tag, String meshTag, int infoType, MapMeshParameters mapmeshparam) {
        this(tag, meshTag, infoType, 2);
        // Stores the result of getCopy rather than the caller's object. A null argument stays
        // null.
        this.mapmeshparam = (mapmeshparam == null ? null : (MapMeshParameters)mapmeshparam.getCopy());
    }
    
    public GeomInfoCmd(String tag, int infoType, CopyBoundaryMeshParameters copybndmeshparam) {
        this(tag, infoType);
        this.copybndmeshparam = (copybndmeshparam == null ? null : (CopyBoundaryMeshParameters)copybndmeshparam.getCopy());
    }
    
    /**
     * isCad3Part is tested first, so a geometry that also has a CAD representation reports 1, not
     * 2.
     */
    private int cadType(JGeom jgeom) {
        int cadType;
        if (jgeom.getGeom().isCad3Part())
            cadType = 1;
        else if (jgeom.getGeom().hasCadRep())
            cadType = 2;
        else
            cadType = 0;
        return cadType;
    }

    /**
     * The output layout depends on infoType. An infoType no case handles returns null.
     */
    public CommandOutput evalOnServer() throws FlException {
        CommandOutput out = null;
        JGeom jgeom;
        // infoType 2 has no named constant. It builds the JGeom straight from the data tags tag
        // and meshTag instead of going through a(tag).
        if (infoType == 2) {
            Geom geom = (Geom) BinaryModelData.get(tag, "geom");
            Mesh mesh = (Mesh)BinaryModelData.get(meshTag, "mesh");
            jgeom = new JGeom(geom, mesh);
        } else {
            jgeom = getGeom(tag);
            // If getGeom(tag) yields nothing but a mesh tag is given, a JGeom without geometry
            // wraps that mesh and is passed to setGeom(tag, jgeom).
            if (jgeom == null && meshTag != null) {
                Mesh mesh = (Mesh)BinaryModelData.get(meshTag, "mesh");
                jgeom = new JGeom(null, mesh);
                setGeom(tag, jgeom);
            }
            if (jgeom == null) {
                // Only the edge queries fall back to mphGet. Other types keep a null jgeom here.
                switch (infoType) {
                    case EDGE_CURV:
                    case EDGE_DERIV:
                    case EDGE_FACE_SENSE:
                        // This is needed for mph-support
                        Geom geom = (Geom) BinaryModelData.mphGet(tag, "geom");
                        Mesh mesh = (Mesh)BinaryModelData.mphGet(meshTag, "mesh");
                        jgeom = new JGeom(geom, mesh);
                        break;
                    default:
                        break;
                }
            }
        }

        // ndim is -1 when no JGeom exists. Only case 8 and SNAP test jgeom for null. The other
        // cases dereference it.
        final int ndim = jgeom == null ? -1 : jgeom.getObjectType();
        switch (infoType) {
            // 2D gives 11 slots, other dimensions 8. Slot 4 (mesh) is set only for meshDetail >= 0
            // and slot 6 (bounds) only for meshDetail < 0, so exactly one of them is filled.
            // evalOnClient reads the mesh from slot 4.
            case PROPERTIES:
                if (jgeom.getSDim() == 2) {
                    out = new CommandOutput(11);
                } else
                    out = new CommandOutput(8);
                out.set(0, jgeom.getClassName());
                out.set(1, ndim);
                out.set(2, jgeom.getNDom());
                out.set(3, jgeom.getNumParts());
                if (meshDetail >= 0)
                    out.set(4, jgeom.geomMesh(meshDetail));

                out.set(5, geomAdj(jgeom, ndim));
                if (meshDetail < 0)
                    out.set(6, jgeom.getBounds());
                int cadType = cadType(jgeom);
                out.set(7, cadType);
                if (jgeom.getSDim() == 2) {
                    out.set(8, jgeom.getSnapPoints());
                    // Slots 9 and 10 stay empty for 2D objects with ndim 0 or 1.
                    if (ndim > 1) {
                        out.set(9, jgeom.upDownInfo());
                        out.set(10, jgeom.startEndInfo());
                    }
                }
                break;
            case 2:
                // Geometry data for the geometry and mesh given by data tags
                out = new CommandOutput(7);
                out.set(0, jgeom.getNDom());
                out.set(1, geomAdj(jgeom, ndim));
                out.set(2, jgeom.upDownInfo());
                out.set(3, jgeom.getVtxCoord());
                out.set(4, jgeom.getEdgParam());
                out.set(5, jgeom.getNumParts());
                out.set(6, jgeom.getBounds());
                break;
            case GEOM_ADJ:
                out = new CommandOutput(geomAdj(jgeom, ndim));
                break;
            case NDOM:
                out = new CommandOutput(1);
                out.set(0, jgeom.getNDom());
                break;
            case MESH:
                out = new CommandOutput(jgeom.geomMesh(meshDetail));
                break;
            // A single geometry yields double[][], while the tags array yields double[][][] with
            // one entry per tag. Readers must tell the two apart by type.
            case SNAP: {
                if (jgeom != null)
                    out = new CommandOutput(jgeom.getSnapPoints());
                else {
                    JGeom[] jgeoms = getGeoms(tags);
                    double[][][] tmp = new double[jgeoms.length][][];
                    for (int i = 0; i < jgeoms.length; i++)
                        tmp[i] = jgeoms[i].getSnapPoints();
                    out = new CommandOutput(tmp);
                }
                break;
            }
            case START_END_INF:
                out = new CommandOutput(jgeom.startEndInfo());
                break;
            case UP_DOWN:
                out = new CommandOutput(jgeom.upDownInfo());
                break;
            // Unknown default tags throw from defaultGeom.
            case 8:
                // Properties, falling back to a default geometry
                if (jgeom == null)
                    jgeom = defaultGeom(tag);
                out = new CommandOutput(jgeom.getProperties());
                break;
            case 9:
                out = new CommandOutput(jgeom.getAssocInd());
                break;
            case GET_ASSOCIATIONS:
                WorkSpace ws = FL.getWorkSpace();
                // This uses the workspace lookup, not a(tag). indis[i][j] stays null when the
                // reference or tags[i] is not a Geom. The rows are sized by the reference's space
                // dimension.
                JGeom g = ws.getJGeom(tag);

                int[][][] indis = new int[tags.length][g.getSDim()][];
                if (g.isGeom()) {
                    Geom geomP = g.getGeom();
                    for (int i = 0; i < indis.length; i++) {
                        JGeom gI = ws.getJGeom(tags[i]);
                        if (gI.isGeom())
                            for (int j = 0; j < indis[i].length; j++)
                                indis[i][j] = gI.getGeom().getAssocInd(geomP, j);
                    }
                }
                out = new CommandOutput(indis);
                break;
            case JAVA_CLASS:
                out = new CommandOutput(1);
                out.set(0, jgeom.getClassName());
                break;
            case VTX_COORD:
                out = new CommandOutput(jgeom.getVtxCoord());
                break;
            case INIT_MESH: {
                Mesh mesh = FL.getWorkSpace().getMesh(meshTag);
                // With no mesh under meshTag, a new Mesh of the geometry's space dimension
                // supplies the defaults.
                if (mesh == null)
                    mesh = new Mesh(jgeom.getSDim());
                HashMap h = new HashMap();
                mesh.getInitMapDefaults(jgeom.getGeom(), h, mapmeshparam);
                out = new CommandOutput(h);
                break;
            }
            case EDG_PARAM:
                out = new CommandOutput(jgeom.getEdgParam());
                break;
            case EDGE_CURV:
                out = new CommandOutput(jgeom.edgeCurvature(edges, arcCoords));
                break;
            case EDGE_DERIV:
                out = new CommandOutput(jgeom.edgeDeriv(edges, arcCoords, derivOrder));
                break;
            case EDGE_FACE_SENSE:
                out = new CommandOutput(1);
                out.set(0, jgeom.getEdgeFaceSense(edgeNr, faceNr));
                break;
            case BND_LAYER: {
                HashMap h = new HashMap();
                JGeom geom2 = getGeom(tag);
                Mesh mesh = FL.getWorkSpace().getMesh(meshTag);
                if (mesh == null)
                    mesh = new Mesh(geom2.getSDim());
                mesh.getBndLayerDefaults(geom2.getGeom(), h);
                // Returns directly instead of falling through to out.
                return new CommandOutput(h);
            }
            case COPY_BOUNDARY_MESH: {
                // Needs copybndmeshparam from the CopyBoundaryMeshParameters constructor. Empty
                // source or target arrays leave that property unset, and only the first target is
                // passed. A geometry that is neither Geom3 nor Geom2 leaves out null.
                JGeom geom2 = getGeom(tag);
                if ((Object)geom2.getGeom() instanceof Geom3) {
                    Geom3 geom3 = (Geom3)(Object)geom2.getGeom();
                    Prop r = new Prop();
                    Prop pp = new Prop();
                    
                    if (copybndmeshparam.getSource().length > 0)
                        pp.initVectorInt("source", copybndmeshparam.getSource());
                    if (copybndmeshparam.getTarget().length > 0)
                        pp.initVectorInt("target", new int[] { copybndmeshparam.getTarget()[0] });
                    
                    geom3.getCopyMapping(pp, r);
                    out = new CommandOutput(r.getVector2Int("edgmap"));
                } else if (geom2.getGeom() instanceof Geom2) {
                    Geom2 geom2D = (Geom2)geom2.getGeom();
                    Prop r = new Prop();
                    Prop pp = new Prop();
                    
                    if (copybndmeshparam.getSource().length > 0)
                        pp.initVectorInt("source", copybndmeshparam.getSource());
                    if (copybndmeshparam.getTarget().length > 0)
                        pp.initVectorInt("target", new int[] { copybndmeshparam.getTarget()[0] });
                    
                    geom2D.getCopyMapping(pp, r);
                    out = new CommandOutput(r.getVector2Int("edgmap"));
                } 
                
                break;
            }
        }
        return out;
    }

    /**
     * The mesh sits in slot 4 for PROPERTIES and in slot 0 for MESH, matching evalOnServer. A
     * dialog appears only when the returned detail is 5 and the static flag is set. Otherwise the
     * mismatch is logged.
     */
    public CommandOutput evalOnClient() throws FlException {
        if ((infoType == PROPERTIES || infoType == MESH) && meshDetail >= 0) {
            int iMesh = infoType == PROPERTIES ? 4 : 0;
            GeomMesh gm = (GeomMesh)getCommandOutput().get(iMesh);
            final int actualMesh = gm.getResolution();
            if (actualMesh != meshDetail) {
                boolean coarse = actualMesh == 5;
                String message = "Problem_visualizing_geometry_object_Using_wireframe_rendering";
                if (throwMeshFailedException && coarse)
                    MessageDlg.showLater(message);
                else
                    FlLogger.println(message);
            }

            // Each face index is raised by one for the log message. For example, 0 and 3 become 1
            // and 4.
            missingFaces = gm.getFailedFaces();
            if (missingFaces != null) {
                for (int i = 0; i < missingFaces.length; i++)
                    missingFaces[i] += 1;
            }
        }
        return null;
    }

    public static void setThrowMeshFailedException(boolean b) {
        throwMeshFailedException = b;
    }

    public String getLogMessage() {
        // The face list replaces the default message only when at least one face is missing.
        if (missingFaces != null && missingFaces.length > 0)
            return "Failed_to_render_the_following_geometry_faces#"
                + CommandUtil.delimitedString(missingFaces, ", ");
        else
            return super.getLogMessage();
    }

    private GeomAdj geomAdj(JGeom jgeom, int ndim) throws FlException {
        // Below dimension 1, the adjacency is built from the domain counts alone.
        if (ndim < 1)
            return new GeomAdj(jgeom.getNDom());
        else
            return jgeom.geomAdj();
    }

    /**
     * Accepts only these eight tags. The trailing digit is passed as the first constructor
     * argument, and any other tag throws.
     */
    private JGeom defaultGeom(String tag) throws FlException {
        Geom geom = null;
        JGeom jg;
        Prop prop = new Prop();
        if (tag.equals("default_rect1")) {
            jg = new JGeom(new Rect(1, prop));
        } else if (tag.equals("default_rect2")) {
            jg = new JGeom(new Rect(2, prop));
        } else if (tag.equals("default_ellip1")) {
            jg = new JGeom(new Ellip(1, prop));
        } else if (tag.equals("default_ellip2")) {
            jg = new JGeom(new Ellip(2, prop));
        } else if (tag.equals("default_square1")) {
            jg = new JGeom(new Square(1, prop));
        } else if (tag.equals("default_square2")) {
            jg = new JGeom(new Square(2, prop));
        } else if (tag.equals("default_circ1")) {
            jg = new JGeom(new Circ(1, prop));
        } else if (tag.equals("default_circ2")) {
            jg = new JGeom(new Circ(2, prop));
        } else {
            throw new RuntimeException("Unsupported default tag '" + tag + "'.");
        }
        return jg;
    }

}
