package com.mivalio.post;

public class PostMovieParam {
}
