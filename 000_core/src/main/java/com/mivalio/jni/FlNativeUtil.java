package com.mivalio.jni;

public class FlNativeUtil {
}
