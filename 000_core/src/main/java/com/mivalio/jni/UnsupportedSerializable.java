package com.mivalio.jni;

public class UnsupportedSerializable {
}
