package com.mivalio.util;

public class FlException {
}
