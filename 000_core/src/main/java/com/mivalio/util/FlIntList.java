package com.mivalio.util;

public class FlIntList {
}
