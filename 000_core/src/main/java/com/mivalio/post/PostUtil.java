package com.mivalio.post;

public class PostUtil {
}
