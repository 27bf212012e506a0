package com.mivalio.gui;

public class FemsimParameters {
}
