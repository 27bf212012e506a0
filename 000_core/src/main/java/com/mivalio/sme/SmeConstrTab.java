package com.mivalio.sme;

public class SmeConstrTab {
}
