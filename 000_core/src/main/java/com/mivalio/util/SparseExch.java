package com.mivalio.util;

public class SparseExch {
}
