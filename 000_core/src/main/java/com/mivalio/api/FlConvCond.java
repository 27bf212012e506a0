package com.mivalio.api;

public class FlConvCond {
}
