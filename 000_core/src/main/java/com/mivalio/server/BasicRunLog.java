package com.mivalio.server;

public class BasicRunLog {
}
