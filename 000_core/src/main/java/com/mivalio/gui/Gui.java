package com.mivalio.gui;

public class Gui {
}
