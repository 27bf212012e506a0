package com.mivalio.server;

public class WorkSpace {
}
