package com.mivalio.controls;

public class FlTextField {
}
