package com.mivalio.util;

public class VMatrixExch {
}
