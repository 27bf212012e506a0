package com.mivalio.api.server;

/** The meshes of a geometry per mesh case; a case holds a mesh tag (null: no mesh yet). */
public class MeshMeshCase extends MeshCase {
    private static final long serialVersionUID = 1L;
    private final String femTag;

    /** The mesh cases of the geometry with that tag. */
    public MeshMeshCase(String femTag) {
        this.femTag = femTag;
    }

    /** The case of mesh case m as a script numbers it: 0 for a single case, else 1-based. */
    public int getMFileCaseInd(int m) {
        return getNCases() <= 1 ? 0 : getIndFor(m) + 1;
    }

    /** The workspace tag of the mesh of case c: the stored tag, or the geometry's mesh tag. */
    public String getMeshTag(int c) {
        Object o = c < getNCases() ? getCase(c) : null;
        if (o != null)
            return (String) o;
        return femTag + "." + c;
    }
}
