package com.mivalio.view.util;

public class DrawUtil {
}
