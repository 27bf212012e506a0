package com.mivalio.jni;

public class CPointer {
}
