package com.mivalio.sme;

public class SmeLoadTab {
}
