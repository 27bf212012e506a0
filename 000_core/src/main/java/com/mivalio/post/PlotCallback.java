package com.mivalio.post;

public class PlotCallback {
}
