package com.mivalio.jni;

public class FlNativeObject {
}
