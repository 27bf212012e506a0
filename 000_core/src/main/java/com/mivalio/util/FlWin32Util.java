package com.mivalio.util;

public class FlWin32Util {
}
