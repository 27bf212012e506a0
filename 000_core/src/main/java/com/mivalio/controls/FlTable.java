package com.mivalio.controls;

public class FlTable {
}
