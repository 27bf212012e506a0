package com.mivalio.server;

public class FlParser {
}
