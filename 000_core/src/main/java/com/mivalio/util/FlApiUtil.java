package com.mivalio.util;

public class FlApiUtil {
}
