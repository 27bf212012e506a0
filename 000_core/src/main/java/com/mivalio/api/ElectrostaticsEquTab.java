package com.mivalio.api;

public class ElectrostaticsEquTab {
}
