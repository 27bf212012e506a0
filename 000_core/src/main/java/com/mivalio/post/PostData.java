package com.mivalio.post;

public class PostData {
}
