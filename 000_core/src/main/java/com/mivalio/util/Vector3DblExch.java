package com.mivalio.util;

public class Vector3DblExch {
}
