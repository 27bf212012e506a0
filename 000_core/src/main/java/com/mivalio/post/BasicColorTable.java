package com.mivalio.post;

public class BasicColorTable {
}
