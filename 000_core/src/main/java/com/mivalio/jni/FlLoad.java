package com.mivalio.jni;

public class FlLoad {
}
