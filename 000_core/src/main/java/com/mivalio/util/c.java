package com.mivalio.util;

public class c {
}
