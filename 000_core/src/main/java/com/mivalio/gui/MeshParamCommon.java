package com.mivalio.gui;

public class MeshParamCommon {
}
