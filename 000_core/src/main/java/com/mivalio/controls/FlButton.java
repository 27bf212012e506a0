package com.mivalio.controls;

public class FlButton {
}
