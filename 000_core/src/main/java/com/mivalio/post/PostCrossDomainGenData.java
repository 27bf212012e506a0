package com.mivalio.post;

public class PostCrossDomainGenData {
}
