package com.mivalio.reaction;

public class h {
}
