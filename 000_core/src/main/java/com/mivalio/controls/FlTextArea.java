package com.mivalio.controls;

public class FlTextArea {
}
