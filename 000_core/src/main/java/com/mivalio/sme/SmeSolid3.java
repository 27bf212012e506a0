package com.mivalio.sme;

public class SmeSolid3 {
}
