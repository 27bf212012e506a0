package com.mivalio.util;

public class FlUtil {
}
