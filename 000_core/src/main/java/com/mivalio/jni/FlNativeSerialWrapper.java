package com.mivalio.jni;

public class FlNativeSerialWrapper {
}
