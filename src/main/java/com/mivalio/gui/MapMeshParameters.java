package com.mivalio.gui;

/**
 * The parameters of mapped meshing (meshmap): the edge groups of the faces and the numbers of
 * edge elements.
 */
public class MapMeshParameters extends MeshParamCommon {

    /**
     * edgeGroups: per face, its edges in groups; edgeElems: edges and their numbers of elements
     * (two rows). Either may be null (the mesher's defaults).
     */
    public MapMeshParameters(int[][] edgeGroups, int[][] edgeElems) {
        if (edgeGroups != null)
            props().addProp("edgegroups", edgeGroups);
        if (edgeElems != null)
            props().addProp("edgelem", edgeElems);
    }
}
