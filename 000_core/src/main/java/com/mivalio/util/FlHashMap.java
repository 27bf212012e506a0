package com.mivalio.util;

public class FlHashMap {
}
