package com.mivalio.util;

public class CommandUtil {
}
