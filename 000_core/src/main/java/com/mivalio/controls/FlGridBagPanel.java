package com.mivalio.controls;

public class FlGridBagPanel {
}
