package com.mivalio.api;

public class Anisotropy {
}
