package com.mivalio.controls;

public class FlComboBox {
}
