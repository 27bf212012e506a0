package com.mivalio.sme;

public class DampingModelsTab {
}
