package com.mivalio.sme;

public class SmeElemEquTab {
}
