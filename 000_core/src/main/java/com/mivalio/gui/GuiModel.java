package com.mivalio.gui;

public class GuiModel {
}
