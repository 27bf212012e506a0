package com.mivalio.test.tools;

public class FlTestUtil {
}
