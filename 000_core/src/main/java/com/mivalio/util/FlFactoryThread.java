package com.mivalio.util;

public class FlFactoryThread {
}
