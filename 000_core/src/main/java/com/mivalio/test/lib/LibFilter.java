package com.mivalio.test.lib;

public class LibFilter {
}
