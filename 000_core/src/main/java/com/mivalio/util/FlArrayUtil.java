package com.mivalio.util;

public class FlArrayUtil {
}
