package com.mivalio.gui;

public class Mivalio {
}
