package com.mivalio.gui;

public class an {
}
