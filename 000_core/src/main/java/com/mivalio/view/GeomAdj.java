package com.mivalio.view;

public class GeomAdj {
}
