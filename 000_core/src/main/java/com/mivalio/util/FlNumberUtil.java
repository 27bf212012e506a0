package com.mivalio.util;

public class FlNumberUtil {
}
