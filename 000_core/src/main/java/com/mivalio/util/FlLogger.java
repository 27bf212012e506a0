package com.mivalio.util;

public class FlLogger {
}
