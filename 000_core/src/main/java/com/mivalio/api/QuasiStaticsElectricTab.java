package com.mivalio.api;

public class QuasiStaticsElectricTab {
}
