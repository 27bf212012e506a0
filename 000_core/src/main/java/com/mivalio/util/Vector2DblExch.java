package com.mivalio.util;

public class Vector2DblExch {
}
