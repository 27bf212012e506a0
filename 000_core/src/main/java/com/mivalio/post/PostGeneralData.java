package com.mivalio.post;

public class PostGeneralData {
}
