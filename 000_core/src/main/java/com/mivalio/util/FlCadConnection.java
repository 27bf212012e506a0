package com.mivalio.util;

public class FlCadConnection {
}
