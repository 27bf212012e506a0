package com.mivalio.post;

public class PostLineSettings {
}
