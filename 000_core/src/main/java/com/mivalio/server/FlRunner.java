package com.mivalio.server;

public class FlRunner {
}
