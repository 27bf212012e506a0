package com.mivalio.server;

public class FlRunInfo {
}
