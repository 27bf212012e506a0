package com.mivalio.post;

public class PostPlot {
}
