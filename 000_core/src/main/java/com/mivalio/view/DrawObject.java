package com.mivalio.view;

public class DrawObject {
}
