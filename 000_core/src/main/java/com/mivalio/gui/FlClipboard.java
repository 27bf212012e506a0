package com.mivalio.gui;

public class FlClipboard {
}
