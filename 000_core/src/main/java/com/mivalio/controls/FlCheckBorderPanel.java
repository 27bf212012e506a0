package com.mivalio.controls;

public class FlCheckBorderPanel {
}
