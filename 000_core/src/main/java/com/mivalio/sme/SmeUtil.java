package com.mivalio.sme;

public class SmeUtil {
}
