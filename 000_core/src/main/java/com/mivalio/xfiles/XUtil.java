package com.mivalio.xfiles;

public class XUtil {
}
