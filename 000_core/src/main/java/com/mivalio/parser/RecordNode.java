package com.mivalio.parser;

public class RecordNode {
}
