package com.mivalio.jni;

public class SerialFactory {
}
