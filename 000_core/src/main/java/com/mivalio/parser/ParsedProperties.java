package com.mivalio.parser;

public class ParsedProperties {
}
