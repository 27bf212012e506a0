package com.mivalio.server;

public class FlByteChunkClusterOutputStream {
}
