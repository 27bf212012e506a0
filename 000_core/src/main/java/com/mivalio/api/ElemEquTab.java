package com.mivalio.api;

public class ElemEquTab {
}
