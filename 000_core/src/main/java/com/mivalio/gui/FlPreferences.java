package com.mivalio.gui;

public class FlPreferences {
}
