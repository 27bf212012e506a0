package com.mivalio.server;

public class FlIORunLog {
}
