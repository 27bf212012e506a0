package com.mivalio.util;

public class MatrixExch {
}
