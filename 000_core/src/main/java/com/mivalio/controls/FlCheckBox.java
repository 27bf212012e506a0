package com.mivalio.controls;

public class FlCheckBox {
}
