package com.mivalio.jni;

public class FlNativeSerializable {
}
