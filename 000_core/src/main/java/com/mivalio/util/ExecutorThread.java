package com.mivalio.util;

public class ExecutorThread {
}
