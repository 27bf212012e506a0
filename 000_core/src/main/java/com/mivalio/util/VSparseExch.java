package com.mivalio.util;

public class VSparseExch {
}
