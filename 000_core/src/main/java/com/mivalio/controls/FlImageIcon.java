package com.mivalio.controls;

public class FlImageIcon {
}
