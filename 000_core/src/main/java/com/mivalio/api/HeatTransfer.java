package com.mivalio.api;

public class HeatTransfer {
}
