package com.mivalio.opt;

public class Sensitivity {
}
