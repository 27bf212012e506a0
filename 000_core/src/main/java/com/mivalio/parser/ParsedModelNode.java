package com.mivalio.parser;

public class ParsedModelNode {
}
