package com.mivalio.commands;

import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.util.HashMap;

/**
 * Type 1 gives global statistics and type 2 gives statistics per domain. Bad input is logged and
 * yields a null output rather than an exception.
 */
public class MeshStatisticsCommand extends FlCommand {

    private HashMap commandParams = null;
    private int commandType = -1;

    public MeshStatisticsCommand(int commandType, HashMap commandParams) {
        super(null, false, false, null);
        this.commandParams = commandParams;
        this.commandType = commandType;
    }

    public CommandOutput evalOnServer() throws FlException {

        CommandOutput retObj = null;
        switch (commandType) {
            case 2: // statistics for domains
                // Expects the keys "meshTag", "eDim" (Integer) and "domains" (int[]). A missing
                // eDim fails when it is unboxed.
                String meshTag = (String) commandParams.get("meshTag");
                int eDim = ((Integer) commandParams.get("eDim")).intValue();
                int[] dom = (int[]) commandParams.get("domains");
                if (meshTag == null || meshTag.equals(""))
                    FlLogger.println("Illegal mesh tag in MeshStatistics command!");
                else {
                    // The element dimension must lie between 0 and 3.
                    if (eDim < 0 || eDim > 3)
                        FlLogger.println("Element dimension out of bound in MeshStatistics command!");
                    else {
                        retObj = getStatisticsForDomains(meshTag, eDim, dom);
                    }
                }
                break;
            case 1: // global statistics
                String localTag = (String) commandParams.get("meshTag");
                if (localTag == null || localTag.equals(""))
                    FlLogger.println("Illegal mesh tag in MeshStatistics Command!");
                else
                    retObj = getGlobalStatistics(localTag);
                break;
            default:
                FlLogger.println("Illegal MeshStatistics Command!");
        }
        return retObj;
    }

    /**
     * Returns statistics for one or several subdomains. Depending on the element
     * dimension (eDim) the subdomain list is interpreted as subdomains, boundaries or
     * edges. <p>
     * The returned HashMap contains a key/value pair for each element type present
     * in the mesh, the key string is a descriptive text, such as "tri", and the
     * value (Integer) is the number of elements of this type.
     * In addition there are two more entries: "minqual", which is the minimum
     * element quality, and "volratio", which is the ratio between the smallest
     * and the largest element volume, or area or length (depending on eDim).
     * @param meshTag The mesh tag
     * @param eDim The element dimension
     * @param dom The subdomain index array
     * @return CommandOutput holding mesh statistics
     * @throws FlException .
     */
    private CommandOutput getStatisticsForDomains(String meshTag, int eDim, int[] dom) throws FlException {

        Mesh mesh = FL.getWorkSpace().getMesh(meshTag);

        HashMap mapName = new HashMap();
        HashMap mapDom = new HashMap();
        mesh.getStatistics(eDim, dom, mapDom);

        int[] itypes = (int[]) mapDom.get("itypes");
        int[] nelem = (int[]) mapDom.get("nelem");

        for (int i = 0; i < itypes.length; i++) {
            // Element types with the same name share one key, so a later count replaces an earlier
            // one.
            mapName.put(getElemTypeName(mesh, itypes[i]), new Integer(nelem[i]));
        }

        // Get additional global statistics
        double minqual = ((Double) mapDom.get("minqual")).doubleValue();
        double minvol = ((Double) mapDom.get("minvol")).doubleValue();
        double maxvol = ((Double) mapDom.get("maxvol")).doubleValue();

        // The key names have to be the same as in the global statistics (see below).
        mapName.put("minqual", new Double(minqual));
        // For example, minvol 0.5 and maxvol 2.0 give 0.25. A maxvol of 0 gives an infinite or NaN
        // ratio.
        mapName.put("volratio", new Double(minvol/maxvol));

        CommandOutput out = new CommandOutput(1);
        out.set(0, mapName);
        return out;
    }

    /**
     * Returns statistics for the complete mesh.
     * @param meshTag The mesh tag
     * @return CommandOutput holding mesh statistics
     * @throws FlException .
     */
    private CommandOutput getGlobalStatistics(String meshTag) throws FlException {

        Mesh mesh = FL.getWorkSpace().getMesh(meshTag);

        // These are the values reported for a mesh with no elements: quality 1.0 and an infinite
        // volume ratio.
        double minqual = 1.0;
        double volratio = Double.POSITIVE_INFINITY;
        double[] q;
        double[] vol;
        double maxvol;

        int maxn = mesh.getNumTypes();

        HashMap mapName = new HashMap();

        // Get number of element for each type
        for (int i=0; i < maxn; i++) {
            // Type indices run from 0 to getNumTypes() - 1.
            mapName.put(getElemTypeName(mesh, i), new Integer(mesh.getNumElem(i)));
        }

        // Get total number of vertices
        int totvtx = mesh.getNumMeshVtx();

        // Get the global element quality of the mesh
        q = mesh.calcQual();
        if (q.length > 0)
            minqual = FlArrayUtil.min(q);

        // Get ratio of smallest to largest element volume, or length ...
        vol = mesh.getVolume();
        if (vol.length > 0) {
            maxvol = FlArrayUtil.max(vol);
            volratio = FlArrayUtil.min(vol) / maxvol;
        }

        // The key names have to be the same as in the domain statistics (see above).
        mapName.put("totvtx", new Integer(totvtx));
        mapName.put("minqual", new Double(minqual));
        mapName.put("volratio", new Double(volratio));

        CommandOutput out = new CommandOutput(1);
        out.set(0, mapName);
        return out;
    }

    /**
     * Returns a string describing the element type specified by the index parameter
     * @param mesh The mesh object
     * @param elemIdx Element type index
     * @return String
     * @throws FlException .
     */
    private String getElemTypeName(Mesh mesh, int elemIdx) throws FlException {
        String typ = "Illegal type";
        int edim = mesh.getEDim(elemIdx);
        int eorder = mesh.getElemOrder(elemIdx);
        switch (edim) {
        case 0:
            typ = "vtx";
            break;
        case 1:
            typ = "edg";
            break;
        case 2:
            if (mesh.isSimplexElem(elemIdx)) {
              typ = "tri";
            } else if (mesh.isBlockElem(elemIdx)) {
              typ = "quad";
            }
            break;
        case 3:
            if (mesh.isSimplexElem(elemIdx)) {
              typ = "tet";
            } else if (mesh.isPrismElem(elemIdx)) {
              typ = "prism";
            } else if (mesh.isBlockElem(elemIdx)) {
              typ = "hex";
            }
            break;
        default:
            FlLogger.println("Illegal element dimension in getGlobalMeshStatistics");
        }
        // Higher orders append the order number, so a second-order triangle becomes "tri2". A
        // shape that matches nothing keeps "Illegal type".
        if (eorder > 1)
            typ += eorder;
        return typ;
    }
}
