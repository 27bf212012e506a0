package com.mivalio.em;

public class KernelElemSpec {
}
