package com.mivalio.controls;

public class FlLabel {
}
