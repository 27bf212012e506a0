package com.mivalio.jni;

public class SerializableProxy {
}
