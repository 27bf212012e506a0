package com.mivalio.view;

public class PlotContext {
}
