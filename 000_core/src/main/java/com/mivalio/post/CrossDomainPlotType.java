package com.mivalio.post;

public class CrossDomainPlotType {
}
