package com.mivalio.post;

public class PostFixedMovieParam {
}
