package com.mivalio.sme;

public class SmeMaterialTab {
}
