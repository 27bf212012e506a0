package com.mivalio.test.tools;

public class SkippedTestInfo {
}
