package com.mivalio.server;

public class ModelFileHeader {
}
