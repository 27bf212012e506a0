package com.mivalio.post;

public class ImportedData {
}
