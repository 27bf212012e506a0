package com.mivalio.gui;

public class MeshImportParameters {
}
