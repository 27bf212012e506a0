package com.mivalio.jni;

public class FlNativeException {
}
