package com.mivalio.xmesh;

public class Xmesh {
}
