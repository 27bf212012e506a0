package com.mivalio.em;

public class FarFieldCalculator {
}
