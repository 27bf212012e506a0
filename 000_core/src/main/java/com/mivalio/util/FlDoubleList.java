package com.mivalio.util;

public class FlDoubleList {
}
