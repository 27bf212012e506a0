package com.mivalio.util;

public interface FlSerializable {
}
