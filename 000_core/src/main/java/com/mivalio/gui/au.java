package com.mivalio.gui;

public class au {
}
