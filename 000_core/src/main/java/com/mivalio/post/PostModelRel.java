package com.mivalio.post;

public class PostModelRel {
}
