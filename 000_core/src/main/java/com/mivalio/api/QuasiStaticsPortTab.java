package com.mivalio.api;

public class QuasiStaticsPortTab {
}
