package com.mivalio.post;

public class PostColorData {
}
