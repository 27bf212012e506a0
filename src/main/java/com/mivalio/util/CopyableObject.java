package com.mivalio.util;

/** An object that gives an independent copy of itself (geometries, meshes). */
public interface CopyableObject {
    CopyableObject getObjectCopy() throws FlException;
}
