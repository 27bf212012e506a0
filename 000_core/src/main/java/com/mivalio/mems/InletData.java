package com.mivalio.mems;

public class InletData {
}
