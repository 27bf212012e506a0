package com.mivalio.api;

public class VirtualWork {
}
