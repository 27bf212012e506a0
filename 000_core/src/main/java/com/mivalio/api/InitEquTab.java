package com.mivalio.api;

public class InitEquTab {
}
