package com.mivalio.reaction;

public class RelUtil {
}
