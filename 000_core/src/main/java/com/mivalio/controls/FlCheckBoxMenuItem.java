package com.mivalio.controls;

public class FlCheckBoxMenuItem {
}
