package com.mivalio.gui;

public class CadImportParameters {
}
