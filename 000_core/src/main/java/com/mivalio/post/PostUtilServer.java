package com.mivalio.post;

public class PostUtilServer {
}
