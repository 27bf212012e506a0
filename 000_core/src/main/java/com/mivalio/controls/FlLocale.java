package com.mivalio.controls;

public class FlLocale {
}
