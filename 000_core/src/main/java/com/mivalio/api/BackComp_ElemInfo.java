package com.mivalio.api;

public interface BackComp_ElemInfo {
}
