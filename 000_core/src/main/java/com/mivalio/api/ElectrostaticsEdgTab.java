package com.mivalio.api;

public class ElectrostaticsEdgTab {
}
