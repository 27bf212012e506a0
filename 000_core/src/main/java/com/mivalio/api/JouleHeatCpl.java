package com.mivalio.api;

public class JouleHeatCpl {
}
