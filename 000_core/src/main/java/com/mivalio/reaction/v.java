package com.mivalio.reaction;

public class v {
}
