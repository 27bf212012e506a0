package com.mivalio.util;

public class FlColor {
}
