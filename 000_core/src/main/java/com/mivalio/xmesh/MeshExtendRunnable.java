package com.mivalio.xmesh;

public class MeshExtendRunnable {
}
