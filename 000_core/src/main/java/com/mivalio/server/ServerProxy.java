package com.mivalio.server;

public class ServerProxy {
}
