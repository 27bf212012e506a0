package com.mivalio.post;

public class PostServer {
}
