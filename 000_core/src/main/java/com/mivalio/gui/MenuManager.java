package com.mivalio.gui;

public class MenuManager {
}
