package com.mivalio.post;

public class PlotCallbackServer {
}
