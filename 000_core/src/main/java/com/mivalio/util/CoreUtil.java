package com.mivalio.util;

public class CoreUtil {
}
