package com.mivalio.parser;

public class ModelFileNode {
}
