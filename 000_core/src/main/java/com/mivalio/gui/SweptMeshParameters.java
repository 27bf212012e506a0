package com.mivalio.gui;

public class SweptMeshParameters {
}
