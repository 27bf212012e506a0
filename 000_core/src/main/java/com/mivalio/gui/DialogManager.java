package com.mivalio.gui;

public class DialogManager {
}
