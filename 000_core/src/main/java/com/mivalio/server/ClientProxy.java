package com.mivalio.server;

public class ClientProxy {
}
