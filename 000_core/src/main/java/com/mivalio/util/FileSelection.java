package com.mivalio.util;

public class FileSelection {
}
