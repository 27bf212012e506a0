package com.mivalio.server;

public class MlError {
}
