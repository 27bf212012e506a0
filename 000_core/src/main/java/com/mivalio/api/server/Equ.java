package com.mivalio.api.server;

public class Equ {
}
