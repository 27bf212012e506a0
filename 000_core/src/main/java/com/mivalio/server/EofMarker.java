package com.mivalio.server;

public class EofMarker {
}
