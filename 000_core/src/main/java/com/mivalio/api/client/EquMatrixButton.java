package com.mivalio.api.client;

public class EquMatrixButton {
}
