package com.mivalio.gui;

public class ModelBuilder {
}
