package com.mivalio.controls;

public class FlToolBar {
}
