package com.mivalio.api;

public class Em_Util {
}
