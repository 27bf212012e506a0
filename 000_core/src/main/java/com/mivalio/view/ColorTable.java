package com.mivalio.view;

public class ColorTable {
}
