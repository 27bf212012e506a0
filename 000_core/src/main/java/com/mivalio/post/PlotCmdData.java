package com.mivalio.post;

public class PlotCmdData {
}
