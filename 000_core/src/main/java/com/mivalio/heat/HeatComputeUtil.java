package com.mivalio.heat;

public class HeatComputeUtil {
}
