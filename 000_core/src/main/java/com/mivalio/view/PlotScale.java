package com.mivalio.view;

public class PlotScale {
}
