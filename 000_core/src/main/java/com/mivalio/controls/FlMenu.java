package com.mivalio.controls;

public class FlMenu {
}
