package com.mivalio.gui;

public class bp {
}
