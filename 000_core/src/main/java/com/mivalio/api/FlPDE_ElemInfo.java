package com.mivalio.api;

public class FlPDE_ElemInfo {
}
