package com.mivalio.gui;

public class ProgressListener {
}
