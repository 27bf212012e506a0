package com.mivalio.api;

public class RotatingMachinery {
}
