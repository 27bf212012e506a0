package com.mivalio.parser;

public class ParseNode {
}
