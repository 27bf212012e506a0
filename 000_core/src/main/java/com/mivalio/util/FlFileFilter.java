package com.mivalio.util;

public class FlFileFilter {
}
