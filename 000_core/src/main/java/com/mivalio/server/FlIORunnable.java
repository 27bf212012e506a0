package com.mivalio.server;

public class FlIORunnable {
}
