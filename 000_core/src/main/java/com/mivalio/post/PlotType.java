package com.mivalio.post;

public class PlotType {
}
