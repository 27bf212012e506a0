package com.mivalio.view;

public class DrawModel {
}
