package com.mivalio.post;

public class PostElSelData {
}
