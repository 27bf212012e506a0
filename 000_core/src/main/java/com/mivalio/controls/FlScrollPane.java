package com.mivalio.controls;

public class FlScrollPane {
}
