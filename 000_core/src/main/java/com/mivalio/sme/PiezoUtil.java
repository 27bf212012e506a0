package com.mivalio.sme;

public class PiezoUtil {
}
