package com.mivalio.api;

public class QuasiStatics {
}
