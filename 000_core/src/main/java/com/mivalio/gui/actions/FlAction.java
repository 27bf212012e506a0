package com.mivalio.gui.actions;

public class FlAction {
}
