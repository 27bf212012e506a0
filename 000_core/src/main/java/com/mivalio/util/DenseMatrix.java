package com.mivalio.util;

public class DenseMatrix {
}
