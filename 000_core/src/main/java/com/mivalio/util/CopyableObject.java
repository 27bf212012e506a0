package com.mivalio.util;

public interface CopyableObject {
}
