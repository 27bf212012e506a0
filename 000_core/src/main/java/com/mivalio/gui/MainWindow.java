package com.mivalio.gui;

public class MainWindow {
}
