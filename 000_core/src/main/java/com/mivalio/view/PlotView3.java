package com.mivalio.view;

public class PlotView3 {
}
