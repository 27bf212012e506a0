package com.mivalio.api;

public class ConvCond {
}
