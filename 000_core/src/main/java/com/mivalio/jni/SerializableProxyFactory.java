package com.mivalio.jni;

public class SerializableProxyFactory {
}
