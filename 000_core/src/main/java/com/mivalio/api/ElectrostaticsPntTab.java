package com.mivalio.api;

public class ElectrostaticsPntTab {
}
