package com.mivalio.server;

public class FL {
}
