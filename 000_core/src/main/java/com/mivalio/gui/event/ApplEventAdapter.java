package com.mivalio.gui.event;

public class ApplEventAdapter {
}
