package com.mivalio.gui;

import com.mivalio.api.client.FlProperties;

/**
 * The parameters of swept meshing (meshsweep): source and target faces and the element layers.
 */
public class SweptMeshParameters extends MeshParamCommon {

    /**
     * sourceFaces, targetFaces: face numbers (1-based); layers: the number of element layers, or
     * null for the mesher's choice.
     */
    public SweptMeshParameters(int[] sourceFaces, int[] targetFaces, String layers) {
        props().addProp("sourceface", new int[][] {sourceFaces});
        props().addProp("targetface", new int[][] {targetFaces});
        if (layers != null)
            props().addProp("elsweeplayers", layers, FlProperties.INT);
    }
}
