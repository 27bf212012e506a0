package com.mivalio.server;

public class FlRunnable {
}
