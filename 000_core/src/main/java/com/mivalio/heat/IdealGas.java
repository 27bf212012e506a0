package com.mivalio.heat;

public class IdealGas {
}
