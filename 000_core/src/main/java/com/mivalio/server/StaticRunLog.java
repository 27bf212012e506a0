package com.mivalio.server;

public class StaticRunLog {
}
