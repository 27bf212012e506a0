package com.mivalio.sme;

public class DynamicCoordString {
}
