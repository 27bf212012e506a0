package com.mivalio.server;

public class FlObjectInputStream {
}
