package com.mivalio.post;

public class PostTetPlot {
}
