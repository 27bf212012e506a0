package com.mivalio.controls;

public class FlDialog {
}
