package com.mivalio.api;

public class ElectrostaticsBndTab {
}
