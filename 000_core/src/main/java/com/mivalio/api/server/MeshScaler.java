package com.mivalio.api.server;

public interface MeshScaler {
}
