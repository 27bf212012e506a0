package com.mivalio.post;

public class PostDeformData {
}
