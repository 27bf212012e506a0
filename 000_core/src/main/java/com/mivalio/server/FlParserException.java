package com.mivalio.server;

public class FlParserException {
}
