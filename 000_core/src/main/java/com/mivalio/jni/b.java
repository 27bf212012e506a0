package com.mivalio.jni;

public class b {
}
