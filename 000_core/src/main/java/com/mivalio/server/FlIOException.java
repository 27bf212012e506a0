package com.mivalio.server;

public class FlIOException {
}
