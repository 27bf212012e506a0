package com.mivalio.server;

public class FlIORunner {
}
