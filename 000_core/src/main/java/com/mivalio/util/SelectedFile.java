package com.mivalio.util;

public class SelectedFile {
}
