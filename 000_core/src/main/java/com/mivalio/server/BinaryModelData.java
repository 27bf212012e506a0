package com.mivalio.server;

public class BinaryModelData {
}
