package com.mivalio.post;

public class PostColorExprData {
}
